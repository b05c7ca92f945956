package com.altatix.apidoc.language.python

import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode

/**
 * Facts recovered from one Pydantic field declaration: the serialization alias, whether the
 * field is required, and any schema annotations (default/example/etc.) as literal values.
 *
 * The flag [relationship] is set when the field is declared with `Relationship(...)`.
 */
data class PydanticField(
    val alias: String?,
    val required: Boolean,
    val facts: Map<String, Any?>,
    val relationship: Boolean = false,
) {
    companion object {
        /**
         * Parses a field declaration into its [PydanticField] facts. [node] is the
         * declaration's value — a `field(...)`/`Field(...)` call or a bare assigned literal.
         * Without a [fallback], a `null` [node] is a required field with no facts.
         * When a [fallback] is given it is parsed too: a `null` [node] yields the fallback's
         * facts; otherwise [node]'s result is kept, its alias falls back to the fallback's,
         * and the fallback's facts are merged underneath [node]'s.
         */
        fun parse(
            source: SourceContext,
            node: SyntaxNode?,
            fallback: SyntaxNode? = null,
        ): PydanticField {
            if (fallback != null) {
                val declaration = parse(source, fallback)
                if (node == null) return declaration
                val own = parse(source, node)
                // Required and relationship come from [node] alone. Facts merge key by key with
                // [node] winning: fallback {default: 1, description: "a"} and node {default: 2}
                // give {default: 2, description: "a"}.
                return own.copy(
                    alias = own.alias ?: declaration.alias,
                    facts = declaration.facts + own.facts,
                )
            }
            if (node == null) return PydanticField(null, true, emptyMap())

            val call = source.toCallSite(node)?.takeIf { node.type == "call" }
            // Only the last dotted segment is compared, so `pydantic.Field` matches like `Field`.
            val callee = call?.name?.substringAfterLast('.')
            if (callee == "Relationship") {
                return PydanticField(null, false, emptyMap(), relationship = true)
            }

            if (callee == "field") {
                val defaultNode = source.findKeywordArgument(call!!, "default")
                val value = defaultNode?.evaluateLiteral(source)
                // A default that is present but not literal still makes the field optional; it
                // just records no default fact.
                val hasDefault = defaultNode != null
                return PydanticField(
                    null,
                    !hasDefault && source.findKeywordArgument(call, "default_factory") == null,
                    if (hasDefault && value !== NOT_LITERAL) mapOf("default" to value) else emptyMap(),
                )
            }
            // Any other value is a plain assigned default, so the field is never required here.
            if (callee != "Field") {
                val value = node.evaluateLiteral(source)
                return PydanticField(null, false, if (value === NOT_LITERAL) emptyMap() else mapOf("default" to value))
            }

            // Real Field(...): the first positional argument is the default; a missing or
            // `...` (Ellipsis) default marks the field required unless a default_factory is given.
            val positionalDefault = call!!.arguments.firstOrNull()?.takeUnless { it.type == "keyword_argument" }
            val defaultNode = positionalDefault ?: source.findKeywordArgument(call, "default")
            val hasFactory = source.findKeywordArgument(call, "default_factory") != null
            val required = !hasFactory && (defaultNode == null || defaultNode.type == "ellipsis")

            val facts = buildMap<String, Any?> {
                // Required fields record no default, so an Ellipsis never shows up as a fact.
                if (!required && defaultNode != null) {
                    defaultNode.evaluateLiteral(source)
                        .let { if (it !== NOT_LITERAL) this["default"] = it }
                }
                source.stringLiteralValue(source.findKeywordArgument(call, "description"))
                    ?.let { this["description"] = it }
                // `examples=[1, 2]` gives example 1 and x-examples [1, 2]. A one-element list sets
                // only example, and non-list values are ignored.
                source.findKeywordArgument(call, "examples")?.evaluateLiteral(source)?.let { value ->
                    (value as? List<*>)?.takeIf { it.isNotEmpty() }?.let { examples ->
                        this["example"] = examples.first()
                        if (examples.size > 1) this["x-examples"] = examples
                    }
                }
                // This runs after examples, so an explicit example overrides the first list entry.
                source.findKeywordArgument(call, "example")?.evaluateLiteral(source)
                    ?.takeUnless { it === NOT_LITERAL }
                    ?.let { this["example"] = it }
            }

            return PydanticField(
                source.stringLiteralValue(source.findKeywordArgument(call, "alias")),
                required,
                facts,
            )
        }

        // Reducers only ever yield null, a scalar, a List, or a Map, so `null` is a valid
        // literal value and cannot double as "not statically evaluable". This sentinel is.
        private val NOT_LITERAL = Any()

        // Reduces a node to a static literal value without any resolution: scalars, plus the
        // container literals (list/tuple/dict).
        // Anything not statically evaluable (a name, an arbitrary call) yields [NOT_LITERAL].
        private fun SyntaxNode.evaluateLiteral(source: SourceContext): Any? = when (type) {
            "true" -> true
            "false" -> false
            "none" -> null
            "integer" -> source.textOf(this).replace("_", "").toLongOrNull() ?: NOT_LITERAL
            "float" -> source.textOf(this).replace("_", "").toDoubleOrNull() ?: NOT_LITERAL
            "string" -> source.stringLiteralValue(this) ?: NOT_LITERAL
            "list", "tuple" -> {
                val items = children.filter { it.isNamed && !it.isMissing }.map { it.evaluateLiteral(source) }
                // As with dictionaries, one non-literal element discards the entire list instead
                // of keeping a partial one.
                if (items.any { it === NOT_LITERAL }) NOT_LITERAL else items
            }
            "dictionary" -> {
                val pairs = children.filter { it.type == "pair" }.map { pair ->
                    source.stringLiteralValue(pair.childByFieldName("key")) to
                        pair.childByFieldName("value")?.evaluateLiteral(source)
                }
                // A single non-string key or non-literal value makes the whole dictionary
                // non-literal rather than dropping that pair.
                if (pairs.any { it.first == null || it.second === NOT_LITERAL }) NOT_LITERAL
                else pairs.associate { it.first!! to it.second }
            }
            "unary_operator" -> {
                val operand = childByFieldName("argument")?.evaluateLiteral(source) as? Number
                // A leading minus negates the numeric operand; any other unary operator returns
                // the operand unchanged, and a non-numeric operand makes the whole expression
                // non-literal.
                if (operand != null && source.textOf(this).startsWith("-")) operand.negate() else operand ?: NOT_LITERAL
            }
            "parenthesized_expression" ->
                children.firstOrNull { it.isNamed }?.evaluateLiteral(source) ?: NOT_LITERAL
            else -> NOT_LITERAL
        }

        /**
         * Longs stay Longs; other numbers become Doubles. Negative integer literals parse only
         * their unsigned text, so one too large for a Long never reaches here.
         */
        private fun Number.negate(): Number = if (this is Long) -this else -toDouble()
    }
}
