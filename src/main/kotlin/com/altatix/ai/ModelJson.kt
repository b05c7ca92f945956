/*
 * Cuts the prose around a model reply so the JSON alone can be parsed.
 */
package com.altatix.ai

/** Reads the JSON out of a chat model's reply. */
object ModelJson {
    /**
     * The text from the first `[` or `{` to the last matching closing bracket, so Markdown fences and
     * prose around the JSON are dropped. A reply without one is returned unchanged.
     */
    fun extractJson(text: String): String {
        val start = text.indexOfFirst { it == '[' || it == '{' }
        if (start < 0) return text
        // For `Sure: {"a": [1]} done` the start is `{`, so the last `}` ends it, giving `{"a":
        // [1]}`. When no closer follows the start, the reply is returned whole.
        val end = text.lastIndexOf(if (text[start] == '[') ']' else '}')
        return if (end > start) text.substring(start, end + 1) else text
    }
}
