/*
 * Holds the shared schema maps and generic-type name sets, and resolves a type expression string
 * into a TypeShape. resolveType checks the expression in a fixed order: nullable forms, then a
 * trailing [] array, then scalar lookup, then generics, and finally a plain or dotted name. It
 * never recurses into itself directly; each inner part goes back through the caller's resolve
 * callback, so each caller's own parser handles nested types. splitTypeArguments breaks a
 * generic's argument list apart for that step. The TypeSchemas object exposes the same values
 * through getters and delegates to the top-level resolveType.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeShape

/** Shared schema helpers for the type providers. */
val STRING_SCHEMA: Map<String, Any> = mapOf("type" to "string")
val INTEGER_SCHEMA: Map<String, Any> = mapOf("type" to "integer")
val NUMBER_SCHEMA: Map<String, Any> = mapOf("type" to "number")
val BOOLEAN_SCHEMA: Map<String, Any> = mapOf("type" to "boolean")

/**
 * Keys are simple type names, and + builds a new map each time, so STRING_SCHEMA itself never
 * gains a format; an empty map is a schema with no constraint.
 */
val SCALAR_TYPES: Map<String, Map<String, Any>> = mapOf(
    "UUID" to (STRING_SCHEMA + ("format" to "uuid")),
    "Instant" to (STRING_SCHEMA + ("format" to "date-time")),
    "OffsetDateTime" to (STRING_SCHEMA + ("format" to "date-time")),
    "ZonedDateTime" to (STRING_SCHEMA + ("format" to "date-time")),
    "LocalDateTime" to (STRING_SCHEMA + ("format" to "date-time")),
    "Date" to (STRING_SCHEMA + ("format" to "date-time")),
    "LocalDate" to (STRING_SCHEMA + ("format" to "date")),
    "LocalTime" to (STRING_SCHEMA + ("format" to "partial-time")),
    "Duration" to STRING_SCHEMA,
    "ZoneId" to STRING_SCHEMA,
    "URI" to (STRING_SCHEMA + ("format" to "uri")),
    "URL" to (STRING_SCHEMA + ("format" to "url")),
    "BigDecimal" to NUMBER_SCHEMA,
    "BigInteger" to INTEGER_SCHEMA,
    "ByteArray" to (STRING_SCHEMA + ("format" to "byte")),
    "Any" to emptyMap(),
    "Object" to emptyMap(),
    "JsonNode" to emptyMap(),
    "ObjectNode" to mapOf("type" to "object"),
    "JsonObject" to mapOf("type" to "object"),
    "JsonElement" to emptyMap(),
)

/** Generic type names whose single type argument becomes the item of an array. */
val LIST_TYPES: Set<String> = setOf(
    "List", "Set", "Array", "Sequence", "Collection", "Iterable",
    "MutableList", "MutableSet", "ArrayList", "HashSet", "LinkedHashSet", "SortedSet",
    "Flux", "Flow",
)

/** Generic type names that transparently wrap their single type argument. */
val RESPONSE_WRAPPER_TYPES: Set<String> = setOf(
    "ResponseEntity", "HttpResponse", "MutableHttpResponse",
    "Mono", "CompletableFuture", "CompletionStage", "Deferred", "Publisher", "Single", "Maybe",
)

/** Generic type names treated as maps. */
val MAP_TYPES: Set<String> = setOf(
    "Map", "MutableMap", "HashMap", "LinkedHashMap", "SortedMap", "TreeMap", "ConcurrentHashMap",
)

/** Char-balanced split of generic type arguments, trimming variance keywords. */
fun splitTypeArguments(arguments: String): List<String> {
    // Depth counts open brackets, so a comma only splits at the top level: "String, Map<String,
    // Int>" gives "String" and "Map<String, Int>".
    val parts = mutableListOf<String>()
    var depth = 0
    var start = 0
    for (i in arguments.indices) {
        when (arguments[i]) {
            '<', '[', '(' -> depth++
            '>', ']', ')' -> depth--
            ',' -> if (depth == 0) {
                parts.add(arguments.substring(start, i))
                start = i + 1
            }
        }
    }
    // Adds the part after the last comma; an empty input yields one empty part, which the filter
    // drops, giving an empty list.
    parts.add(arguments.substring(start))
    return parts
        .map { it.trim().removePrefix("out ").removePrefix("in ").trim() }
        .filter { it.isNotEmpty() }
}

/**
 * Generic recursive type-expression resolver. Resolves a type expression (optional-ness, arrays, generics, scalars,
 * and named references) into a [TypeShape], leaving unknown references for [TypeShape.Named]. Callers pass [scalars]
 * (name to schema, which may carry `format`), the [resolve] recursion into their own type parser, and the generic-type
 * sets they accept.
 */
fun resolveType(
    expression: String,
    scalars: Map<String, Map<String, Any>>,
    resolve: (String) -> TypeShape,
    arrayTypes: Set<String> = setOf("List", "Set", "Array", "list", "set", "Sequence"),
    wrapperTypes: Set<String> = emptySet(),
    mapTypes: Set<String> = emptySet(),
): TypeShape {
    // Strips a leading colon, so ": Int" resolves the same as "Int".
    val value = expression.trim().removePrefix(":").trim()
    // Rejects over-long input before any recursion starts.
    if (value.length > 512) return TypeShape.Unknown(reason = "Type expression exceeds the resolution limit")
    if (value.isEmpty()) return TypeShape.Unknown(reason = "Type is not declared")

    // "String?" becomes Nullable(resolve("String")); because this check runs before the array
    // check, "String[]?" becomes Nullable(Array).
    if (value.endsWith('?')) return TypeShape.Nullable(resolve(value.dropLast(1)))
    // Only the exact spaced form " | " is recognised, with the empty marker on either side, as in
    // "int | None" or "null | string".
    for (optional in listOf("None", "null", "undefined")) {
        if (value.endsWith(" | $optional")) return TypeShape.Nullable(resolve(value.removeSuffix(" | $optional")))
        if (value.startsWith("$optional | ")) return TypeShape.Nullable(resolve(value.removePrefix("$optional | ")))
    }
    if (value.startsWith("Optional[")) return TypeShape.Nullable(resolve(value.removePrefix("Optional[").removeSuffix("]")))

    // "User[]" becomes Array(resolve("User")).
    if (value.endsWith("[]")) return TypeShape.Array(resolve(value.dropLast(2)))

    scalars[value]?.let { return TypeShape.Scalar(it) }
    // A qualified name such as "java.util.UUID" falls back to its last segment, but not when
    // brackets show it is generic.
    scalars[value.substringAfterLast('.')]
        ?.takeIf { !value.contains('<') && !value.contains('[') }?.let { return TypeShape.Scalar(it) }

    // Opening and closing brackets may differ in kind, so both "List<X>" and "list[X]" match.
    val generic = Regex("^([\\w.]+)[<\\[](.+)[>\\]]$").matchEntire(value)
    if (generic != null) {
        val name = generic.groupValues[1].substringAfterLast('.')
        val arguments = splitTypeArguments(generic.groupValues[2])
        // The last argument is the item, so for a map it is the value type.
        val item = arguments.lastOrNull() ?: return TypeShape.Unknown(reason = "Generic type $value needs resolution")
        return when {
            name in arrayTypes && arguments.size == 1 -> TypeShape.Array(resolve(item))
            name in wrapperTypes && arguments.size == 1 -> resolve(item)
            name == "Optional" && arguments.size == 1 -> TypeShape.Nullable(resolve(item))
            // Map<String, Int> becomes Dictionary(resolve("Int")), and the key type is dropped.
            name in mapTypes && arguments.size == 2 -> TypeShape.Dictionary(resolve(item))
            // An unlisted capitalised generic such as Page<User> stays a Named reference with
            // every argument resolved.
            name.matches(Regex("[A-Z]\\w*")) -> TypeShape.Named(name, arguments.map { resolve(it) })
            else -> TypeShape.Unknown(reason = "Generic type $value needs resolution")
        }
    }

    // "com.x.User" becomes Named("User"), keeping only the last segment.
    if (value.matches(Regex("[A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*"))) {
        return TypeShape.Named(name = value.substringAfterLast('.'))
    }
    return TypeShape.Unknown(reason = "Type expression $value needs resolution")
}

/** Object form of the shared schema helpers. */
object TypeSchemas {
    val stringSchema: Map<String, Any> get() = STRING_SCHEMA
    val integerSchema: Map<String, Any> get() = INTEGER_SCHEMA
    val numberSchema: Map<String, Any> get() = NUMBER_SCHEMA
    val booleanSchema: Map<String, Any> get() = BOOLEAN_SCHEMA
    val scalarTypes: Map<String, Map<String, Any>> get() = SCALAR_TYPES
    val listTypes: Set<String> get() = LIST_TYPES
    val responseWrapperTypes: Set<String> get() = RESPONSE_WRAPPER_TYPES
    val mapTypes: Set<String> get() = MAP_TYPES

    /**
     * listTypes is passed on as arrayTypes, with the same defaults as the top-level function.
     */
    fun resolveType(
        name: String,
        primitives: Map<String, Map<String, Any>>,
        resolve: (String) -> TypeShape,
        listTypes: Set<String> = setOf("List", "Set", "Array", "list", "set", "Sequence"),
        wrapperTypes: Set<String> = emptySet(),
        mapTypes: Set<String> = emptySet(),
    ): TypeShape = apidoc.scan.resolveType(name, primitives, resolve, listTypes, wrapperTypes, mapTypes)
}
