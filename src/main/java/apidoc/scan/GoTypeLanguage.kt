/*
 * Maps Go struct declarations from a parsed syntax tree to language-neutral type declarations, and
 * Go type expressions to type shapes. declarationsIn walks every node and keeps named struct type
 * specs. toGoDeclaration turns each exported field into a TypeField, calling shapeOf on the
 * field's type text. shapeOf peels pointer, slice and string-keyed map prefixes recursively, then
 * hands the rest to TypeSchemas.resolveType, passing itself back so nested types resolve the same
 * way.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

object GoTypeLanguage : TypeProvider {
    private const val LANGUAGE_ID = "go"
    override val id = LANGUAGE_ID
    override val extensions = setOf(LANGUAGE_ID)

    override fun shapeOf(expression: String): TypeShape {
        val typeText = expression.trim()
        // Each prefix step below removes at least one character, so this cap also bounds their
        // recursion depth; text over 512 characters is reported as Unknown rather than resolved.
        if (typeText.length > 512) return TypeShape.Unknown("Type expression exceeds the resolution limit")
        // A pointer becomes Nullable of its target, so "*[]string" resolves to
        // Nullable(Array(string)).
        if (typeText.startsWith('*')) return TypeShape.Nullable(shapeOf(typeText.drop(1)))
        if (typeText.startsWith("[]")) return TypeShape.Array(shapeOf(typeText.drop(2)))
        // Only maps keyed by string become dictionaries; any other map text falls through to
        // resolveType.
        if (typeText.startsWith("map[string]"))
            return TypeShape.Dictionary(shapeOf(typeText.removePrefix("map[string]")))
        return TypeSchemas.resolveType(
            typeText,
            mapOf(
                "string" to TypeSchemas.stringSchema,
                "bool" to TypeSchemas.booleanSchema,
                "int" to TypeSchemas.integerSchema,
                "int32" to TypeSchemas.integerSchema,
                "int64" to TypeSchemas.integerSchema,
                "uint" to TypeSchemas.integerSchema,
                "uint32" to TypeSchemas.integerSchema,
                "uint64" to TypeSchemas.integerSchema,
                "float32" to TypeSchemas.numberSchema,
                "float64" to TypeSchemas.numberSchema,
            ),
            ::shapeOf,
        )
    }

    override fun declarationsIn(sourceContext: SourceContext): List<TypeDeclaration> =
        sourceContext.tree.rootNode().descendants()
            .filter(::isStructSpec)
            .mapNotNull { declaration -> toGoDeclaration(sourceContext, declaration) }
            .toList()

    private fun isStructSpec(node: SyntaxNode): Boolean =
        node.type() == "type_spec" && node.childByFieldName("type")?.type() == "struct_type"

    private fun toGoDeclaration(
        sourceContext: SourceContext,
        node: SyntaxNode,
    ): TypeDeclaration? {
        val name = node.childByFieldName("name")?.let(sourceContext::textOf) ?: return null
        val struct = node.childByFieldName("type")
        val fieldList = struct?.firstChildOfType("field_declaration_list")?.children().orEmpty()
        // A field declaration without a name is an embedded type.
        val embedded = fieldList.any { it.type() == "field_declaration" && it.childrenByFieldName("name").isEmpty() }
        val fields = fieldList.filter { it.type() == "field_declaration" }.flatMap { fieldDeclaration ->
            val tag = fieldDeclaration.childByFieldName("tag")?.let(sourceContext::textOf).orEmpty()
            // Captures the quoted json tag value, e.g. json:"user_id,omitempty" gives
            // "user_id,omitempty"; it is null when the tag has no json key.
            val jsonTag = Regex("json:\"([^\"]*)\"").find(tag)?.groupValues?.get(1)
            // Only an exact "-" drops the whole declaration; "-," is kept and, through tagName
            // below, names the field "-".
            if (jsonTag == "-") return@flatMap emptyList<TypeField>()
            val typeText = fieldDeclaration.childByFieldName("type")?.let(sourceContext::textOf).orEmpty()
            val options = jsonTag?.split(',')?.drop(1).orEmpty()
            // The string option makes the field serialize as a quoted string, so its shape is
            // string whatever the Go type.
            val quoted = options.contains("string")
            val omitEmpty = options.any { it == "omitempty" || it == "omitzero" }
            // A name from the tag is exact, so no naming strategy renames it.
            val tagName = jsonTag?.substringBefore(',')?.takeIf(String::isNotBlank)
            // Each name in a declaration like "A, b int" yields its own field, but only names
            // starting with an uppercase letter (here A) are kept, and all of them share one tag
            // and type.
            fieldDeclaration.childrenByFieldName("name")
                .filter { nameNode -> sourceContext.textOf(nameNode).firstOrNull()?.isUpperCase() == true }
                .map { nameNode ->
                    TypeField(
                        name = tagName ?: sourceContext.textOf(nameNode),
                        type = if (quoted) TypeShape.Scalar(TypeSchemas.stringSchema) else shapeOf(typeText),
                        required = !omitEmpty,
                        renamed = tagName != null,
                    )
                }
        }
        // Fields of embedded types never reach the fields list, so unresolved flags the
        // declaration whenever any embedded field exists.
        return TypeDeclaration(
            name = name,
            family = family,
            source = sourceContext.evidenceOf(node),
            fields = fields,
            unresolved = "Embedded Go fields on $name require field-promotion resolution".takeIf { embedded },
        )
    }
}
