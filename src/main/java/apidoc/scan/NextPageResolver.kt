package apidoc.scan

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiPage

/**
 * Builds [ApiPage] pages for Next.js routes.
 *
 * Understands the two file-based routers: the App Router (a `page.*` file defines a UI route, its
 * layouts accumulate down from the root) and the Pages Router (`_app` wraps every page). Parallel
 * route `@slot` segments are not URL segments and are dropped from the path; a note is added for
 * each of them instead.
 */
internal object NextPageResolver {
    private val pageExtensions = listOf("tsx", "jsx", "ts", "js")

    /** Paths that look like a page file of a router this resolver understands. */
    fun isPageFile(path: String): Boolean {
        val segments = path.split('/')
        // A name with no dot yields the whole name as its "extension", which is never in the list,
        // so it is rejected.
        if (segments.last().substringAfterLast('.') !in pageExtensions) return false

        if (segments.last().substringBeforeLast('.') == "page" && "app" in segments.dropLast(1)) {
            return true
        }
        val index = segments.indexOf("pages")
        // Matches only the first "pages" segment; it must have something after it that is not
        // "api", so "pages/api/x.ts" is rejected and "pages/index.tsx" is accepted.
        return index in 0..<segments.lastIndex && segments.getOrNull(index + 1) != "api"
    }

    /**
     * @param existing every scanned file path. The configured root prefix is stripped from
     * [sourceContext]'s path, so layout and wrapper files found by probing `prefix/app/.../layout`
     * resolve to their full project paths.
     */
    fun buildPage(
        sourceContext: SourceContext,
        prefix: String,
        existing: Set<String>,
    ): ApiPage? {
        val path = sourceContext.source.path
        // With prefix "web" and path "web/src/app/blog/page.tsx", relative is [src, app, blog,
        // page.tsx], offset is 1 and root is "web/src/".
        val base = if (prefix.isEmpty()) "" else "$prefix/"
        val relative = path.removePrefix(base).split('/')
        val offset = if (relative.firstOrNull() == "src") 1 else 0
        val root = base + relative.take(offset).joinToString("") { "$it/" }
        val export = defaultExport(sourceContext)
        val componentName = export?.let { resolveNodeName(sourceContext, it) }

        return when (relative.getOrNull(offset)) {
            "app" -> {
                if (relative.last().substringBeforeLast('.') != "page") {
                    return null
                }
                // Drops "app" and the file name; in the example this leaves [blog].
                val dirSegments = relative.subList(offset + 1, relative.size - 1)
                val urlPath = RouteSegments.buildAppPath(dirSegments) ?: return null
                // Depth 0 probes the app directory itself, and the last depth probes the page's
                // own directory, so layouts run from the root down. The first extension in list
                // order wins.
                val layouts = (0..dirSegments.size).mapNotNull { depth ->
                    val directory = root + (listOf("app") + dirSegments.take(depth)).joinToString("/")
                    val layout =
                        pageExtensions.map { "$directory/layout.$it" }.firstOrNull { it in existing }
                    layout?.let { ApiEvidence(it, 1, 1) }
                }
                // Slot segments are dropped from urlPath, so they are only reported here.
                val slots = dirSegments.filter { it.startsWith("@") }.map {
                    "Shown in the $it slot of its layout, beside the page at the same URL"
                }
                ApiPage(
                    path = urlPath,
                    framework = "nextjs",
                    source = sourceContext.evidenceOf(sourceContext.tree.rootNode()),
                    component = componentName,
                    layouts = layouts,
                    notes = slots + listOfNotNull(
                        OPTIONAL_CATCH_ALL_NOTE.takeIf {
                            RouteSegments.isOptionalCatchAll(dirSegments)
                        }
                    ),
                )
            }

            "pages" -> {
                val dirSegments = relative.subList(offset + 1, relative.size)
                // Only the file name loses its extension: "pages/blog/[id].tsx" gives [blog, [id]]
                // and then "/blog/{id}".
                val segments = dirSegments.dropLast(1) + dirSegments.last().substringBeforeLast('.')
                if (segments.firstOrNull() == "api") return null
                val urlPath = RouteSegments.buildPagesPath(segments) ?: return null
                // Only the _app directly under pages is probed; nested _app files are not used.
                val app = pageExtensions.map { "${root}pages/_app.$it" }.firstOrNull { it in existing }
                ApiPage(
                    path = urlPath,
                    framework = "nextjs",
                    source = sourceContext.evidenceOf(sourceContext.tree.rootNode()),
                    component = componentName,
                    layouts = listOfNotNull(app?.let { ApiEvidence(it, 1, 1) }),
                    notes = listOfNotNull(OPTIONAL_CATCH_ALL_NOTE.takeIf { RouteSegments.isOptionalCatchAll(segments) }),
                )
            }

            else -> null
        }
    }

    private fun resolveNodeName(
        sourceContext: SourceContext,
        node: SyntaxNode,
    ): String? {
        // The "declaration" field covers export default of a declaration and "value" covers an
        // export default expression. Anonymous functions and any other node kinds yield null.
        val value = node.childByField("declaration") ?: node.childByField("value") ?: node.firstNamedChild
            ?: return null
        when (value.type) {
            "identifier" -> return sourceContext.textOf(value)
            "function_declaration", "function_expression", "class", "class_declaration", "function" ->
                return value.childByField("name")?.let(sourceContext::textOf)
        }
        return null
    }

    private const val OPTIONAL_CATCH_ALL_NOTE =
        "The last segment is an optional catch-all: the page also shows without it"
}
