/*
 * Turns import specifiers into candidate project paths and compares a module path with a file
 * path. Relative specifiers give one normalized path and `@/` specifiers give two candidates.
 * Every other specifier gives none. Extensions are tolerated on both sides, and directory imports
 * are matched to their index files.
 */
package apidoc.scan

internal object ScriptImportResolver {
    /**
     * Only these extensions are removed from a module path before comparison, so a module ending
     * in any other extension keeps it.
     */
    private val scriptExtensions = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")

    fun resolveImport(
        sourcePath: String,
        specifier: String,
        rootDir: String,
    ): List<String> {
        return when {
            // Relative specifiers resolve against the importing file's directory; a top-level file
            // yields "/./x", so the leading slash is stripped after normalizing. Example:
            // "src/a/b.ts" with "../c" gives "src/c".
            specifier.startsWith("./") || specifier.startsWith("../") -> {
                listOf(
                    normalizePath("${sourcePath.substringBeforeLast('/', "")}/$specifier")
                        .removePrefix("/"),
                )
            }

            // Yields two candidates, under "src/" first and then the root itself; an empty rootDir
            // is filtered out so no leading slash appears.
            specifier.startsWith("@/") -> {
                // For rootDir "web" and "@/lib/db", the candidates are "web/src/lib/db" and then
                // "web/lib/db". With an empty rootDir they are "src/lib/db" and "lib/db".
                listOf("src/", "")
                    .map { base -> listOf(rootDir, "$base${specifier.removePrefix("@/")}").filter(String::isNotEmpty).joinToString("/") }
            }

            else -> emptyList()
        }
    }

    fun matchesModule(
        modulePath: String,
        filePath: String,
    ): Boolean {
        val normalizedModule = modulePath.withoutScriptExtension()
        // The file side always drops its last extension, whatever it is, while the module side
        // drops only a script extension.
        val normalizedFile = filePath.substringBeforeLast('.')
        // A directory import also matches its index file, so "src/util" matches
        // "src/util/index.ts".
        return normalizedModule == normalizedFile ||
            normalizedFile.endsWith("/index") && normalizedModule == normalizedFile.removeSuffix("/index")
    }

    private fun String.withoutScriptExtension(): String {
        // Only the last path segment is checked, so dots in directory names are not read as an
        // extension.
        val extension = substringAfterLast('/').substringAfterLast('.', missingDelimiterValue = "")
        return if (extension in scriptExtensions) substringBeforeLast('.') else this
    }

    /**
     * Path.normalize collapses `.` and `..` segments. Backslashes, which a Windows file system
     * would produce, are turned back into '/'.
     */
    private fun normalizePath(path: String): String =
        java.nio.file.Path
            .of(path)
            .normalize()
            .toString()
            .replace('\\', '/')
}
