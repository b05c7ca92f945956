/*
 * Holds one shared Jackson 3 mapper with default settings and uses it to turn any value into
 * compact JSON text.
 */
package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

/** The library's JSON mapper (Jackson 3), and compact JSON text of a value. */
object Json {
    val mapper: ObjectMapper = JsonMapper.builder().build()

    /** [value] as JSON text; a string gives a quoted JSON string literal. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
