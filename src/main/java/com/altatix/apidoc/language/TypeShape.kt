/*
 * Models a type expression as a closed tree: arrays, dictionaries and nullables wrap one inner
 * shape, named types carry argument shapes, and scalars and unknowns end the recursion.
 */
package com.altatix.apidoc.language

/** A reusable type expression. */
sealed interface TypeShape {
    data class Scalar(
        val schema: Map<String, Any>,
    ) : TypeShape

    data class Named(
        val name: String,
        val arguments: List<TypeShape> = emptyList(),
    ) : TypeShape

    data class Array(
        val element: TypeShape,
    ) : TypeShape

    /**
     * Only the value shape is kept; keys have no shape here.
     */
    data class Dictionary(
        val value: TypeShape,
    ) : TypeShape

    data class Nullable(
        val value: TypeShape,
    ) : TypeShape

    data class Unknown(
        val reason: String,
    ) : TypeShape
}
