/*
 * Resolves a Python name through import statements to the module page that binds it. AppDetector
 * supplies the import text for a local name, and PageIndex finds module files. follow recurses
 * once per hop and tries longer module prefixes first. Relative imports are anchored at the
 * importing file's folder.
 */
package apidoc.scan

/** Follows Python imports to the pages of a [PageIndex] (the cached instances of `findPage`). */
object ImportResolver {
    /**
     * Caps the hops of follow, so a cycle of imports between modules ends with null instead of
     * looping forever.
     */
    private const val MAX_DEPTH = 32

    /**
     * The page where [name], as written in [module], is bound, and its name there. A name that is
     * not imported gives ([module], [name]); an imported one is followed to the longest dotted
     * prefix that is a page of the index, and on through that page's own imports. Null when the
     * import leaves the project or names a module itself. The name may keep dots when only a
     * prefix of it is a module.
     */
    fun resolveImport(index: PageIndex, module: SourceContext, name: String): Pair<SourceContext, String>? =
        follow(index, module, name, 0)

    private fun follow(index: PageIndex, module: SourceContext, name: String, depth: Int): Pair<SourceContext, String>? {
        // A null here means the name is not imported, so it is bound in this module. This check
        // runs before the depth test, so a chain that ends locally still resolves at the limit.
        val qualified = AppDetector.detect(module).qualifiedNameOf(name) ?: return module to name
        if (depth >= MAX_DEPTH) return null
        // `..models.User` has dots 2. In `app/api/views.py` the folder list [app, api] loses one
        // entry to give base [app]. Text made only of dots leaves no segments, and the result is
        // null.
        val dots = qualified.takeWhile { it == '.' }.length
        val segments = qualified.drop(dots).split('.').filter(String::isNotEmpty)
        // A relative import starts in the module's folder and climbs one folder per extra dot.
        val base = if (dots == 0) emptyList() else
            module.source.path.split('/').dropLast(1).let { it.dropLast(minOf(dots - 1, it.size)) }
        // Longest prefix first: with base [app], this tries app/models/User and then app/models.
        // The first module found wins, and the rest of the name is looked up inside it.
        for (cut in segments.size downTo 1) {
            val stem = (base + segments.take(cut)).joinToString("/")
            val page = findModule(index, stem, absolute = dots == 0) ?: continue
            val rest = segments.drop(cut).joinToString(".")
            // depth + 1 counts re-export hops toward MAX_DEPTH.
            return if (rest.isEmpty()) null else follow(index, page, rest, depth + 1)
        }
        return null
    }

    /** The page of the dotted module name [dotted] (`blog.urls` -> `blog/urls.py` or `blog/urls/__init__.py`). */
    fun resolveModule(index: PageIndex, module: SourceContext, dotted: String): SourceContext? =
        findModule(index, dotted.replace('.', '/'), absolute = true)

    /**
     * The page `stem.py` or `stem/__init__.py`. An absolute module may also sit below a source
     * folder (`src/stem.py`).
     */
    private fun findModule(index: PageIndex, stem: String, absolute: Boolean): SourceContext? {
        val files = listOf("$stem.py", "$stem/__init__.py")
        files.firstNotNullOfOrNull { index.findPage(it) }?.let { return it }
        // Relative imports never fall back to a search under source folders.
        if (!absolute) return null
        // The fallback takes the first indexed path that ends in `/stem.py` or
        // `/stem/__init__.py`, so `src/blog/urls.py` matches `blog.urls`; the index order decides
        // between several matches.
        return index.paths.firstOrNull { path -> files.any { path.endsWith("/$it") } }?.let(index::findPage)
    }
}
