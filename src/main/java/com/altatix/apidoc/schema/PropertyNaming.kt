/*
 * Renames camelCase property names into other naming conventions and maps free-form convention or
 * strategy names onto those conventions. fromName reduces a name to a lowercase key and matches it
 * against known spellings. apply then renames through splitCamelCase, which separates runs of
 * uppercase letters and lowercases them.
 */
package com.altatix.apidoc.schema

/**
 * Property-naming conventions. [apply] renames a camelCase property name to this style.
 */
enum class PropertyNaming {
    LOWER_CAMEL_CASE,
    SNAKE_CASE,
    UPPER_SNAKE_CASE,
    KEBAB_CASE,
    UPPER_CAMEL_CASE,
    LOWER_CASE,
    LOWER_DOT_CASE;

    fun apply(name: String): String = when (this) {
        LOWER_CAMEL_CASE -> name
        SNAKE_CASE -> splitCamelCase(name, '_')
        UPPER_SNAKE_CASE -> splitCamelCase(name, '_').uppercase()
        KEBAB_CASE -> splitCamelCase(name, '-')
        // Only the first character changes, so "userId" becomes "UserId" and "user_id" becomes
        // "User_id".
        UPPER_CAMEL_CASE -> name.replaceFirstChar { it.uppercaseChar() }
        LOWER_CASE -> name.lowercase()
        LOWER_DOT_CASE -> splitCamelCase(name, '.')
    }

    companion object {
        /**
         * Maps a convention or strategy name, such as `SNAKE_CASE`, `snake-case`,
         * `FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES` or `SnakeCaseStrategy::class`, to a
         * [PropertyNaming]. Underscores and hyphens are ignored; returns null when the name is
         * not recognized.
         */
        fun fromName(name: String): PropertyNaming? {
            // The class suffix must go before the dot split, or "Foo.class" would leave "class".
            // For example, "FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES" reduces to
            // "lowercasewithunderscores", and "SnakeCaseStrategy::class" reduces to "snakecase".
            val key = name.trim()
                .removeSuffix("::class")
                .removeSuffix(".class")
                .substringAfterLast('.')
                .substringAfterLast('$') // nested class names such as Outer$Inner
                .removeSuffix("Strategy")
                .replace("_", "")
                .replace("-", "")
                .lowercase()
            return when (key) {
                "lowercamelcase" -> LOWER_CAMEL_CASE
                "pascalcase", "uppercamelcase" -> UPPER_CAMEL_CASE
                "snakecase", "lowercasewithunderscores" -> SNAKE_CASE
                "uppersnakecase" -> UPPER_SNAKE_CASE
                "kebabcase", "lowercasewithdashes" -> KEBAB_CASE
                "lowercase" -> LOWER_CASE
                "lowerdotcase" -> LOWER_DOT_CASE
                else -> null
            }
        }

        private fun splitCamelCase(name: String, sep: Char): String {
            val out = StringBuilder()
            var prevWasUpper = false
            for (ch in name) {
                when {
                    ch.isUpperCase() -> {
                        // A run of capitals stays together, so "userID" gives "user_id" and
                        // "HTTPServer" gives "httpserver". A leading capital gets no separator,
                        // and an existing separator is not doubled, so "user_Id" gives "user_id".
                        if (!prevWasUpper && out.isNotEmpty() && out.last() != sep) out.append(sep)
                        out.append(ch.lowercaseChar())
                        prevWasUpper = true
                    }
                    else -> {
                        // Lowercase letters, digits and other characters pass through unchanged
                        // and end any uppercase run.
                        out.append(ch)
                        prevWasUpper = false
                    }
                }
            }
            return out.toString()
        }
    }
}
