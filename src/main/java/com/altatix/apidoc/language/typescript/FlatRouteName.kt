package com.altatix.apidoc.language.typescript

/**
 * React Router flat file routing (`@react-router/fs-routes`). The file stem is a whole route
 * *name*: `.` separates nested segments, `_` prefixes a pathless layout, a trailing `_` opts a
 * segment out of its parent layout, `_index` is the index route, and a segment wrapped in `()` is
 * an optional segment. `$param` is a dynamic segment.
 */
object FlatRouteName {

    /** One parsed flat-route segment; [url] is null for pathless layouts and index. */
    data class Segment(
        val raw: String,
        val url: String?,
        val optional: Boolean = false,
        val index: Boolean = false,
    )

    /** Split a route-name stem on its `.` segments, ignoring dots inside `[...]` (`[sitemap.xml]`). */
    fun splitSegments(path: String): List<Segment> {
        val segments = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        for (ch in path) {
            when {
                // Brackets do not nest: the first `[` opens an escape and the next `]` closes it,
                // so dots between them stay in the segment.
                ch == '[' && depth == 0 -> { current.append(ch); depth = 1 }
                ch == ']' && depth > 0 -> { current.append(ch); depth = 0 }
                ch == '.' && depth == 0 -> { segments.add(current.toString()); current.setLength(0) }
                else -> current.append(ch)
            }
        }
        /**
         * The last piece is always added, so an empty stem gives one empty segment.
         */
        segments.add(current.toString())
        return segments.map { toSegment(it) }
    }

    /**
     * The longest proper prefix of [path] that is in [known] and whose last segment is not an
     * index segment, or null when there is none.
     */
    fun findPrefix(path: String, known: Set<String>): String? {
        val raws = splitSegments(path).map { it.raw }
        // Only proper prefixes are tried, longest first: `a.b.c` tries `a.b`, then `a`.
        for (end in raws.size - 1 downTo 1) {
            val candidate = raws.take(end).joinToString(".")
            if (candidate in known && splitSegments(candidate).lastOrNull()?.index != true) return candidate
        }
        return null
    }

    private fun toSegment(raw: String): Segment {
        // A trailing `_` opts the segment out of its parent layout; strip it to get the real name.
        val name = raw.removeSuffix("_").ifEmpty { raw }
        val optional = name.startsWith("(") && name.endsWith(")")
        val inner = if (optional) name.substring(1, name.length - 1) else name
        return when {
            raw == "_index" -> Segment(raw, url = null, optional = false, index = true)
            inner.startsWith("_") -> Segment(raw, url = null, optional = false, index = false)
            inner == "$" -> Segment(raw, url = "{splat}", optional = false, index = false)
            // `$id` becomes `{id}` and `($lang)` an optional `{lang}`.
            inner.startsWith("$") -> Segment(raw, url = "{${inner.removePrefix("$")}}", optional, index = false)
            else -> Segment(raw, url = stripBrackets(inner), optional = optional, index = false)
        }
    }

    /** Drops the literal brackets from a flat name (`[sitemap.xml]`). */
    private fun stripBrackets(path: String): String = path.replace("[", "").replace("]", "")
}
