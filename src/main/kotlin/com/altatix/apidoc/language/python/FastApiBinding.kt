/*
 * Classifies one Python function parameter by how FastAPI fills it, so endpoint building can
 * gather path, query, header and cookie fields, a body, form fields and dependencies. from reads
 * the parameter's name, annotation and default from its syntax node. It looks for a marker call as
 * the default or inside Annotated. It then decides in a fixed order: path placeholders, then
 * injected objects and self, then the marker, then the declared type.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.SyntaxNode
import apidoc.scan.findKeywordArgument
import apidoc.scan.splitTypeArguments
import com.altatix.apidoc.discover.CallSite
import apidoc.scan.SourceContext

/**
 * Where FastAPI takes one parameter of a path operation (or of a dependency) from: a request
 * field, the body, a form, a dependency, or nothing it describes.
 */
sealed interface FastApiBinding {
    /** A path, query, header or cookie value; [type] is the annotation text. */
    data class Field(val name: String, val location: String, val required: Boolean, val type: String) : FastApiBinding

    /**
     * The body's annotation text, and whether the parameter has no usable default.
     */
    data class Body(val type: String, val required: Boolean) : FastApiBinding

    /**
     * A form or file field, known only by its parameter name.
     */
    data class Form(val name: String) : FastApiBinding

    /** A `Depends(...)`/`Security(...)` parameter [name] of annotation [type]; DependencyCollector reads [call]. */
    data class Dependency(val name: String, val call: CallSite, val type: String) : FastApiBinding

    /**
     * A parameter with no annotation and no marker, or whose type neither callback accepts.
     */
    data class Unknown(val name: String) : FastApiBinding

    /** Request, response, socket and background objects, `self` and splats. */
    data object Ignored : FastApiBinding

    companion object {
        private val fieldMarkers = setOf("Query", "Header", "Cookie", "Path")
        private val formMarkers = setOf("Form", "File")
        internal val dependencyMarkers = setOf("Depends", "Security")
        /**
         * Compared with the last dotted segment of the declared type, so `fastapi.Request`
         * matches.
         */
        private val injectedTypes = setOf(
            "Request", "Response", "WebSocket", "HTTPConnection", "BackgroundTasks", "SecurityScopes",
        )

        /**
         * Classifies [parameter], one child of a function's `parameters`. Separators and comments
         * give null. The marker is the default value (`q: str = Query(None)`) or a call inside
         * `Annotated[T, Query()]`; without one, a path placeholder name is a path field, a model
         * type ([objectType]) the body and a [scalar] type a query field.
         */
        fun from(
            file: SourceContext,
            parameter: SyntaxNode,
            pathParams: Set<String>,
            scalar: (String) -> Boolean,
            objectType: (String) -> Boolean,
        ): FastApiBinding? {
            // Each parameter node kind keeps its name in a different place. A bare `x` has no type
            // or value and ends as a path field or Unknown.
            val nameNode = when (parameter.type) {
                "identifier" -> parameter
                "typed_parameter" -> parameter.children.firstOrNull()
                "default_parameter", "typed_default_parameter" -> parameter.childByFieldName("name")
                "list_splat_pattern", "dictionary_splat_pattern" -> return Ignored
                else -> return null
            }
            // `*args: int` is a typed parameter whose first child is the splat.
            if (nameNode == null || nameNode.type != "identifier") return Ignored
            // The first child of a typed_parameter was checked above to be an identifier, so this
            // text is a plain name.
            val name = file.textOf(nameNode)
            val annotation = parameter.childByFieldName("type")
            val default = parameter.childByFieldName("value")
            val annotated = annotation?.let(file::textOf)?.takeIf { it.startsWith("Annotated[") && it.endsWith("]") }
            // The declared type; Annotated keeps its first argument.
            val type = annotated?.let { splitTypeArguments(it.removePrefix("Annotated[").removeSuffix("]")).firstOrNull() }
                ?: annotation?.let(file::textOf).orEmpty()
            // A marker given as the default wins over one inside Annotated.
            val fromDefault = default?.let { markerOf(file, it) }
            // The search covers the whole annotation subtree in document order, so `Annotated[str,
            // Query(max_length=5)]` finds Query.
            val marker = fromDefault ?: annotated?.let { annotation.descendants().firstNotNullOfOrNull { n -> markerOf(file, n) } }
            // A marker that is the default carries the default as its first argument.
            val defaultValue = if (fromDefault != null) {
                // `Query(None)` gives None, and `Query(default=3)` gives the keyword's value. A
                // bare `Query()` leaves this null, so the parameter is required.
                fromDefault.arguments.firstOrNull { it.type != "keyword_argument" } ?: findKeywordArgument(file, fromDefault, "default")
            } else default
            // `q: str`, `q: str = Query(...)` and `Annotated[str, Query()]` are all required,
            // while `q: str = None` is not.
            val required = defaultValue == null || defaultValue.type == "ellipsis"
            // Path placeholders win over any marker or type, and are always required.
            if (name in pathParams) return Field(name, "path", true, type)
            // This runs after the path test, so a placeholder named self is still a path field.
            if (name == "self" || type.substringAfterLast('.') in injectedTypes) return Ignored
            val markerName = marker?.name?.substringAfterLast('.')
            return when {
                markerName in fieldMarkers -> {
                    // `Query` gives query, `Header` gives header, and so on.
                    val location = markerName!!.lowercase()
                    val alias = file.stringLiteralValue(findKeywordArgument(file, marker!!, "alias"))
                    // Header names take hyphens for underscores unless convert_underscores=False.
                    val converted = location == "header" &&
                        findKeywordArgument(file, marker, "convert_underscores")?.type != "false"
                    // An alias overrides both forms: `user_agent: str = Header(None)` becomes
                    // `user-agent`, while `Header(alias="X-Key")` stays `X-Key`.
                    Field(alias ?: if (converted) name.replace('_', '-') else name, location, required, type)
                }
                // The body type is the annotation, not the marker's argument.
                markerName == "Body" -> Body(type, required)
                markerName in formMarkers -> Form(name)
                // The whole Depends or Security call is kept so its arguments can be read later.
                markerName in dependencyMarkers -> Dependency(name, marker!!, type)
                "UploadFile" in type -> Form(name)
                type.isEmpty() -> Unknown(name)
                // objectType is tried before scalar, so a type that both accept becomes the body.
                objectType(type) -> Body(type, required)
                scalar(type) -> Field(name, "query", required, type)
                else -> Unknown(name)
            }
        }

        /** The call at [node] when it is one of FastAPI's parameter functions. */
        private fun markerOf(file: SourceContext, node: SyntaxNode): CallSite? =
            file.toCallSite(node)?.takeIf {
                // Only the last dotted segment is compared, so `fastapi.Query` and `Query` both
                // count.
                it.name.substringAfterLast('.') in fieldMarkers + formMarkers + dependencyMarkers + "Body"
            }
    }
}
