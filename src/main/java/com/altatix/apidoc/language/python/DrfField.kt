/*
 * Holds a field's schema map with its read-only, write-only and required flags.
 */
package com.altatix.apidoc.language.python

internal data class DrfField(
    val schema: Map<String, Any>,
    val readOnly: Boolean,
    val writeOnly: Boolean,
    val required: Boolean,
)
