package apidoc.scan

import com.altatix.apidoc.ApiEntry

/**
 * Extracts [ApiEntry] records from one parsed source file.
 *
 * Each node is dispatched on its kind and produces at most one entry, except Rust enums,
 * which produce one per subcommand variant. Detection is purely syntactic: annotations,
 * decorators, calls, and declarations of the listed shapes.
 */
object ApiEntryExtractor {
  // --- annotation frameworks -----------------------------------------------------------------

  private val annotationKinds = mapOf(
    // scheduled
    "Scheduled" to "scheduled",
    "Schedules" to "scheduled",
    "Schedule" to "scheduled",
    // jobs and message consumers
    "KafkaListener" to "job",
    "SqsListener" to "job",
    "RabbitListener" to "job",
    "JmsListener" to "job",
    "Incoming" to "job",
    "StreamListener" to "job",
    "PubSubListener" to "job",
    "ServiceBusListener" to "job",
    "Topic" to "job",
    "Queue" to "job",
    // CLI
    "Command" to "command",
  )

  // graphql operation annotations and decorators, by simple name
  private val graphqlOperations = mapOf(
    "QueryMapping" to "query",
    "MutationMapping" to "mutation",
    "SubscriptionMapping" to "subscription",
    "DgsQuery" to "query",
    "DgsMutation" to "mutation",
    "DgsSubscription" to "subscription",
    "Query" to "query",
    "Mutation" to "mutation",
    "Subscription" to "subscription",
  )

  private val commandBaseClasses = setOf(
    "CliktCommand",
    "NoOpCliktCommand",
    "SuspendingCliktCommand",
    "SuspendingNoOpCliktCommand",
  )

  private val serviceBaseSuffixes = listOf("CoroutineImplBase", "ImplBase")

  private val functionNodeKinds =
    setOf("method_definition", "function_declaration", "method_declaration")

  // --- decorator frameworks -------------------------------------------------------------------

  private val decoratorKinds = mapOf(
    // scheduled
    "scheduled_job" to "scheduled",
    "periodic_task" to "scheduled",
    "Cron" to "scheduled",
    "Interval" to "scheduled",
    "repeat_every" to "scheduled",
    // jobs and message handlers
    "task" to "job",
    "shared_task" to "job",
    "actor" to "job",
    "Process" to "job",
    "Processor" to "job",
    "EventPattern" to "job",
    "MessagePattern" to "job",
    "OnEvent" to "job",
    // CLI
    "command" to "command",
  )

  // --- call frameworks, keyed by (receiver, method) -------------------------------------------

  private val callKinds = mapOf(
    // scheduled
    ("cron" to "schedule") to "scheduled",
    ("schedule" to "scheduleJob") to "scheduled",
    // CLI
    ("program" to "command") to "command",
    ("yargs" to "command") to "command",
    ("cli" to "command") to "command",
  )

  private val nameNodeTypes = setOf(
    "name",
    "function_name",
    "simple_identifier",
    "identifier",
    "type_identifier",
  )

  fun extractEntries(source: SourceContext): List<ApiEntry> {
    // Every node of the file is dispatched, so nested shapes (methods, decorated functions, calls
    // in statements) are reached.
    return source.tree.root.descendants()
      .flatMap { nodeEntries(source, it) }
      // the same entry may be found from more than one node
      .distinctBy { Triple(it.kind, it.name, it.source.startLine) }
      .toList()
  }

  /** The entry a node produces, when it is a framework shape this extractor recognizes. */
  private fun entryForNode(source: SourceContext, node: SyntaxNode): ApiEntry? =
    when (node.kind) {
      "annotation", "marker_annotation" -> annotationEntry(source, node)
      "decorator" -> decoratorEntry(source, node)
      "class_declaration" -> {
        // a class qualifies by extending a clikt command base or a generated grpc ImplBase
        collectBaseTypes(source, node).firstNotNullOfOrNull { (base, args) ->
          classEntry(source, node, base, args)
        }
      }
      "call", "call_expression" -> callEntry(source, node)
      "enum_item" -> null
      "composite_literal" -> {
        // cobra's idiomatic struct literal: &cobra.Command{Use: "migrate", ...}
        val type = node.field("type")?.let { source.textOf(it) }
        // This is an exact text match on the type as written.
        if (type != "cobra.Command") null else {
          val fields = node.field("body")?.childList ?: emptyList()
          val useValue = fields
            .firstOrNull {
              it.kind == "keyed_element" && it.field("key")?.let { key -> source.textOf(key) } == "Use"
            }
            ?.field("value")
          // The Use value is cut at its first space, so "migrate [flags]" gives migrate.
          useValue?.children?.firstNotNullOfOrNull { source.stringLiteralValue(it) }?.let { raw ->
            ApiEntry("command", raw.substringBefore(' '), null, source.evidenceOf(node))
          }
        }
      }
      "new_expression" -> {
        // bullmq worker; the queue name is the first argument
        val constructor = node.field("constructor")?.let { source.textOf(it) }
        // The bullmq check matches anywhere in the file text, not only in imports.
        if (constructor != "Worker" || "bullmq" !in source.source.text) null else {
          node.field("arguments")?.childList?.firstOrNull()?.let { source.stringLiteralValue(it) }
            ?.let { ApiEntry("job", it, "BullMQ worker", source.evidenceOf(node)) }
        }
      }
      else -> null
    }

  /** Extracts a graphql operation, a scheduled method, a job or a command from an annotation. */
  private fun annotationEntry(source: SourceContext, node: SyntaxNode): ApiEntry? {
    val site = AnnotationSites.toAnnotationSite(source, node) ?: return null
    // A null target means no entry.
    val target = annotatedDeclaration(node) ?: return null
    // only *Mapping and Dgs* annotations count as graphql here; the bare names fall through
    val operation = graphqlOperations[site.name]
    // The bare Query, Mutation and Subscription names have no annotationKinds entry, so they yield
    // nothing.
    val isControllerMapping = site.name.endsWith("Mapping") || site.name.startsWith("Dgs")
    if (operation != null && isControllerMapping) {
      // An explicit string argument wins over the target's own name.
      val name = findStringArgument(source, site.values) ?: extractName(source, target) ?: return null
      return ApiEntry("graphql", name, operation, source.evidenceOf(target))
    }
    val kind = annotationKinds[site.name] ?: return null
    val name = extractName(source, target) ?: return null
    // the first string argument, if any, is the entry's detail
    return ApiEntry(kind, name, findStringArgument(source, site.values), source.evidenceOf(target))
  }

  /** Extracts a grpc service registration, a clap root command, or a scheduling or CLI call. */
  private fun callEntry(source: SourceContext, node: SyntaxNode): ApiEntry? {
    // a decorator's own call is read by the decorator branch
    if (node.parent?.kind == "decorator") return null
    val call = source.toCallSite(node) ?: return null
    // grpc service registration: RegisterFooServer(server, impl) and add_FooServicer_to_server
    if (call.name.startsWith("Register") && call.name.endsWith("Server") && call.name.length > "RegisterServer".length && call.arguments.size == 2) {
      return ApiEntry("rpc-serves", call.name.removePrefix("Register").removeSuffix("Server"), null, source.evidenceOf(node))
    }
    if (call.name.startsWith("add_") && call.name.endsWith("Servicer_to_server")) {
      // add_GreeterServicer_to_server gives Greeter.
      return ApiEntry("rpc-serves", call.name.removePrefix("add_").removeSuffix("Servicer_to_server"), null, source.evidenceOf(node))
    }
    // clap's root command: Command::new("name")
    if (call.name == "Command::new" && "clap" in source.source.text) {
      // The clap check matches the word anywhere in the file text, comments included.
      return call.arguments.firstOrNull()?.let { source.stringLiteralValue(it) }
        ?.let { ApiEntry("command", it, null, source.evidenceOf(node)) }
    }
    // Only the receiver's last segment is used, so this.program.command matches program. A call
    // with no receiver matches no key.
    val kind = callKinds[call.receiver?.substringAfterLast('.') to call.name] ?: return null
    val name = call.arguments.firstOrNull()
      ?.let { source.stringLiteralValue(source.unwrapValueArgument(it)) } ?: return null
    // A command name is cut at its first space, so "serve <port>" gives serve. A name without a
    // space is kept whole.
    if (kind == "command") return ApiEntry(kind, name.substringBefore(' '), null, source.evidenceOf(node))
    // A scheduling call uses its first string argument as both name and detail.
    return ApiEntry(kind, name, name, source.evidenceOf(node))
  }

  /** The run of attributes and comments directly at the end of [neighbors]. */
  private fun trailingAttributes(neighbors: List<SyntaxNode>): List<SyntaxNode> =
    neighbors.takeLastWhile { it.kind == "attribute_item" || it.isComment }

  /**
   * Each base a class declares, as its simple type name and constructor-invocation
   * arguments (empty when the base is not invoked).
   */
  private fun collectBaseTypes(source: SourceContext, classNode: SyntaxNode): List<Pair<String, List<SyntaxNode>>> =
    classNode.childList
      .filter { it.kind == "delegation_specifier" || it.kind == "superclass" }
      .mapNotNull { specifier ->
        val invocation = specifier.childOfType("constructor_invocation")
        // A type inside a constructor invocation is preferred. A specifier with no type-like child
        // is dropped.
        val typeNode = invocation?.childOfType("user_type")
          ?: specifier.children.firstOrNull {
            it.kind == "user_type" || it.kind == "type_identifier" || it.kind == "scoped_type_identifier"
          }
          ?: return@mapNotNull null
        // A qualified base keeps only its last segment, so GreeterGrpc.GreeterImplBase gives
        // GreeterImplBase.
        val base = source.textOf(typeNode).substringAfterLast('.')
        base to (invocation?.childOfType("value_arguments")?.childList ?: emptyList())
      }

  /** Extracts a grpc service implementation or a clikt subcommand. */
  private fun classEntry(source: SourceContext, node: SyntaxNode, base: String, args: List<SyntaxNode>): ApiEntry? {
    val className = extractName(source, node) ?: return null
    // CoroutineImplBase is tried before ImplBase, so GreeterCoroutineImplBase yields Greeter
    // rather than GreeterCoroutine. The length check ignores a base named exactly like a suffix.
    val suffix = serviceBaseSuffixes.firstOrNull { base.endsWith(it) && base.length > it.length }
    // A clikt base is checked before the grpc suffix.
    if (base in commandBaseClasses) {
      // an explicit name argument wins; otherwise the class name without its Command
      // suffix, in kebab case.
      val explicitName = args.firstNotNullOfOrNull { arg ->
        val named = arg.childList.size == 1 || arg.childList.firstOrNull()?.let { source.textOf(it) } == "name"
        if (named) arg.childList.lastOrNull()?.let { source.stringLiteralValue(it) } else null
      }
      // For example, MigrateDbCommand becomes MigrateDb, then migrate-db.
      val name = explicitName ?: className.removeSuffix("Command").toKebabCase()
      return ApiEntry("command", name, null, source.evidenceOf(node))
    }
    return if (suffix != null) {
      ApiEntry("rpc-serves", base.removeSuffix(suffix), null, source.evidenceOf(node))
    } else {
      null
    }
  }

  /** Splits CamelCase into kebab case. */
  private fun String.toKebabCase(): String =
    buildString {
      for ((i, ch) in this@toKebabCase.withIndex()) {
        // A hyphen goes only at a lower-to-upper boundary, so capital runs stay joined: HTTPServer
        // gives httpserver, ImportCSV gives import-csv.
        if (ch.isUpperCase() && i > 0 && !this@toKebabCase[i - 1].isUpperCase()) append('-')
        append(ch.lowercaseChar())
      }
    }

  /**
   * Commands declared as enum variants, for an enum whose leading attributes mention
   * Subcommand. The variant name, in kebab case, is the command name unless a name
   * attribute overrides it.
   */
  private fun enumVariantEntries(source: SourceContext, enumNode: SyntaxNode): List<ApiEntry> {
    // Leading attributes are the attribute and comment nodes directly before the enum among its
    // siblings.
    val siblings = enumNode.parent?.childList ?: emptyList()
    val preceding = siblings.take(siblings.indexOf(enumNode))
    val leading = trailingAttributes(preceding)
    // Identifiers anywhere inside each attribute (its token tree included) are compared with Subcommand.
    if (leading.none { attribute -> attribute.descendants().any { it.kind == "identifier" && source.textOf(it) == "Subcommand" } }) return emptyList()
    val variants = enumNode.field("body")?.childList ?: emptyList()
    return variants.withIndex()
      .filter { (_, v) -> v.kind == "enum_variant" }
      .mapNotNull { (i, variant) ->
        val attrs = trailingAttributes(variants.take(i))
        // `name = "migr"` inside an attribute overrides the derived command name
        val override = attrs
          .firstNotNullOfOrNull { attribute ->
            attribute.descendants().toList().let { all ->
              val at = all.indexOfFirst { it.kind == "identifier" && source.textOf(it) == "name" }
              // The override is the first string literal after the name identifier.
              if (at < 0) null else all.drop(at + 1).firstNotNullOfOrNull { source.stringLiteralValue(it) }
            }
          }
        // A variant with no name field produces no entry.
        val nameNode = variant.field("name") ?: return@mapNotNull null
        val variantName = source.textOf(nameNode)
        ApiEntry("command", override ?: variantName.toKebabCase(), null, source.evidenceOf(variant))
      }
  }

  /** Extracts a graphql operation, a scheduled task, a job or a command from a decorator. */
  private fun decoratorEntry(source: SourceContext, node: SyntaxNode): ApiEntry? {
    // For example, @app.task(bind=True) gives app.task.
    val decorator = source.textOf(node).removePrefix("@").substringBefore('(').trim()
    // in a class body the target is the next member that is not a decorator; elsewhere the parent
    val target = node.parent?.takeIf { parent ->
      if (parent.kind != "class_body") return@takeIf true
      // In a class body this checks that a non-decorator member follows. That makes the first call
      // below unable to throw.
      parent.childList.dropWhile { it !== node }.drop(1).firstOrNull { it.kind != "decorator" } != null
    }?.let { parent ->
      if (parent.kind == "class_body") parent.childList.dropWhile { it !== node }.drop(1).first { it.kind != "decorator" }
      else parent
    } ?: return null
    // A decorator without a call has no arguments.
    val args = node.childList.firstOrNull()?.let { source.toCallSite(it) }?.arguments ?: emptyList()
    // graphql decorators only count on functions and methods
    val operation = graphqlOperations[decorator]?.takeIf { target.kind in functionNodeKinds }
    if (operation != null) {
      // The name comes from an object argument's name property, for example { name: "users" },
      // else from the target.
      val name = args.firstNotNullOfOrNull { arg ->
        if (arg.kind != "object") null else arg.childList
          .firstOrNull { prop -> prop.field("key")?.let { source.textOf(it) } == "name" }
          ?.field("value")?.let { source.stringLiteralValue(it) }
      } ?: extractName(source, target) ?: return null
      return ApiEntry("graphql", name, operation, source.evidenceOf(target))
    }
    val simpleDecorator = decorator.substringAfterLast('.')
    val kind = decoratorKinds[simpleDecorator] ?: return null
    // a bare @task is too generic to count; only a qualified one does
    if (kind == "job" && "." !in decorator && decorator == "task") return null
    val name = extractName(source, target) ?: return null
    return ApiEntry(kind, name, findStringArgument(source, args), source.evidenceOf(target))
  }

  private fun annotatedDeclaration(annotation: SyntaxNode): SyntaxNode? =
    annotation.ancestors().firstOrNull { it.kind != "modifiers" && it.kind != "parameter_modifiers" }

  /**
   * A name is looked up in this order: the name field, then a name-like child, then the first
   * member's name.
   */
  private fun extractName(source: SourceContext, target: SyntaxNode): String? {
    // the name field (of a decorated definition's definition), else a name-like child
    val nameNode = (target.field("definition") ?: target).field("name")
      ?: target.childList.firstOrNull { it.kind in nameNodeTypes }
      // else the first member's name
      ?: target.childList.firstNotNullOfOrNull { member ->
        member.field("name") ?: member.childList.firstOrNull { it.kind in nameNodeTypes }
      }
      ?: return null
    val text = source.textOf(nameNode).trim()
    // Blank or over-long names, above 120 characters, give no name.
    return text.takeIf { it.isNotEmpty() && it.length <= 120 }
  }

  /** The first string literal within the given nodes, when it is usable as a name. */
  private fun findStringArgument(source: SourceContext,values: List<SyntaxNode>): String? =
    values
      .firstNotNullOfOrNull { value -> source.stringLiteralValue(value) ?: value.children.firstNotNullOfOrNull { source.stringLiteralValue(it) } }
      ?.takeIf { it.isNotBlank() && it.length <= 120 }
  /**
   * enum_item nodes never reach entryForNode, so its enum_item branch is never taken from this
   * path. Every other node yields zero or one entry.
   */
  private fun nodeEntries(source: SourceContext, node: SyntaxNode): Sequence<ApiEntry> =
    if (node.kind == "enum_item") enumVariantEntries(source, node).asSequence() else sequenceOf(entryForNode(source, node)).filterNotNull()
}
