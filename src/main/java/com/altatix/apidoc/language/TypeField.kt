package com.altatix.apidoc.language

/** A model property with its type shape and facts. */
data class TypeField(
    val name: String,
    val type: TypeShape,
    val required: Boolean,
    val renamed: Boolean = false,
    val facts: Map<String, Any> = emptyMap(),
)
