package apidoc.scan

/** Finds the [TypeProvider] handling a file, keyed by its extension. */
object TypeHandlerRegistry {
    private val HANDLERS: List<TypeProvider> = listOf(
        KotlinTypeParser,
        JavaTypeLanguage,
        TypeScriptLanguage,
        GoTypeLanguage,
        PythonTypeLanguage,
    )

    /**
     * The first provider whose extensions contain the extension of [path] wins, so list order
     * settles overlaps.
     */
    fun findHandler(path: String): TypeProvider? {
        val extension = path.substringAfterLast('.')
        return HANDLERS.firstOrNull { extension in it.extensions }
    }
}
