/*
 * Lists the lowercase HTTP methods and checks that a path starts with '/' and has no special
 * characters outside its {name} parameters.
 */
package apidoc.scan

internal object HttpPaths {
    val httpMethods: Set<String> = setOf("get", "post", "put", "patch", "delete", "head", "options")
    /** A `{name}` path parameter. */
    val pathParamRegex = Regex("""\{([A-Za-z_]\w*)}""")

    fun isValidPath(path: String): Boolean =
        path.startsWith('/') &&
            !Regex("""[{}*?()<>\s#]""").containsMatchIn(pathParamRegex.replace(path, ""))
}
