package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

/**
 * The TypeScript type system: file extensions, grammar ids, type shapes
 * and the object types declared in a source file.
 */
object TypeScriptLanguage : TypeProvider {
    override val id = "typescript"
    // JS and JSX fall under the TypeScript provider
    override val extensions = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")

    /**
     * Only tsx keeps its own grammar because it allows JSX; ts, mts and cts parse as plain
     * TypeScript.
     */
    override fun resolveId(extension: String) = when (extension) {
        "tsx" -> "tsx"
        "js", "jsx", "mjs", "cjs" -> "javascript"
        else -> "typescript"
    }

    /**
     * Promise is unwrapped so a handler's declared result describes the resolved value; Set is
     * treated like an array.
     */
    override fun shapeOf(name: String): TypeShape = resolveType(
        name,
        scalars = mapOf("string" to STRING_SCHEMA, "number" to NUMBER_SCHEMA, "boolean" to BOOLEAN_SCHEMA),
        resolve = this::shapeOf,
        arrayTypes = setOf("Array", "ReadonlyArray", "Set"),
        wrapperTypes = setOf("Promise"),
    )

    /**
     * Only top-level declarations are read, exported ones through their export statement.
     */
    override fun declarationsIn(source: SourceContext): List<TypeDeclaration> =
        source.tree.root.children
            .map { it.childByField("declaration") ?: it }
            .filter { it.type in declarationTypes }
            .mapNotNull { it.toTypeDeclaration(source) }

    private val declarationTypes = setOf(
        "interface_declaration", "class_declaration", "type_alias_declaration",
    )

    private fun SyntaxNode.toTypeDeclaration(source: SourceContext): TypeDeclaration? {
        val name = childByField("name")?.let(source::textOf) ?: return null
        // Interfaces and classes hold members in "body", a type alias in "value".
        val body = childByField("body") ?: childByField("value")
        val members = body?.namedChildren.orEmpty()

        val fields = members.filter { it.type in propertyTypes }.mapNotNull { member ->
            val fieldName = member.childByField("name")?.let(source::textOf) ?: return@mapNotNull null
            // Only the member's modifiers are read, so "public static" and a decorated "private" count.
            val modifiers = member.childNodes.filter { it.type == "accessibility_modifier" || it.type == "static" }.map(source::textOf)
            // A static or private member is not part of the data a caller sends.
            if (modifiers.any { it in privateOrStatic }) return@mapNotNull null
            // Only the member's own '?' token counts, so "age?: number" is optional while a '?'
            // inside the type or a decorator does not count.
            val optional = member.childNodes.any { it.type == "?" }
            TypeField(
                name = fieldName,
                type = shapeOf(member.childByField("type")?.let(source::textOf).orEmpty()),
                // A class field's initializer supplies a default → not required.
                required = !optional && member.childByField("value") == null,
            )
        }

        val decorated = children.any { it.type == "decorator" }
        val inherits = namedChildren.any { it.type in setOf("extends_type_clause", "class_heritage") }
        return TypeDeclaration(
            name = name,
            family = family,
            source = source.evidenceOf(this),
            fields = fields,
            unresolved = when {
                decorated -> "Decorated TypeScript DTO $name needs serializer/validator review"
                inherits -> "Inherited TypeScript fields on $name are unresolved"
                // A missing body is null, which is not in fieldHolders, so it also gets this note.
                body?.type !in fieldHolders -> "Type alias $name is not a plain object"
                else -> null
            },
        )
    }

    private val fieldHolders = setOf("interface_body", "class_body", "object_type")
    private val propertyTypes = setOf("property_signature", "public_field_definition")
    private val privateOrStatic = setOf("private", "protected", "static")
}
