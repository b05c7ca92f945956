/*
 * Converts a Tornado URL regex into a path template by walking it one character at a time. Literal
 * characters and escaped punctuation are copied, and each capture group becomes a `{name}` path
 * parameter. Any regex feature that has no fixed-path form makes the whole conversion return null.
 * Group bodies are found by a depth-counting scan that ignores parentheses inside character
 * classes.
 */
package apidoc.scan

import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.language.python.PythonPath

object PathPatternParser {
    /**
     * Turns a Tornado URL regex into a path template with `{name}` parameters, or
     * returns null when the regex cannot be expressed that way.
     */
    fun parseUrlPattern(pattern: String, names: List<String>): PythonPath? {
        // The scan joins a mount prefix first, which puts "/" before a leading "^".
        val text = pattern.removePrefix("/^").removePrefix("^").removeSuffix("$")
        val path = StringBuilder()
        val parameters = mutableListOf<ApiParameter>()
        // Counts unnamed groups so each takes the next entry of names, falling back to arg1, arg2
        // and so on once names runs out.
        var positionalIndex = 0
        var index = 0
        while (index < text.length) {
            when (val char = text[index]) {
                '\\' -> {
                    val escaped = text.getOrNull(index + 1) ?: return null
                    // An escaped letter or digit is a regex class such as \d or \w rather than a
                    // literal character, so the pattern is rejected.
                    if (escaped.isLetterOrDigit()) return null
                    path.append(escaped)
                    index += 2
                }
                '(' -> {
                    val closing = findClosingParen(text, index) ?: return null
                    val group = text.substring(index + 1, closing)
                    val name: String
                    val valuePattern: String
                    if (group.startsWith("?P<")) {
                        name = group.substringAfter("?P<").substringBefore('>')
                        valuePattern = group.substringAfter('>')
                    } else {
                        // Any other group starting with ? (non-capturing, lookahead and the like)
                        // has no path form.
                        if (group.startsWith("?")) return null
                        name = names.getOrNull(positionalIndex) ?: "arg${positionalIndex + 1}"
                        valuePattern = group
                        positionalIndex++
                    }
                    // A value that may contain a slash or an unescaped dot could span several
                    // segments or match arbitrary text, so the whole pattern is refused.
                    if (
                        !PARAMETER_NAME.matches(name) || "/" in valuePattern || REGEX_DOT.containsMatchIn(valuePattern)
                    ) {
                        return null
                    }
                    // For example \d+ gives an integer schema, while [^/]+ gives a string.
                    val typeName = if (valuePattern in integerPatterns) "integer" else "string"
                    parameters += ApiParameter(name, "path", required = true, schema = mapOf("type" to typeName))
                    path.append('{').append(name).append('}')
                    index = closing + 1
                }
                '?' -> {
                    // Only a trailing optional slash is allowed: "/users/?" drops the slash and
                    // gives "/users", while a bare "/?" fails the length check and returns null.
                    if (
                        index == text.lastIndex &&
                        path.endsWith("/") &&
                        path.length > 1
                    ) {
                        path.setLength(path.length - 1)
                    } else {
                        return null
                    }
                    index++
                }
                in "*+[]{}|^$)" -> return null
                else -> {
                    path.append(char)
                    index++
                }
            }
        }

        val rendered = path.toString()
        // A path that uses the same name in two groups is discarded, because distinctBy then
        // shrinks the list.
        return PythonPath(rendered, parameters).takeIf {
            HttpPaths.isValidPath(rendered) && parameters.distinctBy { it.name }.size == parameters.size
        }
    }

    /**
     * Returns the index of the parenthesis that balances the one at open, treating ( and ) inside
     * [...] as literals; returns null when the text ends unbalanced.
     */
    private fun findClosingParen(text: String, open: Int): Int? {
        var depth = 0
        var inClass = false
        var index = open
        while (index < text.length) {
            // A backslash skips one extra character, so an escaped parenthesis or bracket never
            // changes depth or class state.
            when (val char = text[index]) {
                '\\' -> index++
                '[' -> inClass = true
                ']' -> inClass = false
                '(' -> if (!inClass) depth++
                ')' -> if (!inClass && --depth == 0) return index
            }
            index++
        }
        return null
    }

    private val PARAMETER_NAME = Regex("[A-Za-z_]\\w*")
    /**
     * Matches a dot not preceded by a backslash, which is a regex wildcard.
     */
    private val REGEX_DOT = Regex("(?<!\\\\)\\.")
    /**
     * Only value patterns exactly equal to one of these give an integer schema; every other
     * pattern is typed as a string.
     */
    private val integerPatterns = setOf("\\d+", "[0-9]+", "\\d*", "[0-9]*")
}
