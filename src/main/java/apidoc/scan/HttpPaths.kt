package apidoc.scan

internal object HttpPaths {
    val httpMethods: Set<String> = setOf("get", "post", "put", "patch", "delete", "head", "options")
    fun httpMethods(): Set<String> = httpMethods
    /** A `{name}` path parameter. */
    val pathParamRegex = Regex("""\{([A-Za-z_]\w*)}""")

    fun isValidPath(path: String): Boolean =
        path.startsWith('/') &&
            !Regex("""[{}*?()<>\s#]""").containsMatchIn(pathParamRegex.replace(path, ""))
}

/** The names other scanners give these rules. */
internal typealias HttpRoutes = HttpPaths
internal typealias RouteRules = HttpPaths
internal typealias ScanConstants = HttpPaths
internal typealias PathSyntax = HttpPaths
