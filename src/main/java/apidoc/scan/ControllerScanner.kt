/*
 * Scans Java and Kotlin controller sources for one framework dialect and turns annotated handler
 * methods into ApiEndpoint records plus diagnostics. scan keeps only the pages that matchesRoute
 * accepts and hands each one to scanFile. scanFile walks every class that carries a controller
 * annotation and joins the class prefix paths with each mapped method's paths and HTTP methods. It
 * also collects the method's bound parameters, request body, return shape and success status.
 * Methods whose paths or methods cannot be resolved, and joined paths that fail validation, become
 * diagnostics instead of endpoints.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.AnnotationSite
import com.altatix.apidoc.discover.ControllerDialect
import apidoc.scan.AnnotationSites.extractPaths
import apidoc.scan.AnnotationSites.findArgument
import apidoc.scan.AnnotationSites.toAnnotationSite
import apidoc.scan.AnnotationSites.toAnnotationSites
import apidoc.scan.AnnotationSites.statusCodes
import kotlin.text.Regex

/**
 * Per-scan results live only in scanFile's local lists, so one instance, such as the shared
 * companion ones, can be reused across scans.
 */
class ControllerScanner(
    private val dialect: ControllerDialect,
) {
    private val framework = dialect.framework
    private val mappings = dialect.mappings

    /**
     * The match is a substring test on each import node's text, so any import whose text contains
     * dialect.imports counts as a match.
     */
    private fun importsFramework(context: SourceContext): Boolean =
        FileExtensions.languageOf(context.source.path) in listOf("java", "kotlin") &&
            context.tree.root().descendants().filter(::isImportNode)
                .any { context.textOf(it).contains(dialect.imports) }

    /**
     * Path keys are tried in order, and the first one present as an argument is used. A string
     * literal yields a one-element list, and a non-literal falls back to extractPaths. With a null
     * site no argument lookup happens, so the result rests on extractPaths alone. Callers treat a
     * null result as unresolved.
     */
    private fun resolvePaths(context: SourceContext, site: AnnotationSite?): List<String>? =
        dialect.pathKeys.firstNotNullOfOrNull { key ->
            site?.let { findArgument(context, it, key) }
        }?.let(context::stringLiteralValue)?.let(::listOf)
            ?: extractPaths(context, site)

    /**
     * Matches files of [language] (`java`/`kotlin`) that import the framework.
     */
    fun matchesRoute(context: SourceContext, language: String): Boolean =
        FileExtensions.languageOf(context.source.path) == language && importsFramework(context)

    /**
     * Paths, HTTP methods, and the nodes chosen for parameters and return types are read from Java
     * and Kotlin grammar nodes, whose field and type names differ, so most lookups try both forms.
     */
    fun scan(index: PageIndex, language: String): ApiScan =
        index.scanPages({ matchesRoute(it, language) }, { scanFile(it, index) })

private fun scanFile(context: SourceContext, index: PageIndex): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        context.tree.root().descendants().filter(::isClassDeclaration).forEach { declaration ->
            val declarationSites = toAnnotationSites(context, declaration)
            // Classes without a controller annotation are skipped entirely, so their mapped
            // methods produce neither endpoints nor diagnostics.
            if (declarationSites.none { it.name in dialect.controllers }) return@forEach
            val prefix = declarationSites.firstOrNull { it.name == dialect.prefix }
            val prefixes = resolvePaths(context, prefix)
            // Java declarations expose a body field, while Kotlin ones have a class_body child. A
            // class with neither is skipped.
            val body = declaration.field("body") ?: declaration.childOfType("class_body") ?: return@forEach
            body.children()
                .filter { it.type() in setOf("method_declaration", "function_declaration") }
                .forEach method@{ method ->
                    val methodSites = toAnnotationSites(context, method)
                    // Only the first mapping annotation is used, so any later one on the same
                    // method is ignored.
                    val site = methodSites.firstOrNull {
                        it.name in mappings || it.name == dialect.generic
                    } ?: return@method
                    val localPaths = resolvePaths(context, site)
                    // A specific mapping annotation gives exactly one HTTP method. The generic one
                    // reads its method argument and takes the last segment of each field access,
                    // so X.GET becomes GET. Recognized methods are kept once each, and a missing
                    // argument leaves the list empty.
                    val methods = when (site.name) {
                        in mappings -> listOf(mappings.getValue(site.name))
                        else -> findArgument(context, site, "method")?.descendants()
                            ?.filter(::isFieldAccess)
                            ?.map { it.lastSegment(context) }
                            ?.filter(::isHttpMethod)
                            ?.distinct()
                            ?.toList()
                    }.orEmpty()
                    // Any unresolved part drops the whole method with a single diagnostic.
                    if (prefixes == null || localPaths == null || methods.isEmpty()) {
                        diagnostics += ApiDiagnostic(
                            "UNRESOLVED_MAPPING",
                            "$framework mapping has a dynamic path or unspecified/unsupported HTTP methods; omitted.",
                            context.evidenceOf(method),
                        )
                        return@method
                    }
                    val parameters = mutableListOf<ApiParameter>()
                    // These stay null unless a body binding is found. If several body bindings
                    // exist, the last one wins.
                    var request: Map<String, Any>? = null
                    var requestRequired: Boolean? = null
                    // These notes are attached to every endpoint produced for this method.
                    val notes = mutableListOf("Authentication, filters, exception handlers and application context prefixes are not resolved")
                    val parameterList = method.field("parameters") ?: method.childOfType("function_value_parameters")
                    val children = parameterList?.children().orEmpty()
                    children.filter { it.type() in setOf("formal_parameter", "parameter") }.forEach { parameter ->
                        // Kotlin keeps parameter annotations in a preceding modifiers node
                        val modifiers = children.getOrNull(children.indexOf(parameter) - 1)
                            .takeIf { it?.type() == "parameter_modifiers" }
                        val parameterSites = toAnnotationSites(context, parameter) +
                            modifiers?.children().orEmpty().mapNotNull { toAnnotationSite(context, it) }
                        // Parameters without a binding annotation contribute nothing.
                        val binding = parameterSites.firstOrNull { it.name in dialect.bindings } ?: return@forEach
                        val typeNode = parameter.field("type") ?: parameter.childOfType("user_type", "nullable_type")
                        val typeText = typeNode?.let(context::textOf).orEmpty()
                        // A parameter without a type node is summarized from empty text.
                        val shape = index.summarize(typeText, context.source.path)
                        val location = dialect.bindings.getValue(binding.name)
                        if (location == "body") {
                            request = shape
                            // The body counts as required unless the required argument's text is
                            // exactly false, and an absent argument means required.
                            requestRequired = findArgument(context, binding, "required")?.let(context::textOf) != "false"
                            return@forEach
                        }
                        val sourceName = parameter.field("name") ?: parameter.childOfType("simple_identifier") ?: return@forEach
                        val name = context.textOf(sourceName)
                        // The explicit name argument is preferred, then the annotation's unnamed
                        // argument. A non-literal name becomes a note instead of a parameter.
                        val nameArgument = findArgument(context, binding, "name") ?: findArgument(context, binding)
                        val parameterName = if (nameArgument == null) name else context.stringLiteralValue(nameArgument)
                        // Path parameters are always required. Others are required unless required
                        // is false, a defaultValue is given, or the type text ends with a question
                        // mark. For example, defaultValue = "1" on page gives required false.
                        if (parameterName == null) notes += "Binding name for $name is unresolved"
                        else parameters += ApiParameter(
                            name = parameterName,
                            location = location,
                            required = if (location == "path") true else findArgument(context, binding, "required")?.let(context::textOf) != "false" &&
                                findArgument(context, binding, "defaultValue") == null && !typeText.endsWith('?'),
                            schema = shape,
                        )
                    }
                    // For Kotlin, the last type child after the parameter list is taken as the
                    // declared return type.
                    val returnNode = method.field("type")
                        ?: method.children().lastOrNull { it.type() in setOf("user_type", "nullable_type") }
                    val returnText = returnNode?.let(context::textOf).orEmpty()
                    val returnShape = index.summarize(returnText, context.source.path)
                    // Method sites come first, so a method-level status annotation overrides a
                    // class-level one.
                    val statusSites = methodSites + declarationSites
                    val statusSite = statusSites.firstOrNull { it.name == dialect.status }
                    val explicitStatus = statusSite?.let {
                        (findArgument(context, it, "code") ?: findArgument(context, it))?.let(context::textOf)
                    }
                    // With no status annotation, a wrapper return type is inferred from builder
                    // calls and anything else defaults to 200. An annotation without a readable
                    // argument gives null. Otherwise a constant such as X.CREATED is looked up by
                    // its last segment, or a literal from 100 to 599 is kept.
                    val status = when {
                        statusSite == null ->
                            if (returnText.startsWith(dialect.wrapper)) extractStatus(context.textOf(method))
                            else "200"
                        explicitStatus == null -> null
                        else -> statusCodes[explicitStatus.substringAfterLast('.')]
                            ?: explicitStatus.takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
                    }
                    // Endpoints form the cross product of prefixes, local paths and HTTP methods,
                    // so 2 prefixes, 3 paths and 1 method give 6 endpoints.
                    prefixes.forEach { prefixPath ->
                        localPaths.forEach { localPath ->
                            methods.forEach { httpMethod ->
                                val requestPath = joinPath(listOf(prefixPath, localPath))
                                if (!HttpPaths.isValidPath(requestPath)) {
                                    diagnostics += ApiDiagnostic(
                                        "UNSUPPORTED_PATH",
                                        "$framework constrained or wildcard path needs review: $requestPath",
                                        context.evidenceOf(method),
                                    )
                                    // This returns from the innermost loop, so only this HTTP
                                    // method's combination is skipped, and each skipped method
                                    // adds its own diagnostic.
                                    return@forEach
                                }
                                // Placeholders in the path that no bound path parameter already
                                // names are added from the template.
                                val parsed = requestPath.parsePathParams().filter { pathParameter ->
                                    parameters.none { it.location == "path" && it.name == pathParameter.name }
                                }
                                // Path parameters whose placeholder is absent from this particular
                                // path are filtered out, since one method can map to several
                                // paths. A null status adds an unresolved note.
                                endpoints += ApiEndpoint(
                                    id = "${context.source.path}:${method.name()}:$httpMethod:$requestPath",
                                    method = httpMethod,
                                    path = requestPath,
                                    framework = framework,
                                    source = context.evidenceOf(method),
                                    parameters = (parameters + parsed).filter { parameter ->
                                        parameter.location != "path" || "{${parameter.name}}" in requestPath
                                    },
                                    requestSchema = request,
                                    responseSchema = returnShape,
                                    status = status,
                                    unresolved = notes + listOfNotNull(if (status == null) "Response status is unresolved" else null),
                                    context = context.textOf(method),
                                    requestRequired = requestRequired,
                                )
                            }
                        }
                    }
                }
        }
        return ApiScan(endpoints, diagnostics)
    }

    // Infers the success status from ResponseEntity/HttpResponse builder calls; ambiguous results give null.
    private fun extractStatus(text: String): String? {
        // Each match yields the builder name and the leading text of its first argument.
        // status(...) resolves a constant or a literal as in scanFile, and only 2xx results are
        // kept as distinct values.
        val statuses = responsePattern.findAll(text).mapNotNull { match ->
            val (kind, value) = match.destructured
            when (kind) {
                "ok" -> "200"
                "created" -> "201"
                "accepted" -> "202"
                "noContent" -> "204"
                "status" -> statusCodes[value.substringAfterLast('.')]
                    ?: value.takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
                else -> null
            }
        }.filter { it.startsWith("2") }.toSet()
        // No match defaults to 200, and one distinct code is returned as is. Differing codes, such
        // as ok() together with created(), give null.
        return when (statuses.size) {
            0 -> "200"
            1 -> statuses.single()
            else -> null
        }
    }

    companion object {
        val spring = ControllerScanner(ControllerDialect.SPRING)
        val micronaut = ControllerScanner(ControllerDialect.MICRONAUT)

        /**
         * Matches a builder call on HttpResponse or ResponseEntity, allowing optional generic
         * arguments. It captures the word and dot characters starting the first argument, for
         * example HttpStatus.CREATED, or an empty string for ok().
         */
        private val responsePattern = Regex("""\b(?:HttpResponse|ResponseEntity)\s*\.\s*(ok|created|accepted|noContent|status)\b\s*(?:<[^>]*>)?\s*\(\s*([\w.]*)""")

        /**
         * Node type names come from the Kotlin and Java grammars respectively.
         */
        private fun isImportNode(node: SyntaxNode) = node.type() in setOf("import_header", "import_declaration")

        private fun isClassDeclaration(node: SyntaxNode) = node.type() == "class_declaration"

        /**
         * Java field_access and Kotlin navigation_expression both represent dotted access.
         */
        private fun isFieldAccess(node: SyntaxNode) = node.type() in setOf("field_access", "navigation_expression")

        private fun SyntaxNode.lastSegment(context: SourceContext) =
            context.textOf(this).substringAfterLast('.')

        /**
         * Case-insensitive, so GET and get both count if the table holds the lowercase form.
         */
        private fun isHttpMethod(name: String) = name.lowercase() in HttpPaths.httpMethods
    }
}
