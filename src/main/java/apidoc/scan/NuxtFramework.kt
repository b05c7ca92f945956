/*
 * Turns Nuxt server files into API endpoints. scan finds project roots that hold nuxt.config, then
 * scanRoute maps each accepted file under server/api or server/routes to an HTTP method and path,
 * using the file's default export as the handler. A file with no default export yields a
 * NO_HANDLER diagnostic instead.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiScan

/** NuxtFramework discovers API routes from the Nuxt `server/` directory. */
class NuxtFramework : ApiScanner {

    override val framework = "nuxt"

    override fun accepts(file: SourceContext): Boolean {
        // windowed(2) pairs adjacent segments, so "server" must be directly followed by "api" or
        // "routes".
        val parts = file.source.path.split('/').windowed(2)
        return parts.any { (dir, next) -> dir == "server" && (next == "api" || next == "routes") } &&
            file.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions
    }

    override fun scan(index: PageIndex): ApiScan {
        val dirs = dirsOfPackage(index, "nuxt.config")
        if (dirs.isEmpty()) return ApiScan(emptyList(), emptyList())
        return index.scanPages(::accepts) { scanRoute(it, dirs) }
    }

    private fun scanRoute(file: SourceContext, dirs: List<String>): ApiScan {
        val filePath = file.source.path
        // Files under no Nuxt root produce an empty scan.
        val prefix = longestPrefix(filePath, dirs) ?: return ApiScan(emptyList(), emptyList())
        val parts = filePath.removePrefix(prefix).removePrefix("/").split('/')
        // At least three parts are needed: server, api or routes, and the file itself.
        if (parts.firstOrNull() != "server" || parts.size < 3) return ApiScan(emptyList(), emptyList())

        val base = when (parts[1]) {
            "api" -> listOf("api")
            "routes" -> emptyList()
            else -> return ApiScan(emptyList(), emptyList())
        }

        val last = parts.last().substringBeforeLast('.')
        // For users.get.ts, last is "users.get", method "get" and leaf "users"; a suffix that is
        // no HTTP method stays in the leaf.
        val method = last.substringAfterLast('.', "").lowercase().takeIf { it in HttpPaths.httpMethods }
        val leaf = if (method != null) last.substringBeforeLast('.') else last
        val directories = parts.subList(2, parts.size - 1)
        // server/api/users/[id].post.ts gives segments api, users, [id], so the path is
        // /api/users/{id}; an index file adds no segment.
        val segments = base + directories + listOfNotNull(leaf.takeUnless { it == "index" })
        val path = "/" + segments.joinToString("/") { convertParam(it) }

        val handler = defaultExport(file) ?: return ApiScan(
            emptyList(),
            listOf(
                ApiDiagnostic("NO_HANDLER", "$filePath has no default export (defineEventHandler).", file.evidenceOf(file.tree.rootNode())),
            ),
        )
        val note = listOfNotNull(
            "The file names no method (users.get.ts), so the handler answers every method".takeIf { method == null },
        )
        // A file with no method is reported as GET and carries the note.
        return ApiScan(listOf(toEndpoint(file, handler, framework, (method ?: "get").uppercase(), path, note)), emptyList())
    }

    /** Turns a `[param]` or `[...param]` segment into `{param}`; an empty name becomes `{_}`. */
    private fun convertParam(segment: String): String =
        if (segment.startsWith("[") && segment.endsWith("]")) {
            "{${segment.removeSurrounding("[", "]").removePrefix("...").ifEmpty { "_" }}}"
        } else segment

    private companion object
}
