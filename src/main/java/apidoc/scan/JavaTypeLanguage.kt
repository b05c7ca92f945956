/*
 * Maps Java records and classes from a parsed syntax tree to language-neutral type declarations,
 * and Java type names to type shapes. declarationsIn finds every record and class declaration,
 * nested ones included. toJavaDeclaration reads record components or non-static class fields,
 * resolving each type through shapeOf, which delegates to TypeSchemas.resolveType with Java's
 * primitive and boxed names.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

object JavaTypeLanguage : TypeProvider {
    private const val languageId = "java"
    override val id = languageId
    override val family = "jvm"
    override val extensions = setOf(languageId)

    /**
     * Entries from TypeSchemas.scalarTypes are added after the local names, so on a duplicate key
     * the shared entry wins; void and Void resolve to an empty schema.
     */
    override fun shapeOf(typeName: String): TypeShape =
        TypeSchemas.resolveType(
            typeName,
            mapOf(
                "String" to TypeSchemas.stringSchema,
                "java.lang.String" to TypeSchemas.stringSchema,
                "char" to TypeSchemas.stringSchema,
                "int" to TypeSchemas.integerSchema,
                "Integer" to TypeSchemas.integerSchema,
                "long" to TypeSchemas.integerSchema,
                "Long" to TypeSchemas.integerSchema,
                "short" to TypeSchemas.integerSchema,
                "byte" to TypeSchemas.integerSchema,
                "double" to TypeSchemas.numberSchema,
                "Double" to TypeSchemas.numberSchema,
                "float" to TypeSchemas.numberSchema,
                "Float" to TypeSchemas.numberSchema,
                "boolean" to TypeSchemas.booleanSchema,
                "Boolean" to TypeSchemas.booleanSchema,
                "void" to emptyMap(),
                "Void" to emptyMap(),
            ) + TypeSchemas.scalarTypes,
            ::shapeOf,
            TypeSchemas.listTypes,
            TypeSchemas.responseWrapperTypes,
            TypeSchemas.mapTypes,
        )

    override fun declarationsIn(sourceContext: SourceContext): List<TypeDeclaration> =
        sourceContext.tree.rootNode().descendants()
            .filter { node ->
                node.type() in
                    setOf(
                        "record_declaration",
                        "class_declaration",
                    )
            }
            .mapNotNull { declaration -> toJavaDeclaration(sourceContext, declaration) }
            .toList()

    private fun toJavaDeclaration(
        sourceContext: SourceContext,
        node: SyntaxNode,
    ): TypeDeclaration? {
        val name = node.childByFieldName("name")?.let(sourceContext::textOf) ?: return null
        val isRecord = node.type() == "record_declaration"
        val members = if (isRecord) {
            // Any parameters child without a name field, such as punctuation, yields no field
            // through listOfNotNull below.
            node.childByFieldName("parameters")?.children().orEmpty()
        } else {
            node.childByFieldName("body")?.children().orEmpty().filter { child -> child.type() == "field_declaration" }
        }
        val fields = members.flatMap { member ->
            val isStatic = member.firstChildOfType("modifiers")
                ?.let(sourceContext::textOf)
                ?.contains("static") == true
            // Static class fields are skipped, and the check is only a text search of the
            // modifiers node.
            if (!isRecord && isStatic) return@flatMap emptyList<TypeField>()
            val typeName = member.childByFieldName("type")?.let(sourceContext::textOf).orEmpty()
            val declared = if (isRecord) {
                listOfNotNull(member.childByFieldName("name"))
            } else {
                // A declaration like "int a, b;" has two declarators, giving fields a and b that
                // share the type int.
                member.children()
                    .filter { it.type() == "variable_declarator" }
                    .mapNotNull { declarator -> declarator.childByFieldName("name") }
            }
            // Every Java field is marked optional, since nothing here reads nullability or
            // validation.
            declared.map { nameNode -> TypeField(sourceContext.textOf(nameNode), shapeOf(typeName), required = false) }
        }
        // Searches the whole subtree, so an annotation on a method, a field or a nested type also
        // marks the declaration as annotated.
        val annotated = node.descendants().any { annotation ->
            annotation.type() in setOf("annotation", "marker_annotation")
        }
        return TypeDeclaration(
            name = name,
            family = family,
            source = sourceContext.evidenceOf(node),
            fields = fields,
            unresolved = when {
                // Annotation takes precedence: an annotated record or class gets this note, an
                // unannotated class gets the bean note, and only an unannotated record is left
                // resolved.
                annotated -> "Annotated Java DTO $name needs serializer/validation review"
                !isRecord -> "Java bean/getter serialization for $name is unresolved; use a record or an existing spec"
                else -> null
            },
        )
    }
}
