/*
 * Builds a nested map schema (types, properties, required names, enums, nullability) for a named
 * type by walking the language-neutral shape that a file's type handler returns. `buildSchema`
 * recurses over the shape; named shapes are resolved against the declaration list, preferring a
 * declaration in the same file. `flattenMembers` merges inherited fields and calls back into
 * `buildSchema` to render base type arguments. Generic parameters travel as `bindings` from
 * parameter name to an already built schema. Every failure comes back as an `unresolvedSchema`
 * with a reason rather than an exception.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.schema.PropertyNaming

/**
 * `declarations` is the whole pool that names are resolved against. `naming` is the default
 * property renaming, which any declaration's own naming overrides.
 */
class SchemaBuilder(
    private val declarations: List<TypeDeclaration>,
    private val naming: PropertyNaming?
) {
    /**
     * Starts the recursion at depth 0, with no visited keys and no bindings. A file that no
     * handler claims yields an unresolved schema at once.
     */
    fun generate(name: String, file: String): Map<String, Any> {
        val handler = TypeHandlerRegistry.findHandler(file)
            ?: return unresolvedSchema("Unsupported language")
        return buildSchema(
            shape = handler.shapeOf(name),
            file = file,
            family = handler.family,
            visited = emptySet(),
            depth = 0,
            bindings = emptyMap(),
        )
    }

    private fun buildSchema(
        shape: TypeShape,
        file: String,
        family: String,
        visited: Set<String>,
        depth: Int,
        bindings: Map<String, Map<String, Any>>
    ): Map<String, Any> {
        // Every nested call passes depth + 1, so any path deeper than 32 levels, such as 32 arrays
        // nested inside one another, ends in an unresolved schema.
        if (depth >= MAX_DEPTH) {
            return unresolvedSchema("Schema nesting limit reached")
        }
        return when (shape) {
            is TypeShape.Scalar ->
                shape.schema

            is TypeShape.Array ->
                mapOf(
                    "type" to "array",
                    "items" to buildSchema(
                        shape.element, file, family, visited, depth + 1, bindings,
                    )
                )

            // additionalProperties means values, not names, are schemas.
            is TypeShape.Dictionary ->
                mapOf(
                    "type" to "object",
                    "additionalProperties" to buildSchema(
                        shape.value, file, family, visited, depth + 1, bindings,
                    )
                )

            is TypeShape.Nullable -> {
                // For example, `{"type": "string"}` becomes `{"type": "string", "nullable":
                // true}`, while a schema with neither key is returned unchanged.
                val inner = buildSchema(
                    shape.value, file, family, visited, depth + 1, bindings,
                )
                // Only schemas with a "type" or enum get the nullable flag.
                if ("type" in inner || "enum" in inner) inner + ("nullable" to true)
                else inner
            }

            is TypeShape.Unknown ->
                unresolvedSchema(shape.reason)

            is TypeShape.Named -> {
                // A bare type-parameter name such as `T` that an enclosing declaration bound is
                // returned as its bound schema. A name that carries arguments always goes on to
                // declaration lookup.
                val known = bindings[shape.name]
                if (known != null && shape.arguments.isEmpty()) return known
                val matching = declarations.filter { declaration ->
                    declaration.name == shape.name && declaration.family == family
                }
                val local = matching.filter { it.source.file == file }
                // If the file holds two declarations with this name, the local lookup gives null
                // and the fallback sees at least two, so the result is the "declared N times"
                // reason.
                val declaration = local.singleOrNull() ?: matching.singleOrNull()
                // Arguments are rendered with the caller's visited set and bindings before the
                // declaration is known.
                val arguments = shape.arguments.map { argument ->
                    buildSchema(argument, file, family, visited, depth + 1, bindings)
                }
                if (declaration == null)
                    return unresolvedSchema(
                        if (matching.isEmpty()) "Type ${shape.name} is not declared in the code read"
                        else "Type ${shape.name} is declared ${matching.size} times"
                    )

                // Identifies the declaration applied to these arguments, for cycle detection.
                val key = "${declaration.source.file}:${declaration.source.startLine}:" +
                        "${declaration.name}<${arguments.hashCode()}>"
                // `visited` only grows along the current path, so one type may appear in several
                // sibling fields, but re-entering it with the same argument schemas is reported as
                // recursion.
                if (key in visited)
                    return unresolvedSchema("Recursive type ${shape.name}")

                // A declaration marked unresolved is only reported after the cycle check.
                declaration.unresolved?.let { return unresolvedSchema(it) }

                // Enums become string schemas listing their constants.
                declaration.values?.let { constants ->
                    return mapOf(
                        "type" to "string",
                        "enum" to constants,
                        "x-source" to declaration.source,
                    )
                }

                // `zip` stops at the shorter list, so parameters `[K, V]` with one argument bind
                // only `K`, and `V` is then looked up as a declared type.
                val declarationBindings = declaration.typeParameters.zip(arguments).toMap()
                val effectiveNaming = declaration.naming ?: naming
                // The inheritance walk starts with its own empty name set, separate from the
                // type-cycle keys. The callback renders base arguments one level deeper, with this
                // declaration's key added.
                val (fields, flattenError) = flattenMembers(
                    declaration = declaration,
                    family = family,
                    visited = emptySet(),
                    bindings = declarationBindings
                ) { base, declarationIn, baseBindings ->
                    buildSchema(
                        shape = base,
                        file = declarationIn.source.file,
                        family = family,
                        visited = visited + key,
                        depth = depth + 1,
                        bindings = baseBindings,
                    )
                }
                // An error anywhere in the inheritance chain makes the whole type unresolved.
                if (flattenError != null) return unresolvedSchema(flattenError)
                val properties = linkedMapOf<String, Any>()
                for ((field, fieldDeclaration, fieldBindings) in fields) {
                    // Renamed fields keep their declared name, and so does every field when no
                    // naming applies.
                    val propertyName = when {
                        field.renamed || effectiveNaming == null -> field.name
                        else -> effectiveNaming.apply(field.name)
                    }
                    // Inherited fields are resolved from the file of the declaration they came
                    // from, with that declaration's bindings.
                    val fieldSchema = buildSchema(
                        shape = field.type,
                        file = fieldDeclaration.source.file,
                        family = family,
                        visited = visited + key,
                        depth = depth + 1,
                        bindings = fieldBindings,
                    )
                    // In Kotlin's map plus the right side wins, so a fact overrides a schema key
                    // of the same name.
                    properties[propertyName] =
                        if (field.facts.isEmpty()) fieldSchema else fieldSchema + field.facts
                }

                buildMap<String, Any> {
                    put("type", "object")
                    put("properties", properties)
                    // Names go through the same rule as the property keys, so every required entry
                    // matches a key in `properties`.
                    val required = fields.map { it.first }
                        .filter { it.required }
                        .map { field ->
                            if (field.renamed || effectiveNaming == null) field.name
                            else effectiveNaming.apply(field.name)
                        }
                    // The "required" key is left out when no field is required.
                    if (required.isNotEmpty()) {
                        put("required", required)
                    }
                    put("x-source", declaration.source)
                }
            }
        }
    }

    /**
     * Collects the fields of [declaration] and its bases, each with the declaration
     * it belongs to and the type bindings it is rendered with.
     */
    private fun flattenMembers(
        declaration: TypeDeclaration,
        family: String,
        visited: Set<String>,
        bindings: Map<String, Map<String, Any>>,
        renderShape: (TypeShape, TypeDeclaration, Map<String, Map<String, Any>>) -> Map<String, Any>
    ): Pair<List<Triple<TypeField, TypeDeclaration, Map<String, Map<String, Any>>>>, String?> {
        // A declaration without bases returns its fields with no recursion check.
        if (declaration.bases.isEmpty())
            return declaration.fields.map { field -> Triple(field, declaration, bindings) } to null
        // `visited` holds the declaration names on the current inheritance chain, which is capped
        // at 32 levels.
        if (declaration.name in visited || visited.size >= MAX_DEPTH)
            return emptyList<Triple<TypeField, TypeDeclaration, Map<String, Map<String, Any>>>>() to
                    "Recursive or too deep inheritance of ${declaration.name}"
        val selected = linkedMapOf<String, Triple<TypeField, TypeDeclaration, Map<String, Map<String, Any>>>>()
        // Listed order decides when two bases declare the same field.
        for (baseName in declaration.bases.reversed()) {
            val matching = declarations.filter { it.name == baseName && it.family == family }
            val local = matching.filter { it.source.file == declaration.source.file }
            // The base is looked up relative to the file of the declaration that names it.
            val base = local.singleOrNull() ?: matching.singleOrNull()
                ?: return emptyList<Triple<TypeField, TypeDeclaration, Map<String, Map<String, Any>>>>() to
                        "Base $baseName of ${declaration.name} is " +
                        (if (matching.isEmpty()) "not declared in the code read"
                        else "declared ${matching.size} times")
            base.unresolved?.let {
                return emptyList<Triple<TypeField, TypeDeclaration, Map<String, Map<String, Any>>>>() to
                        it
            }
            // Base type arguments are rendered with this declaration's bindings.
            val arguments = declaration.baseArguments[baseName].orEmpty()
                .map { argument ->
                    renderShape(argument, declaration, bindings)
                }
            // The base's fields are collected with the base's own parameters bound to the rendered
            // arguments.
            val (baseMembers, error) = flattenMembers(
                base,
                family,
                visited + declaration.name,
                base.typeParameters.zip(arguments).toMap(),
                renderShape,
            )
            if (error != null)
                return emptyList<Triple<TypeField, TypeDeclaration, Map<String, Map<String, Any>>>>() to
                        error
            // A field name seen again replaces the earlier entry.
            baseMembers.forEach { selected[it.first.name] = it }
        }
        // The declaration's own fields override any inherited field with the same name.
        declaration.fields.forEach { field ->
            selected[field.name] = Triple(field, declaration, bindings)
        }
        return selected.values.toList() to null
    }

    companion object {
        private const val MAX_DEPTH = 32

        /**
         * Gives an empty list when no handler claims the source path.
         */
        fun loadDeclarations(context: SourceContext): List<TypeDeclaration> =
            TypeHandlerRegistry.findHandler(context.source.path)
                ?.declarationsIn(context)
                ?: emptyList()
    }
}
