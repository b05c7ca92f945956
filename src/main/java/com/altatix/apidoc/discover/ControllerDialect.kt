/*
 * Holds the annotation and type names that tie one controller framework to HTTP concepts. Its maps
 * turn method annotations into HTTP verbs and parameter annotations into the locations path,
 * query, header, cookie or body. Other fields give the package prefix, the controller and status
 * annotations, the keys that may hold a path, and the response wrapper type.
 */
package com.altatix.apidoc.discover

/**
 * Symbol tables used to recognize a controller framework. Built-in dialects
 * cover Spring MVC and Micronaut.
 */
data class ControllerDialect(
    val framework: String,
    val imports: String,
    val controllers: Set<String>,
    val prefix: String,
    val mappings: Map<String, String>,
    val generic: String?,
    val bindings: Map<String, String>,
    val pathKeys: List<String>,
    val status: String,
    val wrapper: String,
) {
    companion object {
        /**
         * In Spring, RequestMapping is both the class-level prefix and the generic mapping, apart
         * from the five verb-specific annotations. Only the "path" key is listed for path values.
         */
        val SPRING = ControllerDialect(
            framework = "spring",
            imports = "org.springframework.",
            controllers = setOf("RestController"),
            prefix = "RequestMapping",
            mappings = mapOf(
                "GetMapping" to "GET",
                "PostMapping" to "POST",
                "PutMapping" to "PUT",
                "PatchMapping" to "PATCH",
                "DeleteMapping" to "DELETE",
            ),
            generic = "RequestMapping",
            bindings = mapOf(
                "PathVariable" to "path",
                "RequestParam" to "query",
                "RequestHeader" to "header",
                "CookieValue" to "cookie",
                "RequestBody" to "body",
            ),
            pathKeys = listOf("path"),
            status = "ResponseStatus",
            wrapper = "ResponseEntity",
        )

        /**
         * In Micronaut, Controller is both the controller marker and the prefix annotation. The
         * null generic means there is no catch-all mapping annotation. The pathKeys list puts
         * "uri" before "path".
         */
        val MICRONAUT = ControllerDialect(
            framework = "micronaut",
            imports = "io.micronaut.",
            controllers = setOf("Controller"),
            prefix = "Controller",
            mappings = mapOf(
                "Get" to "GET",
                "Post" to "POST",
                "Put" to "PUT",
                "Patch" to "PATCH",
                "Delete" to "DELETE",
            ),
            generic = null,
            bindings = mapOf(
                "PathVariable" to "path",
                "QueryValue" to "query",
                "Header" to "header",
                "CookieValue" to "cookie",
                "Body" to "body",
            ),
            pathKeys = listOf("uri", "path"),
            status = "Status",
            wrapper = "HttpResponse",
        )
    }
}
