/*
 * Turns SvelteKit `+server` route files into API endpoints. scan runs only when
 * `dirsOfPackage("svelte.config")` returns at least one directory, then passes each file that
 * `accepts` approves to scanRoute with those roots. scanRoute strips the longest matching root,
 * requires `src/routes` next, and turns the remaining folders into a URL path. It returns one
 * endpoint per exported declaration, or a diagnostic when the folders cannot be turned into a URL
 * or nothing is exported.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiScan

/**
 * SvelteKit: a `+server.ts` file IS an endpoint. Its path under `src/routes`
 * is the URL — `[id]` a parameter, `(group)` ignored — and every HTTP method
 * it exports is a handler.
 */
class SvelteKitFramework : ApiScanner {
    override val framework = "sveltekit"

    override fun accepts(source: SourceContext): Boolean {
        val parts = source.path.split('/')
        // Example: for `src/routes/api/+server.ts`, the last part minus its extension is `+server`
        // and `ts` is a TypeScript extension. "routes" may appear anywhere in the path.
        return parts.last().substringBeforeLast('.') == "+server" &&
            parts.contains("routes") &&
            source.path.substringAfterLast('.') in TypeScriptLanguage.extensions
    }

    override fun scan(project: PageIndex): ApiScan {
        val roots = project.dirsOfPackage("svelte.config")
        if (roots.isEmpty()) return ApiScan(emptyList(), emptyList())
        return project.scanPages(this::accepts) { scanRoute(it, roots) }
    }

    private fun scanRoute(source: SourceContext, roots: List<String>): ApiScan {
        val prefix = source.path.longestPrefix(roots) ?: return ApiScan(emptyList(), emptyList())
        val parts = source.path.removePrefix(prefix).removePrefix("/").split('/')
        // The minimum is `src/routes/+server.ts`: three parts, no directories, URL "/".
        if (parts.size < 3 || parts[0] != "src" || parts[1] != "routes") return ApiScan(emptyList(), emptyList())

        val directories = parts.subList(2, parts.size - 1)
        val visible = directories.filterNot { it.startsWith("(") && it.endsWith(")") }
        // A folder such as `item-[id]` gives null, and the non-local return drops the whole file
        // with a single diagnostic.
        val segments = visible.map { it.toUrlSegment() ?: return ApiScan(
            emptyList(),
            listOf(ApiDiagnostic(
                "UNRESOLVED_ROUTE",
                "${source.path} sits in a folder that mixes words and parameters; omitted.",
                source.evidenceOf(source.tree.root),
            )),
        ) }
        // Example: folders `api`, `(admin)`, `[id]` give `/api/{id}`.
        val urlPath = "/" + segments.joinToString("/")
        val notes = buildList { // a [[x]] directory makes the parameter optional
            if (visible.any { it.startsWith("[[") }) {
                add("A [[parameter]] may be left out: the route also answers without it")
            }
        }

        val exported = source.exportedDeclarations()
        val endpoints = exported.map { (method, declaration) ->
            source.toEndpoint(declaration, framework, method, urlPath, notes)
        }
        return ApiScan(
            endpoints = endpoints,
            diagnostics = if (exported.isEmpty()) listOf(ApiDiagnostic("NO_HANDLER",
                "${source.path} exports no HTTP method (GET, POST…).",
                source.evidenceOf(source.tree.root))) else emptyList(),
        )
    }

    /** `[id]` → `{id}`; a `[[optional]]` → `{optional}`, flagged in a note. */
    private fun String.toUrlSegment(): String? {
        if ('[' !in this && ']' !in this) return this
        if (!startsWith("[") || !endsWith("]")) return null
        // `[...rest]` gives `rest`, `[id=integer]` gives `id` because the matcher is cut off, and
        // `[[lang]]` gives `lang`.
        val inner = trim('[', ']').removePrefix("...").substringBefore('=')
        return inner.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c == '_' } }
            ?.let { "{$it}" }
    }
}
