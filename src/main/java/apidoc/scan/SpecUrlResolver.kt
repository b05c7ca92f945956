package apidoc.scan

/**
 * Derives the spec URL paths for a source file:
 *  - `openapi.yml`              → `api/openapi.yml`
 *  - `user-v1.yaml`             → `api/user-v1/openapi.yaml`
 *  - `my-service-v2.json`       → `api/my-service-v2/openapi.json`
 *
 * Further candidates follow as `api/<name>-2/openapi.<ext>`, `api/<name>-3/openapi.<ext>`, and so on.
 */
object SpecUrlResolver {

    /**
     * The primary candidate first, then each numbered sibling, as an unbounded lazy sequence.
     * Returns null when the file is not JSON or YAML.
     *
     * The file's basename is lowercased and reduced to a slug; `openapi` and `swagger` (or an empty
     * slug) map to the plain `api` path.
     */
    fun candidateUrls(path: String): Sequence<String>? {
        // Both '/' and '\\' are treated as separators, so Windows and Unix paths yield the same
        // name.
        val fileName = path.substringAfterLast('/').substringAfterLast('\\')
        val ext = fileName.substringAfterLast('.', missingDelimiterValue = "").lowercase()
        // A name with no dot has an empty extension and returns null.
        if (ext !in structuredExtensions) return null

        val stem = fileName.substringBeforeLast('.').lowercase()
        // For example, "User Service.YAML" gives "user-service", so the candidates are
        // "api/user-service/openapi.yaml" and then "api/user-service-2/openapi.yaml".
        val groupName = nonAlnumPattern.replace(stem, "-")
            .trim('-')
            .ifEmpty { SpecName }

        val base = when (groupName) {
            in specNames -> "api"
            else -> "api/$groupName"
        }
        // For "swagger.json", the candidates are "api/openapi.json" and then
        // "api/openapi-2/openapi.json".
        val canonicalSpecName = if (groupName in specNames) SpecName else groupName

        // The sequence never ends, so callers must bound it, for example with take.
        return generateSequence(1) { it + 1 }
            .map { index ->
                val host = if (index == 1) base else "api/$canonicalSpecName-$index"
                "$host/$SpecName.$ext"
            }
    }

    private const val SpecName = "openapi"
    private val structuredExtensions = setOf("json", "yaml", "yml")
    private val specNames = setOf(SpecName, "swagger")
    private val nonAlnumPattern = Regex("[^a-z0-9]+")
}
