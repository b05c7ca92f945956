/*
 * Extracts HTTP endpoints from the syntax trees of source files whose top-level import statements
 * include "@nestjs/common". accepts screens each page, and scan hands the pages it accepts to
 * scanTree through pages.scanPages. scanTree visits each class that carries a Controller decorator
 * and pairs each controller path prefix with each path of a method's HTTP decorator. It builds one
 * ApiEndpoint per valid combination. A mapping whose paths cannot be resolved, or that yields an
 * unsupported path, becomes a diagnostic instead of an endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.AnnotationSite

class NestJsScanner : ApiScanner {
    override val framework: String = "nestjs"

    override fun accepts(context: SourceContext): Boolean {
        return context.tree.root().children().any { n ->
            n.type() == "import_statement" && n.field("source")?.let { context.stringLiteralValue(it) } == "@nestjs/common"
        }
    }

    override fun scan(pages: PageIndex): ApiScan = pages.scanPages(this::accepts) { scanTree(it, pages) }

    private fun scanTree(context: SourceContext, pages: PageIndex): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // descendants() also reaches nested classes, and each class is handled on its own.
        for (classNode in context.tree.root().descendants().filter(::isClassDeclaration)) {
            // Decorators may sit on an enclosing export statement instead of the class itself
            val exportSites = classNode.parent()
                ?.takeIf { it.type() == "export_statement" }
                ?.let { AnnotationSites.toAnnotationSites(context, it) }
                .orEmpty()
            val classSites = AnnotationSites.toAnnotationSites(context, classNode) + exportSites
            // Classes without a Controller decorator are skipped entirely.
            val controllerSite: AnnotationSite = classSites.find { it.name == "Controller" } ?: continue
            val prefixes = AnnotationSites.extractPaths(context, controllerSite)
            val body = classNode.field("body") ?: continue
            for (method in body.children().filter { it.type() == "method_definition" }) {
                // Decorators can appear as siblings before the method in the class body.
                // takeLastWhile keeps only the unbroken run directly above it: in [field, @Get,
                // @HttpCode, method], both decorators are kept, and the field is not.
                val before = body.children().take(body.children().indexOf(method))
                val decoratorSites = before.takeLastWhile { it.type() == "decorator" }
                    .mapNotNull { AnnotationSites.toAnnotationSite(context, it) }
                val methodSites =
                    AnnotationSites.toAnnotationSites(context, method) + decoratorSites
                // The method's own sites come before the sibling decorators, so they take
                // priority. A name matches in any case, for example "Get" checked as "get".
                val httpSite = methodSites.find { it.name.lowercase() in HttpPaths.httpMethods } ?: continue
                val paths = AnnotationSites.extractPaths(context, httpSite)
                // A null prefix list makes every method of the controller fail here, with one
                // diagnostic for each method.
                if (prefixes == null || paths == null) {
                    diagnostics +=
                        ApiDiagnostic(
                            "UNRESOLVED_MAPPING",
                            "NestJS mapping has a dynamic path; omitted.",
                            context.evidenceOf(method),
                        )
                    continue
                }
                // This fixed caveat means every endpoint's unresolved list is non-empty. The same
                // list is shared by all endpoints built from this method.
                val notes = mutableListOf(
                    "Guards, pipes, interceptors, global prefixes and versioning are not resolved",
                )
                val params = mutableListOf<ApiParameter>()
                var requestBody: Map<String, Any>? = null
                // Parameters without Param, Query, Headers or Body are ignored.
                for (param in method.field("parameters")?.children().orEmpty()) {
                    val http = AnnotationSites.toAnnotationSites(context, param)
                        .find { it.name in setOf("Param", "Query", "Headers", "Body") }
                        ?: continue
                    // The annotation text loses its leading colon, so ": CreateDto" becomes
                    // "CreateDto". Without an annotation it is empty.
                    val type = param.field("type")?.let { context.textOf(it) }?.removePrefix(":")?.trim().orEmpty()
                    if (http.name == "Body") {
                        // Only a bare @Body() sets the request schema. If more than one appears,
                        // the last one wins. @Body('field') only adds a note.
                        if (http.values.isEmpty()) requestBody = pages.summarize(type, context.source.path) else notes += "Named body field binding needs review"
                        continue
                    }
                    // A name exists only when there is exactly one string-literal argument. No
                    // arguments, several arguments or a non-literal argument all fall back to a
                    // note.
                    val name = http.values.singleOrNull()?.let { context.stringLiteralValue(it) }
                    if (name == null) notes += "Whole-object ${http.name} binding needs review" else {
                        val location = when (http.name) { "Param" -> "path"; "Headers" -> "header"; else -> "query" }
                        params += ApiParameter(name, location, location == "path", mapOf("type" to "string"))
                    }
                }
                val returnType = method.field("return_type")?.let { context.textOf(it) }?.removePrefix(":")?.trim().orEmpty()
                val code = methodSites.find { it.name == "HttpCode" }?.values?.singleOrNull()?.let { context.textOf(it) }
                // @HttpCode(204) gives "204". An argument that is not a three-digit literal from
                // 100 to 599 gives null. Without HttpCode, Post gives "201" and every other method
                // gives "200".
                val status = when {
                    code != null && Regex("[1-5][0-9]{2}").matches(code) -> code
                    methodSites.any { it.name == "HttpCode" } -> null
                    httpSite.name == "Post" -> "201"
                    else -> "200"
                }
                // This is a cross product: 2 prefixes and 3 paths give 6 endpoints, and an empty
                // list gives none. Path parameters parsed from the path are added only when no
                // declared path parameter already has that name.
                for (prefix in prefixes) for (path in paths) {
                    val normalized = joinPath(listOf(prefix, path)).toBracePath()
                    // Each rejected combination gets its own UNSUPPORTED_PATH diagnostic, and the
                    // other combinations continue.
                    if (!HttpPaths.isValidPath(normalized)) {
                        diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "NestJS wildcard/optional path needs review: $normalized", context.evidenceOf(method))
                        continue
                    }
                    endpoints +=
                        ApiEndpoint(
                            id = "${context.source.path}:${method.startLine()}:${httpSite.name}:$normalized",
                            method = httpSite.name.uppercase(),
                            path = normalized,
                            framework = framework,
                            source = context.evidenceOf(method),
                            parameters = params + normalized.parsePathParams().filter { candidate -> params.none { it.location == "path" && it.name == candidate.name } },
                            requestSchema = requestBody,
                            responseSchema = pages.summarize(returnType, context.source.path),
                            status = status,
                            unresolved = notes,
                            context = context.textOf(method),
                        )
                }
            }
        }
        return ApiScan(endpoints, diagnostics)
    }

    private fun isClassDeclaration(node: SyntaxNode): Boolean =
        node.type() == "class_declaration"
}
