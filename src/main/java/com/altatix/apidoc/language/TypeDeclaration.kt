package com.altatix.apidoc.language

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.schema.PropertyNaming

/**
 * A model type declaration with its fields, type parameters, values and base types.
 */
data class TypeDeclaration(
    val name: String,
    val family: String,
    val source: ApiEvidence,
    val fields: List<TypeField>,
    val unresolved: String? = null,
    val typeParameters: List<String> = emptyList(),
    val values: List<String>? = null,
    val naming: PropertyNaming? = null,
    val bases: List<String> = emptyList(),
    val baseArguments: Map<String, List<TypeShape>> = emptyMap(),
)
