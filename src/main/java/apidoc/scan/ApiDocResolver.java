package apidoc.scan;

import com.altatix.apidoc.ApiEndpoint;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Suspending call (Kotlin continuation style) that builds a string map from the given endpoints.
 */
public interface ApiDocResolver {

    /**
     * Returns the map directly, or COROUTINE_SUSPENDED and delivers it through the continuation
     * later.
     */
    Object resolve(
            List<ApiEndpoint> endpoints,
            Continuation<? super Map<String, String>> continuation);
}
