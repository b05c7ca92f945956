package apidoc.scan

import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.language.python.PythonPath
import kotlin.text.Regex

/**
 * Converts framework route syntax into [PythonPath] values with typed path parameters.
 *
 * Converters (`<int:id>`, `{id:int}`) are rewritten to the brace form `{id}`, and
 * [HttpPaths] validates the resulting path.
 */
internal object RoutePathParser {
    // Integer pattern fragments, as in a regex route such as `(?P<pk>\d+)`.
    private val integerPatterns = setOf("\\d+", "[0-9]+", "\\d*", "[0-9]*")
    /**
     * Matches `{name}` or `{name:fragment}`, e.g. `{id:int}` gives name `id` and fragment `int`;
     * the fragment cannot contain braces, so nested braces do not match.
     */
    private val braceRegex = Regex("\\{([A-Za-z_]\\w*)(?::([^{}]*))?}")
    /**
     * The angle form works the same way, e.g. `<id:int>`; the fragment cannot contain `<` or `>`.
     */
    private val angleRegex = Regex("<([A-Za-z_]\\w*)(?::([^<>]*))?>")

    // An unescaped `.`, the regex any-character wildcard.
    private val unescapedDotRegex = Regex("(?<!\\\\)\\.")

    /**
     * Parses a path converter expression such as `<int:id>` into a canonical [PythonPath].
     *
     * Returns `null` when [spec] uses an unrecognized converter, keeps a `<` or `>` after
     * conversion, is rejected by [HttpPaths.isValidPath], or repeats a parameter name.
     */
    fun parse(spec: String): PythonPath? {
        val parameters = mutableListOf<ApiParameter>()
        // The replace lambda must still return text, so a failure is recorded here and checked
        // once the whole spec has been rewritten.
        var ok = true
        val path =
            Regex("<(?:(\\w+):)?([A-Za-z_]\\w*)>").replace(spec) { match ->
                val converter = match.groupValues[1]
                val schema: Map<String, Any> =
                    when (converter) {
                        "", "string", "str", "slug", "uuid" -> {
                            if (converter == "uuid") {
                                mapOf(
                                    "type" to "string",
                                    "format" to "uuid",
                                )
                            } else {
                                mapOf("type" to "string")
                            }
                        }

                        "int" -> {
                            mapOf("type" to "integer")
                        }

                        "float" -> {
                            mapOf("type" to "number")
                        }

                        else -> {
                            // An unknown converter still yields a placeholder schema so the lambda
                            // can finish, but `ok` makes the result null.
                            ok = false
                            mapOf("type" to "string")
                        }
                    }
                parameters += ApiParameter(match.groupValues[2], "path", true, schema)
                "{${match.groupValues[2]}}"
            }
        // A `<`/`>` that survived the conversion means an unmatched or malformed angle converter.
        return if (ok && !path.contains('<') && !path.contains('>') && HttpPaths.isValidPath(path) && hasDistinctNames(parameters)) {
            PythonPath(path, parameters)
        } else {
            null
        }
    }

    /**
     * Rejects specs such as `/a/<id>/<int:id>`, where two converters name the same parameter.
     */
    private fun hasDistinctNames(parameters: List<ApiParameter>): Boolean = parameters.map { it.name }.toSet().size == parameters.size

    /**
     * Parses a route with angle or brace converters, selected by [angle], and appends the
     * remaining `{name}` parameters of the result that were not declared by a converter as
     * string-typed.
     *
     * Returns `null` when a converter has no schema, the path is rejected by
     * [HttpPaths.isValidPath], or a parameter name repeats.
     */
    fun parseWithSyntax(
        route: String,
        angle: Boolean,
    ): PythonPath? {
        val parameters = mutableListOf<ApiParameter>()
        var ok = true
        val path =
            (if (angle) angleRegex else braceRegex).replace(route) { m ->
                val name = m.groupValues[1]
                // An empty fragment, as in `{id}`, maps to a string schema.
                val schema = typeSchema(m.groupValues[2])
                if (schema == null) {
                    // The segment is still rewritten to `{name}`, but no parameter is added and
                    // the whole route is rejected.
                    ok = false
                } else {
                    parameters += ApiParameter(name, "path", true, schema)
                }
                "{$name}"
            }
        // In angle mode, literal `{name}` segments survive the rewrite and become string
        // parameters. The sequence is consumed while adding, so a name repeated there is added
        // only once.
        parameters +=
            HttpPaths.pathParamRegex.findAll(path)
                .map { it.groupValues[1] }
                .filter { name -> parameters.none { it.name == name } }
                .map { ApiParameter(it, "path", true, mapOf("type" to "string")) }
        return if (ok && HttpPaths.isValidPath(path) && hasDistinctNames(parameters)) PythonPath(path, parameters) else null
    }

    /** Maps a converter fragment to a scalar JSON Schema fragment, or `null` if it has none. */
    private fun typeSchema(fragment: String): Map<String, Any>? =
        when (val f = fragment.trim()) {
            "", "string", "strorempty", "ext", "str", "ymd", "slug", "time", "timedelta", "alpha" -> {
                mapOf("type" to "string")
            }

            "date" -> {
                mapOf("type" to "string", "format" to "date")
            }

            "uuid" -> {
                mapOf("type" to "string", "format" to "uuid")
            }

            "datetime" -> {
                mapOf("type" to "string", "format" to "date-time")
            }

            "int", "integer" -> {
                mapOf("type" to "integer")
            }

            "float", "number", "decimal" -> {
                mapOf("type" to "number")
            }

            // The catch-all `path` converter gets no schema; the route is omitted.
            "path" -> {
                // The catch-all converter can span `/`, so it has no single-segment schema.
                null
            }

            else -> {
                when {
                    // Any fragment starting with `dt` is treated as a date-time.
                    f.startsWith("dt") -> {
                        mapOf("type" to "string", "format" to "date-time")
                    }

                    else -> {
                        // A regex fragment, optionally prefixed with `re:`.
                        val stripped = f.removePrefix("re:")
                        when {
                            // Covers `\d+` and `re:\d+`, which both become integers.
                            stripped in integerPatterns -> {
                                mapOf("type" to "integer")
                            }

                            // An unknown named converter.
                            stripped.all { it.isLetterOrDigit() || it == '_' } -> {
                                null
                            }

                            // A regex fragment with no `/` and no unescaped `.` wildcard types as a string.
                            "/" !in stripped && !unescapedDotRegex.containsMatchIn(stripped) -> {
                                mapOf("type" to "string")
                            }

                            else -> {
                                null
                            }
                        }
                    }
                }
            }
        }
}
