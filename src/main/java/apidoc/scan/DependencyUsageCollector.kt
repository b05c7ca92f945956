/*
 * Lists each dependency once, together with the routes that use it, directly or through nesting.
 * Each route is labelled "METHOD path", and its dependency tree is walked recursively into a map
 * keyed by source location. Results are ordered by route count, highest first, then by name.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiDependencyUse
import com.altatix.apidoc.ApiRoute

/**
 * Collects the distinct dependencies used across a set of [ApiRoute]s and aggregates which
 * routes use each one.
 */
internal object DependencyUsageCollector {

    fun collectDependencyUses(routes: List<ApiRoute>): List<ApiDependencyUse> {
        val usages = LinkedHashMap<String, Pair<ApiDependency, MutableSet<String>>>()
        for (route in routes) {
            val routeName = "${route.method} ${route.path}"
            for (dependency in route.dependencies) addDependency(usages, routeName, dependency)
        }
        return usages.values
            .map { (dependency, used) ->
                ApiDependencyUse(
                    name = dependency.name,
                    kind = dependency.kind,
                    source = dependency.source,
                    routes = used.toList(),
                )
            }
            .sortedWith(compareByDescending<ApiDependencyUse> { it.routes.size }.thenBy { it.name })
    }

    /** Recursively records [dependency] and its nested dependencies against [route]. */
    private fun addDependency(
        usages: LinkedHashMap<String, Pair<ApiDependency, MutableSet<String>>>,
        route: String,
        dependency: ApiDependency,
    ) {
        // Dependencies with a source are merged by file and start line; those without one are
        // merged by name. The first object seen for an identity is the one reported.
        val identity = dependency.source?.let { "${it.file}:${it.startLine}" } ?: "name:${dependency.name}"
        // The sorted set drops repeated routes and keeps route labels in alphabetical order.
        usages.getOrPut(identity) { dependency to sortedSetOf() }.second.add(route)
        for (nested in dependency.dependencies) addDependency(usages, route, nested)
    }
}
