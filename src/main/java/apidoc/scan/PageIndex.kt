/*
 * Gives access to source files by path: the modules passed in are preloaded, and any other path
 * listed in paths is parsed on demand through pageLoader. Results live in a concurrent cache keyed
 * by path, and missing files are cached as empty Optionals because the map cannot hold null. A
 * path outside paths always yields null, even if it was preloaded.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.schema.PropertyNaming
import java.util.LinkedHashSet
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

class PageIndex(
    modules: List<SourceContext>,
    naming: PropertyNaming,
    typeDeclarations: List<TypeDeclaration>,
    paths: Collection<String>,
    private val pageLoader: (String) -> SourceContext?
) {
    val pages: List<SourceContext> = modules.toList()
    val paths: Set<String> = LinkedHashSet(paths)
    private val pageCache = ConcurrentHashMap<String, Optional<SourceContext>>()
    private val schemaBuilder = SchemaBuilder(typeDeclarations, naming)

    init {
        // Seeding the cache means findPage never calls the loader for these modules.
        pages.forEach { pageCache[it.source.path] = Optional.of(it) }
    }

    fun summarize(typeName: String, file: String): Map<String, Any> {
        return schemaBuilder.generate(typeName, file)
    }

    fun findPage(path: String): SourceContext? {
        if (path !in paths) return null
        // A failed load is stored as empty, so it is never retried.
        return pageCache.computeIfAbsent(path) { relativePath ->
            Optional.ofNullable(pageLoader(relativePath))
        }.orElse(null)
    }

    /**
     * Unlike findPage, this reloads on any cache miss or cached empty and never stores the result.
     */
    fun lookupPage(path: String): SourceContext? {
        if (path !in paths) return null
        val cached = pageCache[path]
        if (cached != null) {
            val page = cached.orElse(null)
            if (page != null) return page
        }
        return pageLoader(path)
    }

    /**
     * Pages are loaded in parallel, but results keep the order of paths, with misses dropped.
     */
    fun findPages(predicate: (String) -> Boolean): List<SourceContext> {
        return paths
            .filter(predicate)
            .parallelStream()
            .map { Optional.ofNullable(findPage(it)) }
            .toList()
            .mapNotNull { optional -> optional.orElse(null) }
    }

    fun scanPages(
        predicate: (SourceContext) -> Boolean,
        scan: (SourceContext) -> ApiScan
    ): ApiScan {
        // Only preloaded modules are scanned, and their results are merged in module order.
        val scans = pages.filter(predicate).map(scan)
        return ApiScan(
            endpoints = scans.flatMap { it.endpoints },
            diagnostics = scans.flatMap { it.diagnostics },
            pages = scans.flatMap { it.pages },
            actions = scans.flatMap { it.actions }
        )
    }
}
