/*
 * Turns Python type-hint text into TypeShapes and a file's model classes into TypeDeclarations.
 * shapeOf peels Annotated and `Union[X, None]` wrappers. It passes the rest, with the scalar table
 * and itself as the callback for nested text, to resolveType. declarationsIn picks model classes
 * by decorator or base and grows the set to same-file subclasses. toDeclaration then reads each
 * class body: enum members become values, and annotated assignments become fields through
 * PydanticField. Generic bases or parameterized bases become type parameters and base arguments.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.language.python.PydanticField

/**
 * The [TypeProvider] of Python files: scalars and generics of type hints, and the Pydantic,
 * SQLModel and dataclass models (plus enums) a file declares.
 */
object PythonTypeLanguage : TypeProvider {
    override val id = "python"
    override val extensions = setOf("py", "pyi")

    /**
     * SCALAR_TYPES is the left operand of the plus, so a Python entry with the same key replaces
     * the shared one. Each format variant adds a single `format` key to the string schema.
     */
    private val scalars: Map<String, Map<String, Any>> = SCALAR_TYPES + mapOf(
        "str" to STRING_SCHEMA,
        "int" to INTEGER_SCHEMA,
        "float" to NUMBER_SCHEMA,
        "bool" to BOOLEAN_SCHEMA,
        "bytes" to (STRING_SCHEMA + ("format" to "byte")),
        "datetime" to (STRING_SCHEMA + ("format" to "date-time")),
        "date" to (STRING_SCHEMA + ("format" to "date")),
        "time" to (STRING_SCHEMA + ("format" to "time")),
        "timedelta" to STRING_SCHEMA,
        "Decimal" to NUMBER_SCHEMA,
        "EmailStr" to (STRING_SCHEMA + ("format" to "email")),
        "HttpUrl" to (STRING_SCHEMA + ("format" to "uri")),
        "dict" to mapOf("type" to "object"),
        "list" to mapOf("type" to "array", "items" to emptyMap<String, Any>()),
    )

    /** Bases that make a class a model and give it no fields. */
    private val modelRoots = setOf("BaseModel", "SQLModel", "TypedDict", "RootModel")
    private val enumRoots = setOf("Enum", "StrEnum", "IntEnum")

    override fun shapeOf(typeName: String): TypeShape {
        // A quoted forward reference such as "User" names the type it quotes.
        val text = typeName.trim().removeSurrounding("\"").removeSurrounding("'")
        // `Annotated[int, Field(gt=0)]` is shaped as `int`; later arguments are ignored.
        if (text.startsWith("Annotated[") && text.endsWith("]"))
            return shapeOf(splitTypeArguments(text.removePrefix("Annotated[").removeSuffix("]")).firstOrNull().orEmpty())
        if (text.startsWith("Union[") && text.endsWith("]")) {
            val members = splitTypeArguments(text.removePrefix("Union[").removeSuffix("]"))
            // Only a two-member union containing None becomes Nullable: `Union[str, None]` gives
            // Nullable(str). `Union[int, str, None]` falls through to resolveType as written.
            if (members.size == 2 && "None" in members) return TypeShape.Nullable(shapeOf(members.first { it != "None" }))
        }
        // resolveType gets this function back for nested argument text, so arguments inside
        // containers are unwrapped the same way.
        return resolveType(
            text, scalars, ::shapeOf,
            arrayTypes = setOf("list", "List", "set", "Set", "frozenset", "FrozenSet", "Sequence", "Iterable"),
            mapTypes = setOf("dict", "Dict", "Mapping"),
        )
    }

    /**
     * Every class that is a dataclass, an enum, or built on a model root (directly or through a
     * model class of this file). A base that is not a root is kept for SchemaBuilder to resolve.
     */
    override fun declarationsIn(context: SourceContext): List<TypeDeclaration> {
        // descendants walks the whole tree, so nested classes are included, in document order.
        val classes = context.tree.root().descendants().filter { it.type == "class_definition" }.toList()
        val basesOf = classes.associateWith { AstHelper.baseNames(context, it) }
        val nameOf = { node: SyntaxNode -> node.childByFieldName("name")?.let(context::textOf).orEmpty() }
        // A dataclass decorator counts with any qualifier and with or without a call, as in
        // `@dataclasses.dataclass(frozen=True)`. A base counts by its last dotted segment with
        // generic arguments cut, so `pydantic.BaseModel` and `RootModel[int]` both qualify.
        val models = classes.filter { node ->
            node.parent?.takeIf { it.type == "decorated_definition" }?.children.orEmpty()
                .any { it.type == "decorator" && context.textOf(it).removePrefix("@").substringBefore('(').substringAfterLast('.') == "dataclass" } ||
                basesOf.getValue(node).any { it.substringBefore('[').substringAfterLast('.') in modelRoots + enumRoots }
        }.toMutableSet()
        // A class built on a model of the same file is a model too.
        do {
            // Each pass adds classes whose base text, arguments cut, equals a model's name, so in
            // `class C(B)` and `class B(A)` both join whatever their order. addAll returns false
            // once a pass adds nothing, which ends the loop.
            val more = classes.filter { node -> node !in models && basesOf.getValue(node).any { base -> models.any { nameOf(it) == base.substringBefore('[') } } }
        } while (models.addAll(more))
        // Filtering the class list rather than mapping the set keeps the declarations in document
        // order.
        return classes.filter { it in models }.map { node -> toDeclaration(context, node, nameOf(node), basesOf.getValue(node)) }
    }

    private fun toDeclaration(context: SourceContext, node: SyntaxNode, name: String, bases: List<String>): TypeDeclaration {
        // Only assignments to a plain identifier are read, so tuple and attribute targets are
        // skipped.
        val statements = AstHelper.bodyStatements(node)
            .filter { it.type == "assignment" && it.childByFieldName("left")?.type == "identifier" }
        val evidence = context.evidenceOf(node)
        if (bases.any { it.substringAfterLast('.') in enumRoots }) {
            // A member takes its string literal value when stringLiteralValue gives one; otherwise
            // it takes the member's name. `RED = "red"` gives red.
            val values = statements.map { s -> s.childByFieldName("right")?.let { context.stringLiteralValue(it) } ?: context.textOf(s.childByFieldName("left")!!) }
            return TypeDeclaration(name, family, evidence, emptyList(), values = values)
        }
        val fields = statements.mapNotNull { statement ->
            val fieldName = context.textOf(statement.childByFieldName("left")!!)
            // An assignment without an annotation, such as `x = 1`, is not a field.
            val type = statement.childByFieldName("type") ?: return@mapNotNull null
            val typeText = context.textOf(type)
            // Class variables and private attributes are not model fields.
            if (fieldName.startsWith("_") || typeText.startsWith("ClassVar")) return@mapNotNull null
            // Field(...) inside Annotated[...] gives the facts the assigned value does not.
            val fallback = if (typeText.startsWith("Annotated[")) type.descendants()
                .firstOrNull { it.type == "call" && context.toCallSite(it)?.name?.substringAfterLast('.') == "Field" } else null
            // The assigned value is null for a bare `name: T`, so any facts then come only from
            // the fallback call.
            val facts = PydanticField.parse(context, statement.childByFieldName("right"), fallback)
            // A relationship is an ORM link, not a serialized field.
            if (facts.relationship) return@mapNotNull null
            // An alias becomes the field's name, and the fourth argument records that one was
            // used. Facts with null values are dropped, so the map holds only known facts.
            TypeField(
                facts.alias ?: fieldName, shapeOf(typeText), facts.required, facts.alias != null,
                facts.facts.filterValues { it != null }.mapValues { it.value!! },
            )
        }
        // Generic[T] gives the type parameters; Page[int] gives a base with its arguments.
        val generic = bases.firstOrNull { it.startsWith("Generic[") }
        // `Generic[T, U]` gives [T, U]. Without it, the `class Page[T]` syntax supplies the
        // parameters from the text of each named child of type_parameters.
        val typeParameters = generic?.let { splitTypeArguments(it.removePrefix("Generic[").removeSuffix("]")) }
            ?: node.childByFieldName("type_parameters")?.children.orEmpty().map(context::textOf)
        // `class P(Page[int], BaseModel)` keeps Page, giving bases [Page] and base arguments
        // {Page: [shapeOf("int")]}. Model roots, Generic and object never appear as bases.
        val declared = bases.filter { it.substringBefore('[').substringAfterLast('.') !in modelRoots + setOf("Generic", "object") }
        return TypeDeclaration(
            name, family, evidence, fields,
            typeParameters = typeParameters,
            bases = declared.map { it.substringBefore('[').substringAfterLast('.') },
            baseArguments = declared.filter { '[' in it }.associate { base ->
                base.substringBefore('[').substringAfterLast('.') to
                    splitTypeArguments(base.substringAfter('[').removeSuffix("]")).map(::shapeOf)
            },
        )
    }
}
