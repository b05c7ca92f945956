/*
 * Finds HTTP routes, RPC methods and GraphQL handlers in Go source files by walking their syntax
 * trees. Each one found becomes an ApiEndpoint, and routes it cannot pin down are reported as
 * ApiDiagnostic entries. scanFile first maps each import name to a framework label, then checks
 * every call site. For each call it uses resolveRouter to trace the receiver back to a router
 * constructor, a Group or With call, or a router-typed parameter, building any path prefix on the
 * way. Each handler is searched for a JSON reply and a bind call to get types and a status. RPC
 * and gqlgen passes run afterwards only when their imports are present.
 */
package com.altatix.apidoc.language.go

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import apidoc.scan.ApiScanner
import apidoc.scan.HttpPaths
import apidoc.scan.PageIndex
import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode
import apidoc.scan.joinPath
import apidoc.scan.toBracePath
import apidoc.scan.toCallSite
import apidoc.scan.toEndpoint

/**
 * Extracts HTTP endpoints plus request and response schemas from Go net/http, Gin,
 * Echo, Chi, Fiber, gRPC, connect-go, and gqlgen projects.
 */
class GoAdapter : ApiScanner {
  override val language = "go"

  /**
   * Matches only .go files importing at least one listed package; an import_spec whose path is not
   * a string literal is skipped rather than failing the check.
   */
  override fun accepts(source: SourceContext): Boolean {
    if (!source.source.path.endsWith(".go")) return false
    return source.tree.root.descendants().any { node ->
      if (node.type() != "import_spec") return@any false
      val path = node.childByFieldName("path")?.let(source::stringLiteralValue) ?: return@any false
      path == "net/http" || path == "github.com/gin-gonic/gin" ||
        path.startsWith("github.com/labstack/echo/") || path.startsWith("github.com/go-chi/chi") ||
        path.startsWith("github.com/gofiber/fiber") || path == "google.golang.org/grpc" ||
        path.startsWith("connectrpc.com/connect") || path.startsWith("github.com/bufbuild/connect-go") ||
        path.startsWith("github.com/99designs/gqlgen")
    }
  }

  override fun scan(index: PageIndex): ApiScan =
    index.scanPages(::accepts) { scanFile(it, index) }

  private fun scanFile(source: SourceContext, index: PageIndex): ApiScan {
    // Maps the name a file uses for a package to a framework label: an explicit alias wins, else a
    // default is assumed, so a gqlgen import is keyed as "handler". Unlisted imports are dropped,
    // and a later import with the same name replaces an earlier one in toMap.
    val imports = source.tree.root.descendants().filter { it.type() == "import_spec" }.mapNotNull { spec ->
      val path = spec.childByFieldName("path")?.let(source::stringLiteralValue) ?: return@mapNotNull null
      val alias = spec.childByFieldName("name")?.let(source::textOf) ?: when {
        path == "net/http" -> "http"
        path.contains("gin-gonic") -> "gin"
        path.contains("labstack/echo") -> "echo"
        path.contains("go-chi/chi") -> "chi"
        path.contains("gofiber/fiber") -> "fiber"
        path == "google.golang.org/grpc" -> "grpc"
        path.startsWith("connectrpc.com/connect") || path.startsWith("github.com/bufbuild/connect-go") -> "connect"
        path.startsWith("github.com/99designs/gqlgen") -> "handler"
        else -> return@mapNotNull null
      }
      val framework = when {
        path == "net/http" -> "net/http"
        path.contains("gin-gonic") -> "gin"
        path.contains("echo") -> "echo"
        path.contains("gofiber/fiber") -> "fiber"
        path == "google.golang.org/grpc" -> "grpc"
        path.startsWith("connectrpc.com/connect") || path.startsWith("github.com/bufbuild/connect-go") -> "connectrpc"
        path.startsWith("github.com/99designs/gqlgen") -> "gqlgen"
        path.contains("go-chi/chi") -> "chi"
        else -> return@mapNotNull null
      }
      alias to framework
    }.toMap()

    val endpoints = mutableListOf<ApiEndpoint>()
    val diagnostics = mutableListOf<ApiDiagnostic>()
    // Every call with a receiver is a route candidate; calls whose receiver cannot be resolved are
    // skipped without a diagnostic.
    source.tree.root.descendants().mapNotNull(source::toCallSite).toList().forEach { site ->
      val receiver = site.receiver ?: return@forEach
      // http.HandleFunc or http.Handle on the package itself registers on the default mux, so it
      // needs no router resolution and has no prefix.
      val router = if (imports[receiver] == "net/http" && site.name in listOf("HandleFunc", "Handle")) {
        Router("net/http", "")
      } else {
        resolveRouter(source, imports, receiver, site.node) ?: return@forEach
      }
      // For method-named calls the HTTP method is the call name uppercased, e.g. r.Get("/users")
      // gives "GET".
      var method = site.name.uppercase()
      var literalPath = site.arguments.firstOrNull()?.let(source::stringLiteralValue)
      if (router.framework == "net/http") {
        if (site.name !in listOf("Handle", "HandleFunc")) return@forEach
        // A pattern such as "GET /users/{id}" is split at the first space into "GET" and
        // "/users/{id}"; a pattern with no space leaves the path empty, which is reported.
        method = literalPath?.substringBefore(' ').orEmpty()
        literalPath = literalPath?.substringAfter(' ', "")
        if (method.lowercase() !in HttpPaths.httpMethods || literalPath.isNullOrEmpty()) {
          diagnostics += ApiDiagnostic(
            "UNRESOLVED_METHOD",
            "net/http patterns need an explicit HTTP method; handler-level dispatch is not inferred.",
            source.evidenceOf(site.node),
          )
          return@forEach
        }
      } else {
        // chi's Method and MethodFunc take the method first and the path second, e.g.
        // r.Method("PATCH", "/x", h).
        if (site.name in listOf("Method", "MethodFunc")) {
          method = literalPath.orEmpty()
          literalPath = site.arguments.getOrNull(1)?.let(source::stringLiteralValue)
          if (method.lowercase() !in HttpPaths.httpMethods) {
            diagnostics += ApiDiagnostic(
              "UNRESOLVED_METHOD",
              "chi Method needs a literal HTTP method; a constant such as http.MethodGet is not inferred.",
              source.evidenceOf(site.node),
            )
            return@forEach
          }
        } else if (site.name.lowercase() !in HttpPaths.httpMethods) {
          return@forEach
        }
      }
      // A non-literal path, such as a variable or concatenation, yields no route, only a
      // DYNAMIC_ROUTE diagnostic.
      val path = literalPath ?: run {
        diagnostics += ApiDiagnostic(
          "DYNAMIC_ROUTE",
          "Go route path is dynamic; omitted.",
          source.evidenceOf(site.node),
        )
        return@forEach
      }
      // The resolved prefix is joined with the route path and passed through toBracePath before
      // validation, so the check sees the path as it will be emitted.
      val fullPath = joinPath(listOf(router.prefix, path)).toBracePath()
      if (!HttpPaths.isValidPath(fullPath)) {
        diagnostics += ApiDiagnostic(
          "UNSUPPORTED_PATH",
          "Go wildcard or constrained path needs review: $fullPath",
          source.evidenceOf(site.node),
        )
        return@forEach
      }
      val endpoint = source.toEndpoint(
        site.node,
        router.framework,
        method,
        fullPath,
        buildList {
          // Only routers reached as a parameter with no enclosing Route or Group call get this
          // note.
          if (router.callerPrefix) {
            add("Router parameter may be mounted under an unresolved caller prefix")
          }
        },
      )
      // Inline func literal, or a top-level function referenced by name.
      val handler = site.arguments.lastOrNull()?.takeIf { it.type() == "func_literal" }
        ?: (site.arguments.lastOrNull()?.let(source::textOf)).let { name ->
          source.tree.root.children().firstOrNull {
            it.type() == "function_declaration" && it.childByFieldName("name")?.let(source::textOf) == name
          }
        }
      val calls = handler?.descendants()?.mapNotNull(source::toCallSite)?.toList().orEmpty()
      // The response is read only when the handler makes exactly one call named JSON; zero or
      // several leave response type and status empty.
      val json = calls.filter { it.name == "JSON" }.singleOrNull()
      // Only a composite literal names its type, e.g. c.JSON(http.StatusOK, User{Name: n}) gives
      // "User"; a variable argument yields no response schema.
      val responseType = json?.arguments?.getOrNull(1)?.let {
        if (it.type() == "composite_literal") it.childByFieldName("type")?.let(source::textOf) else null
      }
      val statusText = json?.arguments?.firstOrNull()?.let(source::textOf)
      // A three-digit literal is used as is; otherwise the text after the last dot is looked up,
      // so http.StatusCreated gives "201", and unknown names leave status null.
      val status = statusText?.takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
        ?: statusText?.let { statusCodes[it.substringAfterLast('.')] }
      // Exactly one bind call is required; its first argument loses a leading &, so
      // c.ShouldBindJSON(&req) yields "req".
      val bindVar = calls
        .filter { it.name in listOf("BindJSON", "ShouldBindJSON", "BodyParser") }
        .singleOrNull()
        ?.arguments?.firstOrNull()?.let(source::textOf)?.removePrefix("&")
      // The request type comes from a typed var declaration of that name in the handler, e.g. var
      // req CreateUser; req := CreateUser{} is no var_spec and gives no request schema.
      val requestType = handler?.descendants()
        ?.firstOrNull { it.type() == "var_spec" && it.childByFieldName("name")?.let(source::textOf) == bindVar }
        ?.childByFieldName("type")
        ?.let(source::textOf)
      endpoints += endpoint.copy(
        requestSchema = requestType?.let { index.summarize(it, source.source.path) },
        responseSchema =
          responseType?.let { index.summarize(it, source.source.path) },
        status = status,
      )
    }
    if (imports.values.contains("grpc") || imports.values.contains("connectrpc")) {
      endpoints += collectServiceEndpoints(source, index, imports.values.contains("connectrpc"))
    }
    if (imports.values.contains("gqlgen")) {
      endpoints += collectGqlgenEndpoints(source)
    }
    return ApiScan(endpoints, diagnostics)
  }

  private fun collectServiceEndpoints(
    source: SourceContext,
    index: PageIndex,
    connect: Boolean,
  ): List<ApiEndpoint> {
    val endpoints = mutableListOf<ApiEndpoint>()
    val services = linkedMapOf<String, String>()
    source.tree.root.children().filter { it.type() == "type_declaration" }.forEach { declaration ->
      declaration.children().filter { it.type() == "type_spec" }.forEach { spec ->
        val name = spec.childByFieldName("name")?.let(source::textOf) ?: return@forEach
        // A struct is a gRPC service implementation when a field's text contains "Unimplemented"
        // and ends in "Server": embedding pb.UnimplementedGreeterServer maps the struct to
        // "Greeter"; an empty remainder skips the struct.
        val embedded = spec.childByFieldName("type")?.takeIf { it.type() == "struct_type" }
          ?.descendants()
          ?.filter { it.type() == "field_declaration" }
          ?.mapNotNull(source::textOf)
          ?.firstOrNull { it.contains("Unimplemented") && it.endsWith("Server") }
        if (embedded != null) {
          services[name] = embedded.substringAfterLast('.').removePrefix("Unimplemented").removeSuffix("Server").takeIf(String::isNotEmpty) ?: return@forEach
        }
      }
    }
    // Only top-level exported methods taking exactly two parameter declarations, the first typed
    // ...Context, and returning something mentioning error are treated as RPC handlers.
    source.tree.root.children().filter { it.type() == "method_declaration" }.forEach { method ->
      val methodName = method.childByFieldName("name")?.let(source::textOf) ?: return@forEach
      if (methodName.firstOrNull()?.isUpperCase() != true) return@forEach
      val receiver = method.childByFieldName("receiver")?.descendants()
        ?.firstOrNull { it.type() == "type_identifier" }
        ?.let(source::textOf) ?: return@forEach
      val parameters = method.childByFieldName("parameters")?.children()
        ?.filter { it.type() == "parameter_declaration" }
        .orEmpty()
      if (parameters.size != 2 || parameters[0].childByFieldName("type")?.let(source::textOf).orEmpty().endsWith("Context").not()) return@forEach
      val requestRaw = parameters[1].childByFieldName("type")?.let(source::textOf).orEmpty()
      val resultRaw = method.childByFieldName("result")?.let(source::textOf).orEmpty()
      if (!resultRaw.contains("error")) return@forEach
      // A connect handler is recognised by its generic Request[...] parameter and needs no service
      // struct; a plain gRPC method must belong to a struct found above.
      val isConnect = connect && requestRaw.contains("Request[")
      if (!isConnect && receiver !in services) return@forEach
      // Without a registered service the receiver type minus a Server or Handler suffix is used,
      // e.g. receiver GreetServer and method Greet give "/Greet/Greet".
      val servicePath = services[receiver] ?: receiver.removeSuffix("Server").removeSuffix("Handler")
      val framework = if (isConnect) "connectrpc" else "grpc"
      // Connect types are read from inside the brackets, so *connect.Request[v1.GreetRequest]
      // gives "v1.GreetRequest"; a gRPC result (*pb.HelloReply, error) is unwrapped to
      // "pb.HelloReply".
      val requestType = if (isConnect) requestRaw.substringAfter("Request[").substringBefore("]").removePrefix("*") else requestRaw.removePrefix("*")
      val responseType = if (isConnect && resultRaw.contains("Response[")) resultRaw.substringAfter("Response[").substringBefore("]").removePrefix("*") else resultRaw.removeSurrounding("(", ")").substringBefore(',').trim().removePrefix("*")
      val endpoint = source.toEndpoint(method, framework, "POST", "/$servicePath/$methodName")
      endpoints += endpoint.copy(
        requestSchema = requestType.takeIf(String::isNotEmpty)?.let { index.summarize(it, source.source.path) },
        responseSchema = responseType.takeIf(String::isNotEmpty)?.let { index.summarize(it, source.source.path) },
        status = "200",
      )
    }
    return endpoints
  }

  private fun collectGqlgenEndpoints(source: SourceContext): List<ApiEndpoint> {
    val endpoints = mutableListOf<ApiEndpoint>()
    // Collects names of variables whose initializer text contains NewDefaultServer( or
    // handler.New(, e.g. srv := handler.NewDefaultServer(...) adds "srv".
    val handlers = source.tree.root.descendants().filter { it.type() == "short_var_declaration" || it.type() == "var_spec" }.mapNotNull { node ->
      val value = node.childByFieldName("right") ?: node.childByFieldName("value")
      if (value?.let(source::textOf).orEmpty().contains("NewDefaultServer(").not() && value?.let(source::textOf).orEmpty().contains("handler.New(").not()) return@mapNotNull null
      (node.childByFieldName("left") ?: node.childByFieldName("name"))?.let(source::textOf)
    }.toSet()
    // A Handle, Post, POST or All call with a literal path whose second argument equals a handler
    // name or merely contains it, as in gin.WrapH(srv), becomes a POST endpoint; the receiver is
    // not checked.
    source.tree.root.descendants().mapNotNull(source::toCallSite).forEach { site ->
      if (site.name !in listOf("Handle", "Post", "POST", "All")) return@forEach
      val path = site.arguments.firstOrNull()?.let(source::stringLiteralValue) ?: return@forEach
      val handler = site.arguments.getOrNull(1)?.let(source::textOf).orEmpty()
      if (handlers.any { handler == it || handler.contains(it) }) {
        endpoints += source.toEndpoint(site.node, "gqlgen", "POST", path.toBracePath())
          .copy(status = "200")
      }
    }
    return endpoints
  }

  /**
   * Traces a receiver name to a Router, first through the latest earlier declaration of that name
   * in the same function, then through a router-typed function parameter; returns null when no
   * known framework is reached.
   */
  private fun resolveRouter(
    source: SourceContext,
    imports: Map<String, String>,
    receiver: String,
    node: SyntaxNode,
    visited: Set<String> = emptySet(),
  ): Router? {
    // Keying on name plus call position stops recursion on cyclic assignments, and the size cap
    // bounds chains at 32 levels.
    val key = "$receiver@${node.startByte()}"
    if (key in visited || visited.size > 32) return null
    val scope = node.ancestors().firstOrNull { it.type() in FUNCTION_TYPES } ?: source.tree.root
    // Picks the last var or short declaration whose whole left side is the receiver, starting
    // before the call in the same function; "r, err := ..." does not match "r".
    val declaration = scope.descendants().filter { it.isAssignedBefore(node) && it.sameEnclosingFunction(node) }.lastOrNull { (it.childByFieldName("left") ?: it.childByFieldName("name"))?.let(source::textOf) == receiver }
    // Only a single right-hand value is followed; a multi-value expression list resolves to
    // nothing.
    declaration?.let { it.childByFieldName("right") ?: it.childByFieldName("value") }?.let { value ->
      (if (value.type() == "expression_list") value.children().singleOrNull() else value)?.let(source::toCallSite)?.let { call ->
        call.receiver?.let(imports::get)?.takeIf { call.name in listOf("New", "Default", "NewRouter", "NewServeMux") && it in listOf("net/http", "gin", "echo", "chi", "fiber") }?.let {
          return Router(it, "")
        }
        // Group and With resolve their parent recursively from the call's own receiver; an
        // unresolvable parent makes the whole lookup return null.
        if (call.name in listOf("Group", "With")) {
          val parent = call.receiver?.let { resolveRouter(source, imports, it, call.node, visited + key) } ?: return null
          if (call.name == "With") return parent
          // A Group prefix must be a string literal and is appended to the parent's, so
          // r.Group("/api") then .Group("/v1") accumulates both segments.
          val prefix = call.arguments.firstOrNull()?.let(source::stringLiteralValue) ?: return null
          return parent.copy(prefix = joinPath(listOf(parent.prefix, prefix)))
        }
      }
    }
    // A router passed in as a function parameter may sit under a prefix set by the caller.
    val parameter = scope.childByFieldName("parameters")?.children()?.firstOrNull { it.childrenByFieldName("name").any { id -> source.textOf(id) == receiver } }
    val parameterType = parameter?.childByFieldName("type")?.let(source::textOf).orEmpty()
    // A parameter type like *gin.RouterGroup is reduced to its package alias, "gin", and mapped to
    // a framework through the imports.
    // Only router types count, so a request context such as *gin.Context is no router.
    imports[parameterType.removePrefix("*").substringBefore('.')]?.takeIf { parameter != null && parameterType.substringAfter('.') in ROUTER_TYPES }?.let { framework ->
      scope.ancestors().mapNotNull(source::toCallSite).firstOrNull { it.name in listOf("Route", "Group") }?.let { call ->
        val parent = call.receiver?.let { resolveRouter(source, imports, it, call.node, visited + key) } ?: return null
        if (call.name == "Group") return parent
        val prefix = call.arguments.firstOrNull()?.let(source::stringLiteralValue) ?: return null
        return parent.copy(prefix = joinPath(listOf(parent.prefix, prefix)))
      }
      // With no enclosing Route or Group, the router is assumed to start at the root and is
      // flagged for the caller-prefix note.
      return Router(framework, "", callerPrefix = true)
    }
    return null
  }

  private fun SyntaxNode.isVarDeclaration() = type() == "short_var_declaration" || type() == "var_spec"
  private fun SyntaxNode.isAssignedBefore(node: SyntaxNode) = isVarDeclaration() && startByte() < node.startByte()
  /**
   * Nodes share a scope when their nearest function, method or func literal ancestor is the same;
   * two top-level nodes both have none and so match.
   */
  private fun SyntaxNode.sameEnclosingFunction(node: SyntaxNode): Boolean {
    fun SyntaxNode.function() = ancestors().firstOrNull { it.type() in FUNCTION_TYPES }
    return function() == node.function()
  }

  /**
   * prefix accumulates through Group and Route calls; callerPrefix marks routers reached only as a
   * parameter.
   */
  private data class Router(val framework: String, val prefix: String, val callerPrefix: Boolean = false)

  private companion object {
    val FUNCTION_TYPES = setOf("function_declaration", "method_declaration", "func_literal")
    // Router and group types of net/http, gin, echo, chi and fiber.
    val ROUTER_TYPES = setOf("ServeMux", "Engine", "RouterGroup", "IRouter", "IRoutes", "Echo", "Group", "Router", "Mux", "App")
    /**
     * Maps the selector name of a net/http status constant to its code; other constants leave the
     * endpoint status null.
     */
    val statusCodes = mapOf(
      "StatusOK" to "200",
      "StatusCreated" to "201",
      "StatusAccepted" to "202",
      "StatusNoContent" to "204",
      "StatusBadRequest" to "400",
      "StatusNotFound" to "404",
    )
  }
}
