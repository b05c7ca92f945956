/*
 * Builds two OpenAPI object schemas, one for request bodies and one for responses, from a DRF
 * serializer class in a parsed Python syntax tree. buildSchema asks collectFields for an ordered
 * field list; collectFields walks base classes recursively, merges their fields, parses each
 * field-call assignment in the class body, and for model serializers with a Meta class lets
 * resolveSerializerFields choose and type the final names from the model and the Meta options.
 * Each field becomes a DrfField holding a schema plus read-only, write-only and required flags,
 * which buildObjectSchema uses to split input from output. One mutable warnings list is passed
 * down every call, nested serializers included.
 */
package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.DrfField

/**
 * Build OpenAPI schemas for DRF serializers. The serializer's Meta.model
 * may live in another file of the same folder.
 */
object DrfSchemaBuilder {
    /**
     * Result of buildSchema: the request-side schema, the response-side schema, and the warnings
     * about parts that could not be described.
     */
    class SchemaResult(
        val inputSchema: Map<String, Any>,
        val outputSchema: Map<String, Any>,
        val warnings: List<String>,
    )

    /**
     * Returns null when the class is not recognised as a serializer, directly or through its
     * bases.
     */
    fun buildSchema(pages: PageIndex, src: SourceContext, classNode: SyntaxNode): SchemaResult? {
        val warnings = mutableListOf<String>()
        val fields = collectFields(pages, src, classNode, warnings, 0) ?: return null
        /**
         * Read-only fields are left out of the input schema and write-only fields out of the
         * output schema, so a field with neither flag appears in both.
         */
        val inputFields = fields.filter { !it.second.readOnly }
        val inputSchema = buildObjectSchema(src, classNode, inputFields, true)
        val outputFields = fields.filter { !it.second.writeOnly }
        val outputSchema = buildObjectSchema(src, classNode, outputFields, false)
        /**
         * distinct keeps the first occurrence of each message, so a warning raised by several
         * nested serializers is reported once.
         */
        return SchemaResult(inputSchema, outputSchema, warnings.distinct())
    }

    private fun collectFields(
        pages: PageIndex,
        src: SourceContext,
        classNode: SyntaxNode,
        warnings: MutableList<String>,
        depth: Int,
    ): List<Pair<String, DrfField>>? {
        // Limits how deep base classes are followed
        if (depth > 4) return null
        // Checks how this file refers to the framework, so that base names and field callees can
        // be matched against rest_framework names.
        val matcher = AppDetector.detect(src)
        val baseIdents = AstHelper.baseNames(src, classNode)
        val bases = baseIdents.mapNotNull { AstHelper.resolveClass(pages, src, it) }
            .filter { it.second.type == "class_definition" }
        val isModelSerializer = inheritsModelSerializer(pages, src, classNode, depth)
        // True when a direct base is a framework Serializer, ModelSerializer or
        // HyperlinkedModelSerializer; a user base class is handled through parentFieldSets
        // instead.
        val isSerializer = baseIdents.any { matcher.matches(it, FRAMEWORK_MODULES, SERIALIZER_NAMES) }
        val parentFieldSets = bases.mapNotNull { (baseSrc, baseNode) ->
            collectFields(pages, baseSrc, baseNode, warnings, depth + 1)
        }
        // A class counts as a serializer if it derives from a framework serializer or any resolved
        // base yielded fields; otherwise null ends the walk.
        if (!isModelSerializer && !isSerializer && parentFieldSets.isEmpty()) return null

        val fields = LinkedHashMap<String, DrfField>()
        // Bases are merged in declaration order, so a later base overwrites an earlier one's field
        // of the same name, and the class's own declarations below overwrite both.
        for (set in parentFieldSets) {
            for ((name, field) in set) fields[name] = field
        }

        // Used only to find Meta; field assignments are read through AstHelper.bodyStatements.
        val body = classNode.child("body")?.children ?: emptyList()
        for (child in AstHelper.bodyStatements(classNode)) {
            // Only plain name = call(...) assignments are taken as fields; other statements are
            // skipped.
            if (child.type != "assignment") continue
            val left = child.child("left") ?: continue
            if (left.type != "identifier") continue
            val name = src.textOf(left)
            val value = child.child("right") ?: continue
            if (value.type != "call") continue
            val field = parseFieldCall(pages, src, matcher, value, warnings, depth)
            if (field != null) fields[name] = field
        }

        // Meta is declared on this class or inherited from a base serializer
        val ownMeta = body.firstOrNull { isMetaClass(src, it) }
        val meta = ownMeta ?: bases.firstNotNullOfOrNull { (baseSrc, baseNode) ->
            findMetaClass(baseSrc, baseNode)
        }
        if (isModelSerializer && meta != null) {
            // Meta taken from a base must be read in that base's source, because names in
            // Meta.model resolve relative to the file that declares them.
            val metaSrc = if (body.contains(meta)) src else {
                bases.first { it.second.child("body")?.children?.contains(meta) == true }.first
            }
            // For a model serializer the Meta options decide which names are kept; a declared
            // field that Meta.fields does not list is dropped here.
            return resolveSerializerFields(pages, metaSrc, meta, fields, warnings)
        }
        return fields.toList()
    }

    private fun isMetaClass(src: SourceContext, node: SyntaxNode): Boolean =
        node.type == "class_definition" && node.child("name")?.let { src.textOf(it) } == "Meta"

    private fun findMetaClass(src: SourceContext, node: SyntaxNode): SyntaxNode? =
        node.child("body")?.children?.firstOrNull { isMetaClass(src, it) }

    /**
     * Looks through base classes up to the same depth limit for a framework model serializer,
     * following user-defined bases into their own files.
     */
    private fun inheritsModelSerializer(
        pages: PageIndex, src: SourceContext, classNode: SyntaxNode, depth: Int,
    ): Boolean {
        if (depth > 4) return false
        val matcher = AppDetector.detect(src)
        return AstHelper.baseNames(src, classNode).any { ident ->
            if (matcher.matches(ident, FRAMEWORK_MODULES, MODEL_SERIALIZERS)) return@any true
            val resolved = AstHelper.resolveClass(pages, src, ident) ?: return@any false
            resolved.second.type == "class_definition" &&
                inheritsModelSerializer(pages, resolved.first, resolved.second, depth + 1)
        }
    }

    private fun resolveSerializerFields(
        pages: PageIndex,
        src: SourceContext,
        classNode: SyntaxNode,
        declared: Map<String, DrfField>,
        warnings: MutableList<String>,
    ): List<Pair<String, DrfField>> {
        // Meta.model is read as source text, so a dotted reference is passed on to resolveClass as
        // written.
        val modelName = AstHelper.classAttribute(src, classNode, "model")?.let { src.textOf(it) }
        val model = modelName?.let { AstHelper.resolveClass(pages, src, it) }
            ?.takeIf { it.second.type == "class_definition" }
        val modelFields = model?.let { ModelSchemaBuilder.fieldsFor(pages, it.first, it.second) }
        // Also raised when the name resolves but is not a class or the model builder gives no
        // fields.
        if (modelName != null && modelFields == null) {
            warnings.add("Model $modelName is not declared in this folder: only the serializer's declared fields are described")
        }
        val modelMap = modelFields ?: emptyMap()

        val fieldsNode = AstHelper.classAttribute(src, classNode, "fields")
        // Model fields come first, then declared extras. For example, model fields id and name
        // with declared name and extra give id, name, extra.
        val allFields = modelMap.keys.toList() + declared.keys.filter { !modelMap.containsKey(it) }
        val names: List<String> = when {
            // Meta.fields = "__all__" takes every model and declared field; a literal list is used
            // as written; without Meta.fields, names listed in Meta.exclude are removed from all
            // fields.
            fieldsNode != null && AstHelper.stringValue(src, fieldsNode) == "__all__" -> allFields
            fieldsNode != null -> {
                val literal = AstHelper.stringList(src, fieldsNode)
                if (literal != null) literal else {
                    warnings.add("Meta.fields is not a literal list: only declared fields are described")
                    declared.keys.toList()
                }
            }
            else -> {
                // If exclude is missing or not a literal list, nothing is excluded.
                val excluded = AstHelper.classAttribute(src, classNode, "exclude")
                    ?.let { AstHelper.stringList(src, it) } ?: emptyList()
                allFields.filter { it !in excluded }
            }
        }

        val readOnlyList = AstHelper.classAttribute(src, classNode, "read_only_fields")
            ?.let { AstHelper.stringList(src, it) } ?: emptyList()
        val extraKwargs = parseExtraKwargs(src, AstHelper.classAttribute(src, classNode, "extra_kwargs"))

        return names.map { name ->
            val base = declared[name] ?: modelMap[name] ?: run {
                if (name != "url") {
                    warnings.add("Field $name is neither declared nor a field of the model read: its type is not described")
                }
                val stub = if (name == "url") mapOf("type" to "string", "format" to "uri") else emptyMap<String, Any>()
                DrfField(stub, name == "url", false, false)
            }
            val extra = extraKwargs[name]
            // A field is read-only if the field itself, Meta.read_only_fields or extra_kwargs says
            // so; write-only comes only from the field or extra_kwargs.
            val isReadOnly = base.readOnly || name in readOnlyList || extra?.get("read_only") == true
            val isWriteOnly = base.writeOnly || extra?.get("write_only") == true
            // Read-only fields are never required; otherwise an explicit required in extra_kwargs
            // overrides the field's own flag.
            val required = when {
                isReadOnly -> false
                extra != null && "required" in extra -> extra["required"]!!
                else -> base.required
            }
            name to DrfField(base.schema, isReadOnly, isWriteOnly, required)
        }
    }

    /**
     * Turns extra_kwargs = {"name": {"read_only": True}} into name to read_only to true. Only
     * string keys and literal True or False values are kept; a name whose value is not a
     * dictionary still gets an empty entry.
     */
    private fun parseExtraKwargs(src: SourceContext, node: SyntaxNode?): Map<String, Map<String, Boolean>> {
        if (node == null || node.type != "dictionary") return emptyMap()
        val result = mutableMapOf<String, Map<String, Boolean>>()
        for (pair in node.children) {
            if (pair.type != "pair") continue
            val name = AstHelper.stringValue(src, pair.child("key")) ?: continue
            val values = pair.child("value")?.takeIf { it.type == "dictionary" }?.children ?: emptyList()
            val inner = mutableMapOf<String, Boolean>()
            for (p in values) {
                if (p.type != "pair") continue
                val key = AstHelper.stringValue(src, p.child("key")) ?: continue
                parseBoolean(p.child("value"))?.let { inner[key] = it }
            }
            result[name] = inner
        }
        return result
    }

    private fun buildObjectSchema(
        src: SourceContext,
        classNode: SyntaxNode,
        fields: List<Pair<String, DrfField>>,
        input: Boolean,
    ): Map<String, Any> {
        val properties = LinkedHashMap<String, Any?>()
        for ((name, field) in fields) {
            // The readOnly marker is added only in the output schema; read-only fields never reach
            // the input schema.
            properties[name] = if (field.readOnly && !input) field.schema + ("readOnly" to true) else field.schema
        }
        val schema = mutableMapOf<String, Any>("type" to "object", "properties" to properties)
        if (input) {
            val required = fields.filter { it.second.required }.map { it.first }
            // The required list appears only in the input schema and only when at least one field
            // is required.
            if (required.isNotEmpty()) schema["required"] = required
        }
        // Records where the serializer class sits in the source.
        schema["x-source"] = src.evidenceOf(classNode)
        return schema
    }

    private fun parseFieldCall(
        pages: PageIndex,
        src: SourceContext,
        matcher: AppDetector,
        callNode: SyntaxNode,
        warnings: MutableList<String>,
        depth: Int,
    ): DrfField? {
        // Flags default to false unless the keyword is the literal True; a non-literal value
        // counts as false.
        val call = toCallSite(src, callNode) ?: return null
        val calleeName = callNode.child("function")?.let { src.textOf(it) } ?: return null
        val readOnly = readBooleanArg(src, call, "read_only") == true
        val writeOnly = readBooleanArg(src, call, "write_only") == true
        val allowNull = readBooleanArg(src, call, "allow_null") == true
        val many = readBooleanArg(src, call, "many") == true
        // Drops any module prefix, so serializers.CharField is looked up as CharField.
        val short = calleeName.substringAfterLast('.')

        var schema: Map<String, Any>
        // A callee that is not a known rest_framework field is taken as a user serializer class;
        // if it cannot be resolved to a class that builds a schema, the assignment is not a field.
        if (!matcher.matches(calleeName, FRAMEWORK_MODULES, FIELD_SCHEMAS.keys)) {
            // A nested serializer: its output schema is the field's schema
            val nested = AstHelper.resolveClass(pages, src, calleeName) ?: return null
            if (nested.second.type != "class_definition") return null
            val result = buildSchema(pages, nested.first, nested.second) ?: return null
            warnings.addAll(result.warnings)
            schema = result.outputSchema
        } else {
            schema = when (short) {
                "ListField" -> {
                    // The item schema comes from the child field call; without a child, or if it
                    // is not a known field, items is an empty schema.
                    val child = findKeywordArgument(src, call, "child")
                    val itemSchema = child?.let { parseFieldCall(pages, src, matcher, it, warnings, depth)?.schema }
                        ?: emptyMap<String, Any?>()
                    mapOf("type" to "array", "items" to itemSchema)
                }
                "MultipleChoiceField" -> mapOf(
                    "type" to "array",
                    "items" to parseChoices(src, AstHelper.argumentNode(src, call, 0, "choices")),
                )
                "ChoiceField" -> parseChoices(src, AstHelper.argumentNode(src, call, 0, "choices"))
                else -> FIELD_SCHEMAS.getValue(short)
            }
        }

        val inherentlyReadOnly = short in READ_ONLY_FIELDS
        // An explicit required keyword wins; otherwise a field is required unless it is read-only,
        // inherently read-only or has a default.
        var required = readBooleanArg(src, call, "required") ?: (
            !readOnly && !inherentlyReadOnly && findKeywordArgument(src, call, "default") == null
        )
        // many=True, on a nested serializer or a related field, lists several of them
        if (many) schema = mapOf("type" to "array", "items" to schema)
        // nullable is added after any array wrapping, so with many=True and allow_null=True the
        // array itself is nullable, not its items.
        if (allowNull) schema = schema + ("nullable" to true)
        // Fields such as SerializerMethodField are read-only even without read_only=True.
        return DrfField(schema, readOnly || inherentlyReadOnly, writeOnly, required)
    }

    /**
     * Each tuple element is reduced to its first child, so [("s", "Small"), ("l", "Large")] gives
     * enum s, l. If the node is not a list or tuple, is empty, or any value is not a string, only
     * type string is returned.
     */
    private fun parseChoices(src: SourceContext, node: SyntaxNode?): Map<String, Any> {
        val elements = if (node != null && (node.type == "list" || node.type == "tuple")) {
            node.children.map { if (it.type == "tuple") it.children.firstOrNull() else it }
        } else {
            emptyList()
        }
        val values = elements.map { AstHelper.stringValue(src, it) }
        if (values.isNotEmpty() && values.all { it != null }) {
            return mapOf("type" to "string", "enum" to values)
        }
        return mapOf("type" to "string")
    }

    /**
     * Only the literal node types true and false yield a value; any other node, or null, gives
     * null.
     */
    fun parseBoolean(node: SyntaxNode?): Boolean? = when (node?.type) {
        "true" -> true
        "false" -> false
        else -> null
    }

    private fun readBooleanArg(src: SourceContext, call: CallSite, name: String): Boolean? =
        parseBoolean(findKeywordArgument(src, call, name))

    private val FRAMEWORK_MODULES = setOf("rest_framework")
    private val MODEL_SERIALIZERS = setOf("ModelSerializer", "HyperlinkedModelSerializer")
    private val SERIALIZER_NAMES = MODEL_SERIALIZERS + setOf("Serializer")
    /**
     * These field types are always treated as read-only and not required.
     */
    private val READ_ONLY_FIELDS = setOf(
        "ReadOnlyField", "SerializerMethodField", "StringRelatedField", "HyperlinkedIdentityField",
    )

    /**
     * Field type names recognised from rest_framework and their OpenAPI schemas; an empty map
     * places no type constraint on the value.
     */
    private val FIELD_SCHEMAS: Map<String, Map<String, Any>> = mapOf(
        "CharField" to mapOf("type" to "string"),
        "RegexField" to mapOf("type" to "string"),
        "SlugField" to mapOf("type" to "string"),
        "IPAddressField" to mapOf("type" to "string"),
        "EmailField" to mapOf("type" to "string", "format" to "email"),
        "URLField" to mapOf("type" to "string", "format" to "uri"),
        "UUIDField" to mapOf("type" to "string", "format" to "uuid"),
        "IntegerField" to mapOf("type" to "integer"),
        "FloatField" to mapOf("type" to "number"),
        "DecimalField" to mapOf("type" to "string", "format" to "decimal"),
        "BooleanField" to mapOf("type" to "boolean"),
        "NullBooleanField" to mapOf("type" to "boolean", "nullable" to true),
        "DateTimeField" to mapOf("type" to "string", "format" to "date-time"),
        "DateField" to mapOf("type" to "string", "format" to "date"),
        "TimeField" to mapOf("type" to "string", "format" to "time"),
        "DurationField" to mapOf("type" to "string"),
        "ChoiceField" to mapOf("type" to "string"),
        "MultipleChoiceField" to mapOf("type" to "array", "items" to mapOf("type" to "string")),
        "FileField" to mapOf("type" to "string", "format" to "uri"),
        "ImageField" to mapOf("type" to "string", "format" to "uri"),
        "ListField" to mapOf("type" to "array", "items" to emptyMap<String, Any?>()),
        "DictField" to mapOf("type" to "object"),
        "HStoreField" to mapOf("type" to "object"),
        "JSONField" to emptyMap(),
        "ReadOnlyField" to emptyMap(),
        "SerializerMethodField" to emptyMap(),
        "PrimaryKeyRelatedField" to mapOf("type" to "integer"),
        "SlugRelatedField" to mapOf("type" to "string"),
        "StringRelatedField" to mapOf("type" to "string"),
        "HyperlinkedRelatedField" to mapOf("type" to "string", "format" to "uri"),
        "HyperlinkedIdentityField" to mapOf("type" to "string", "format" to "uri"),
    )
}
