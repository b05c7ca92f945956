package apidoc.scan

interface SpecSource {
    /** The spec at [url], or null. */
    suspend fun readSpec(url: String): String?

    /** The `key → description` pairs in [spec] whose key satisfies [isWanted]. */
    suspend fun extractDescriptions(spec: String, isWanted: (String) -> Boolean): Map<String, String>

    /**
     * This empty companion lets extension functions be declared on SpecSource itself.
     */
    companion object
}
