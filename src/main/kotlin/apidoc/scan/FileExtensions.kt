/*
 * Maps a path's last extension to the language id that SyntaxTree.parse uses to pick a grammar.
 */
package apidoc.scan

/** The language of a source file, by its extension. */
object FileExtensions {
    /**
     * Keys are lowercase and carry no dot, so `Main.KT`, `Makefile` and `dir.v2/README` all give
     * null.
     */
    private val LANGUAGES = mapOf(
        "py" to "python",
        "java" to "java",
        "kt" to "kotlin", "kts" to "kotlin",
        "ts" to "typescript", "mts" to "typescript", "cts" to "typescript",
        "tsx" to "tsx",
        "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
        "go" to "go",
        "rs" to "rust",
    )

    /** The language id of [path] (`kotlin` for `.kt`), or null when no grammar reads it. */
    fun languageOf(path: String): String? = LANGUAGES[path.substringAfterLast('/').substringAfterLast('.', "")]
}
