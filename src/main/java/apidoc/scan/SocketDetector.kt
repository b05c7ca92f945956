/*
 * Finds WebSocket endpoints in a parsed source tree by visiting every node and recognising three
 * shapes: annotations with known names, calls to known route functions, and decorators with known
 * names. findSockets walks all descendants, and socketFromNode picks a branch by node type. For
 * calls and decorators, resolvePath reads the first argument as a constant string through
 * StringConstants. The constant table is built at most once per scan and shared by all nodes.
 * Results that share a start line and path are reported once.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSocket
import com.altatix.apidoc.discover.CallSite
import apidoc.scan.AnnotationSites.extractPaths
import apidoc.scan.AnnotationSites.toAnnotationSite

/** WebSocket endpoint detection. */
internal object SocketDetector {
    /**
     * Compared with the name read from the annotation site, so a match with no readable path still
     * yields a socket whose path is null.
     */
    private val annotationNames: Set<String> = setOf(
        "ServerWebSocket",
        "WebSocketGateway",
        "ServerEndpoint"
    )

    private val decoratorNames: Set<String> = setOf(
        "websocket",
        "websocket_route",
        "WebSocketGateway"
    )

    /**
     * A call to one of these yields a socket whenever its first argument resolves to a string,
     * whether or not that string starts with "/".
     */
    private val routeFunctionNames: Set<String> = setOf(
        "webSocket",
        "websocket_route",
        "add_websocket_route",
        "add_api_websocket_route"
    )

    // Calls by these names only count when the path starts with "/".
    private val socketFunctionNames: Set<String> = setOf("socket")

    fun findSockets(source: SourceContext): List<ApiSocket> {
        // The Lazy is forced only when resolvePath meets a call or decorator with a first
        // argument, so a file without such nodes never collects constants.
        val constants = lazy { StringConstants.collectConstants(source) }
        // The distinctBy step keeps the first socket in traversal order for each pair of start
        // line and path.
        return source.tree.root()
            .descendants()
            .mapNotNull { socketForNode(source, constants, it) }
            .distinctBy { socket -> socket.source.startLine to socket.path }
            .toList()
    }

    private fun socketForNode(
        source: SourceContext,
        constants: Lazy<Map<String, String>>,
        node: SyntaxNode
    ): ApiSocket? = socketFromNode(source, node) { constants.value }

    private fun socketFromNode(
        source: SourceContext,
        node: SyntaxNode,
        constants: () -> Map<String, String>
    ): ApiSocket? { return when (node.type) {
        "annotation", "marker_annotation" -> {
            // An annotation that cannot be read as a site yields no socket.
            val site = toAnnotationSite(source, node) ?: return null
            if (site.name !in annotationNames) {
                return null
            }
            // An empty first path becomes null rather than "".
            ApiSocket(
                path = extractPaths(source, site)?.firstOrNull()?.ifEmpty { null },
                source = source.evidenceOf(node)
            )
        }

        "call", "call_expression" -> {
            val call = toCallSite(source, node) ?: return null
            // toCallSite can return a site whose node is not this one; only the call found at its
            // own node is reported.
            if (call.node !== node) {
                return null
            }
            // The path is resolved before the name is checked, so any call with an argument can
            // force the constant table.
            val path = resolvePath(source, call, constants)
            when {
                call.name in routeFunctionNames && path != null ->
                    ApiSocket(path = path, source = source.evidenceOf(node))

                // For example, socket("/chat") gives path "/chat", while socket("chat") or an
                // unresolvable argument gives nothing.
                call.name in socketFunctionNames && path?.startsWith("/") == true ->
                    ApiSocket(path = path, source = source.evidenceOf(node))

                else -> null
            }
        }

        "decorator" -> {
            // For example, "@app.websocket_route('/ws')" loses "@", is cut before "(" to
            // "app.websocket_route", and keeps "websocket_route" after the last dot.
            val name = source.textOf(node).removePrefix("@").substringBefore('(').trim().substringAfterLast('.')
            if (name !in decoratorNames) {
                return null
            }
            // A decorator with no call child still counts, with a null path.
            val path = node.childNodes
                .firstOrNull { it.isNamed }
                ?.let { toCallSite(source, it) }
                ?.let { resolvePath(source, it, constants) }
            ApiSocket(path = path, source = source.evidenceOf(node))
        }

        else -> null
    } }

    private fun resolvePath(
        source: SourceContext,
        call: CallSite,
        constants: () -> Map<String, String>
    ): String? {
        // Only the first argument is read; a call with none has no path.
        val argument = call.arguments.firstOrNull() ?: return null
        return StringConstants.evaluateExpression(source, unwrapValueArgument(source, argument), constants())
    }
}
