package apidoc.scan

/** Path construction shared by the Next.js routers. */
internal object RouteSegments {
    /**
     * App Router URL path from directory segments below `app/`. Route groups `(...)` and parallel
     * slots `@...` are not part of the URL and are dropped; private folders `_...` keep the page out
     * of the router entirely (this returns null).
     */
    fun buildAppPath(segments: List<String>): String? {
        val url = ArrayList<String>()
        for (segment in segments) {
            when {
                // Checked before the route-group case, because an intercepting segment such as
                // "(.)photo" also starts with "(".
                segment.startsWith("_") -> return null
                segment.startsWith("(.") -> return null // intercepting route
                segment.startsWith("(") && segment.endsWith(")") -> continue // route group
                segment.startsWith("@") -> continue // parallel slot
                else -> url.add(toDynamicSegment(segment) ?: segment)
            }
        }
        // No segments, or only groups and slots, gives "/".
        return "/" + url.joinToString("/")
    }

    /** Pages Router URL path from file segments below `pages/` (without extension). */
    fun buildPagesPath(segments: List<String>): String? {
        // Covers special files such as _app and _document as well as underscore folders.
        if (segments.any { it.startsWith("_") }) return null
        val url = segments.mapIndexedNotNull { index, segment ->
            // A file named exactly `index` is the folder page.
            if (index == segments.lastIndex && segment == "index") {
                null
            } else {
                toDynamicSegment(segment) ?: segment
            }
        }
        return "/" + url.joinToString("/")
    }

    fun isOptionalCatchAll(segments: List<String>): Boolean {
        val last = segments.lastOrNull() ?: return false

        // Only the double-bracket form counts; "[...slug]" is a required catch-all and returns
        // false.
        return last.startsWith("[[...") && last.endsWith("]]")
    }

    private fun toDynamicSegment(segment: String): String? {
        if (!segment.startsWith("[") || !segment.endsWith("]")) return null

        // "[id]" gives "{id}", and both "[...slug]" and "[[...slug]]" give "{slug}". A name with
        // other characters, such as "[post-id]", returns null, and callers keep the segment as
        // written.
        val name = segment.trim('[', ']').removePrefix("...")
        return if (name.isNotEmpty() && name.all { it.isLetterOrDigit() || it == '_' }) "{$name}" else null
    }
}
