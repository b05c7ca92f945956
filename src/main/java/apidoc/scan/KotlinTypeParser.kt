/*
 * Turns Kotlin type names into schema shapes and turns top-level class declarations in a parsed
 * syntax tree into TypeDeclaration records. shapeOf hands TypeSchemas.resolveType a table of
 * Kotlin primitives and passes itself as the resolver, so generic arguments go back through the
 * same table. declarationsIn sends each class node to toTypeDeclaration, which splits enums from
 * other classes by whether an enum body is present. Annotations are compared as source text by
 * their simple name. Declarations the extractor cannot fully model are still returned, with an
 * unresolved message.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.schema.PropertyNaming

/**
 * Resolves Kotlin types into JSON-Schema-like shapes and discovers `data class` / `enum class`
 * declarations.
 */
object KotlinTypeParser : TypeProvider {
    override val id = "kotlin"
    override val family = "jvm"
    override val extensions = setOf("kt", "kts")

    /**
     * TypeSchemas.scalarTypes is added after the Kotlin entries, so on a shared key its schema
     * replaces the one listed here. Int, Long, Double and Float add a format to the base schema,
     * and Unit maps to an empty shape.
     */
    override fun shapeOf(name: String): TypeShape = TypeSchemas.resolveType(
        name = name,
        primitives = mapOf(
            "String" to TypeSchemas.stringSchema,
            "Char" to TypeSchemas.stringSchema,
            "Int" to TypeSchemas.integerSchema + ("format" to "int32"),
            "Long" to TypeSchemas.integerSchema + ("format" to "int64"),
            "Short" to TypeSchemas.integerSchema,
            "Byte" to TypeSchemas.integerSchema,
            "Double" to TypeSchemas.numberSchema + ("format" to "double"),
            "Float" to TypeSchemas.numberSchema + ("format" to "float"),
            "Boolean" to TypeSchemas.booleanSchema,
            "Unit" to emptyMap(),
        ) + TypeSchemas.scalarTypes,
        resolve = ::shapeOf,
        listTypes = TypeSchemas.listTypes,
        wrapperTypes = TypeSchemas.responseWrapperTypes,
        mapTypes = TypeSchemas.mapTypes,
    )

    /**
     * Only direct children of the tree root are scanned, so classes nested inside other classes
     * are not visited. Nodes with no type_identifier are dropped.
     */
    override fun declarationsIn(source: SourceContext): List<TypeDeclaration> =
        source.tree.root.childSequence().filter(::isClassDeclaration)
            .mapNotNull { toTypeDeclaration(source, it) }
            .toList()

    /** Simple name of an annotation's text, without '@', use-site target, arguments and package. */
    private fun simpleAnnotationName(text: String): String = text
        .removePrefix("@")
        .substringBefore('(')
        .substringAfter(':')
        .substringAfterLast('.')
        .trim()

    private val jsonPropertyAnnotations = setOf("JsonProperty", "SerialName", "JsonAlias")
    private val jacksonAnnotations = setOf(
        "JsonSerialize", "JsonDeserialize", "JsonUnwrapped", "JsonTypeInfo", "JsonSubTypes",
        "JsonAnyGetter", "JsonAnySetter", "JsonValue",
    )
    private val annotationValuePattern = Regex("""\(\s*(?:value\s*=\s*)?"([^"]+)"""")
    private val ignoredFieldAnnotations = setOf("JsonIgnore", "Transient")
    private val validationAnnotations = setOf("NotNull", "NotBlank", "NotEmpty")

    // Node type predicates
    private fun isClassDeclaration(n: SyntaxNode) = n.type == "class_declaration"
    private fun isAnnotation(node: SyntaxNode) = node.type == "annotation"

    private fun toTypeDeclaration(source: SourceContext, node: SyntaxNode): TypeDeclaration? {
        val name = node.child("type_identifier")?.let(source::textOf) ?: return null
        val modifiers = node.child("modifiers")?.let(source::textOf) ?: ""
        val modifierAnnotations = node.child("modifiers")?.childSequence()
            ?.filter(::isAnnotation)?.map(source::textOf)?.toList().orEmpty()
        val namingAnnotation = modifierAnnotations.firstOrNull { simpleAnnotationName(it) == "JsonNaming" }
        // The argument is captured as word characters, dots, $ and colons. For example,
        // @JsonNaming(SnakeCaseStrategy::class) passes "SnakeCaseStrategy::class" to
        // PropertyNaming.fromName. Without a JsonNaming annotation, naming stays null.
        val naming = namingAnnotation?.let { Regex("""\(\s*(?:value\s*=\s*)?([\w.$:]+)""").find(it)?.groupValues?.get(1) }
            ?.let { PropertyNaming.fromName(it) }

        // Only declarations with an enum_class_body take this path, and they return before any
        // field extraction.
        val enumBody = node.child("enum_class_body")
        if (enumBody != null) {
            val entries = enumBody.childNodes()
                .filter { it.type == "enum_entry" }
                .mapNotNull { entry ->
                    val custom = entry.child("modifiers")?.childSequence().orEmpty().filter(::isAnnotation)
                        .map(source::textOf)
                        .firstNotNullOfOrNull { annotation ->
                            if (simpleAnnotationName(annotation) in jsonPropertyAnnotations) {
                                annotationValuePattern.find(annotation)?.groupValues?.get(1)
                            } else {
                                null
                            }
                        }
                    // A name taken from JsonProperty, SerialName or JsonAlias wins over the
                    // entry's identifier. Entries with neither are left out of values.
                    custom ?: entry.child("simple_identifier")?.let(source::textOf)
                }
            // The regex scans the whole enum body text, so @JsonValue or @JsonCreator on any
            // member inside it counts. The \b rejects longer names such as JsonValueX.
            val hasCustom = Regex("""@(JsonValue|JsonCreator)\b""").containsMatchIn(source.textOf(enumBody)) ||
                modifierAnnotations.any { simpleAnnotationName(it) in jacksonAnnotations }
            return TypeDeclaration(
                name = name, family = family, source = source.evidenceOf(node),
                fields = emptyList(),
                values = entries,
                unresolved = if (hasCustom) "Custom serialization on enum $name needs review" else null,
            )
        }

        // The modifiers text includes annotation text, and the pattern needs a whole-word,
        // lowercase "data".
        val isData = Regex("""\bdata\b""").containsMatchIn(modifiers)
        val hasCustomAnnotation = node.child("modifiers")?.childSequence().orEmpty().filter(::isAnnotation)
            .map(source::textOf)
            .any { annotation ->
                val simple = simpleAnnotationName(annotation)
                // Serializable counts only when its text contains "with", as in @Serializable(with
                // = X::class). A plain @Serializable does not count.
                simple in jacksonAnnotations || (simple == "Serializable" && "with" in annotation)
            }
        val typeParameters = node.child("type_parameters")?.childNodes().orEmpty()
            .filter { it.type == "type_parameter" }
            .mapNotNull { it.child("type_identifier")?.let(source::textOf) }

        val fields = node.child("primary_constructor")?.childNodes().orEmpty()
            .filter { it.type == "class_parameter" }
            .mapNotNull { param ->
                if (param.child("binding_pattern_kind") == null) return@mapNotNull null
                val fieldName = param.child("simple_identifier")?.let(source::textOf) ?: return@mapNotNull null
                // If none of these type nodes is present, an empty string is passed to shapeOf.
                val typeText = param.child("user_type", "nullable_type", "function_type")?.let(source::textOf).orEmpty()
                val annotations = param.child("modifiers")?.childSequence().orEmpty().filter(::isAnnotation).map(source::textOf).toList()
                // JsonIgnore or Transient removes the field entirely rather than marking it
                // optional.
                if (annotations.any { simpleAnnotationName(it) in ignoredFieldAnnotations }) return@mapNotNull null
                val alias = annotations.firstNotNullOfOrNull { annotation ->
                    if (simpleAnnotationName(annotation) in jsonPropertyAnnotations) annotationValuePattern.find(annotation)?.groupValues?.get(1) else null
                }
                val validated = annotations.any { simpleAnnotationName(it) in validationAnnotations }
                // Required when validated or when the parameter has no '=' default; val a: Int = 0 is
                // optional, while val b: String? is required.
                TypeField(alias ?: fieldName, shapeOf(typeText), required = validated || param.childNodes.none { it.type == "=" }, renamed = alias != null)
            }
        return TypeDeclaration(
            name, family, source.evidenceOf(node), fields,
            unresolved = when {
                !isData -> "Only Kotlin data classes and enums are extracted: $name"
                hasCustomAnnotation -> "Custom serialization/validation on $name needs review"
                else -> null
            },
            typeParameters = typeParameters,
            naming = naming,
        )
    }
}
