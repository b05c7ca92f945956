package apidoc.scan

/** Finds the [TypeProvider] handling a type expression, keyed by the final dot-separated segment. */
object TypeHandlerRegistry {
    private val HANDLERS: List<TypeProvider> = listOf(
        KotlinTypeParser,
        JavaTypeLanguage,
        TypeScriptLanguage,
        GoTypeLanguage,
        ScalarTypeHandler,
    )

    /**
     * The first provider whose aliases contain the last segment wins, so list order settles
     * overlaps.
     */
    fun findHandler(typeName: String): TypeProvider? {
        val name = typeName.substringAfterLast('.')
        return HANDLERS.firstOrNull { name in it.aliases }
    }
}
