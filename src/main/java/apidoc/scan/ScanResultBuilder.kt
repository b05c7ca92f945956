package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSocket
import com.altatix.apidoc.language.python.PythonPath

/**
 * Accumulates endpoints, sockets, and diagnostics of one framework's scan in the order they
 * are added and emits them as an [ApiScan].
 */
class ScanResultBuilder(
    private val framework: String,
    private val notes: List<String>,
) {
    private val endpoints = mutableListOf<ApiEndpoint>()
    private val sockets = mutableListOf<ApiSocket>()
    private val diagnostics = mutableListOf<ApiDiagnostic>()

    /** Converts [methods] on the [path] below each of the [basePaths] into endpoints. */
    fun addEndpoints(
        file: SourceContext,
        node: SyntaxNode,
        methods: List<String>,
        basePaths: List<String>,
        path: String,
        toApiPath: (String) -> PythonPath?,
        handlerRef: Pair<SourceContext, SyntaxNode>?,
        notes: List<String> = emptyList(),
    ) {
        // With no base paths, only the diagnostic is recorded and the loop below does nothing.
        if (basePaths.isEmpty()) addUnresolvedDiagnostic(file, node)
        // Repeated base paths would otherwise emit duplicate endpoints.
        for (basePath in basePaths.distinct()) {
            val parsed =
                toApiPath(joinPath(listOf(basePath, path)))
                    ?: run {
                        addUnsupportedDiagnostic(file, node, joinPath(listOf(basePath, path)))
                        continue
                    }
            // Methods are uppercased before `distinct`, so `get` and `GET` produce one endpoint.
            for (method in methods.map { it.uppercase() }.distinct()) {
                val endpoint =
                    toEndpoint(file, node, framework, method, parsed.path, this.notes + notes)
                val text = file.textOf(node)
                // The handler's source is appended when it lies outside the route's node.
                val extra =
                    handlerRef?.takeIf { (owner, handler) ->
                        handler.startOffset() < node.startOffset() ||
                            handler.endOffset() > node.endOffset() || owner !== file
                    }?.let { "\n" + it.first.source.path + ":\n" + it.first.textOf(it.second) }.orEmpty()
                // The parameters parsed from the path and the combined source text replace those
                // set by `toEndpoint`.
                endpoints +=
                    endpoint.copy(
                        parameters = parsed.parameters,
                        context = text + extra,
                    )
            }
        }
    }

    /** Converts the [path] below each of the [basePaths] into sockets. */
    fun addSockets(
        file: SourceContext,
        node: SyntaxNode,
        basePaths: List<String>,
        path: String,
        toApiPath: (String) -> PythonPath?,
        handlerRef: Pair<SourceContext, SyntaxNode>?,
    ) {
        if (basePaths.isEmpty()) addUnresolvedDiagnostic(file, node)
        for (basePath in basePaths.distinct()) {
            val parsed =
                toApiPath(joinPath(listOf(basePath, path)))
                    ?: run {
                        addUnsupportedDiagnostic(file, node, joinPath(listOf(basePath, path)))
                        continue
                    }
            sockets +=
                ApiSocket(
                    path = parsed.path,
                    framework = framework,
                    source = file.evidenceOf(node),
                    handler = handlerRef?.let { (evidenceFile, evidenceNode) -> evidenceFile.evidenceOf(evidenceNode) },
                )
        }
    }

    /** Adds a diagnostic with [code] and [message] located at [node]. */
    fun addDiagnostic(
        file: SourceContext,
        node: SyntaxNode,
        code: String,
        message: String,
    ) {
        diagnostics += ApiDiagnostic(code, message, file.evidenceOf(node))
    }

    /** Emits the accumulated scan. */
    fun toScan(): ApiScan =
        ApiScan(
            endpoints.toList(),
            diagnostics.toList(),
            sockets.toList(),
        )

    private fun addUnresolvedDiagnostic(
        file: SourceContext,
        node: SyntaxNode,
    ) {
        // This uppercases the first character, e.g. `flask` becomes `Flask`; an empty name stays
        // empty, so no `substring` is called on it.
        val frameworkTitle = if (framework.isEmpty()) framework else framework.substring(0, 1).uppercase() + framework.substring(1)
        addDiagnostic(
            file,
            node,
            "UNRESOLVED_ROUTE",
            "$frameworkTitle route's mount path could not be resolved; omitted.",
        )
    }

    private fun addUnsupportedDiagnostic(
        file: SourceContext,
        node: SyntaxNode,
        path: String,
    ) {
        val frameworkTitle = if (framework.isEmpty()) framework else framework.substring(0, 1).uppercase() + framework.substring(1)
        addDiagnostic(
            file,
            node,
            "UNSUPPORTED_PATH",
            "$frameworkTitle path $path has a converter or pattern that needs review; omitted.",
        )
    }
}
