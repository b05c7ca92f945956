/*
 * Builds OpenAPI 3.0.3 documents from an ApiScan, reads existing JSON or YAML API documents into
 * ordered maps, and writes maps back out as JSON or YAML. buildDocument and readDocument both
 * finish in validate. validate first walks the map for `$ref` values that must resolve under
 * `#/components/`, then has the swagger parser reparse the serialized map without resolving
 * references. Swagger 2.0 input is checked for in-document references and converted to OpenAPI 3
 * before it goes through the same validation. Every rejection is a DiffException with status 422,
 * except an unknown output format, which gives 400.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.client.Json
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import java.security.MessageDigest

object OpenApiDocuments {
  /**
   * Matches "3.0", "3.1" and anything starting "3.0." or "3.1." such as "3.1.0". It rejects "3",
   * "3.2" and "3.10".
   */
  private val openApiVersionPattern = Regex("3\\.[01](\\..*)?")

  /**
   * Each endpoint becomes one operation keyed by its path and lowercased method. Endpoints sharing
   * a path share one path item, in scan order, and a later endpoint with the same path and method
   * replaces the earlier one.
   */
  fun buildDocument(title: String, version: String, scan: ApiScan): Map<String, Any?> {
    val paths = linkedMapOf<String, MutableMap<String, Any?>>()
    scan.endpoints.forEach { endpoint ->
      val responses = mutableMapOf<String, Any?>(
        "description" to if (endpoint.status == null) {
          "Response status is unresolved; review the handler and error policy."
        } else {
          "Declared response"
        },
      )
      // A 204 or 304 response gets no content. A null status still gets content, with the
      // unresolved-schema fallback if no response schema is known.
      if (endpoint.status != "204" && endpoint.status != "304") {
        responses["content"] = mapOf(
          endpoint.responseMediaType to mapOf(
            "schema" to (endpoint.responseSchema ?: unresolvedSchema("Response type is unresolved")),
          ),
        )
      }
      // The id is the first 10 bytes of the SHA-256 of the endpoint id, as 20 lowercase hex
      // characters, so the same endpoint id always yields the same operationId.
      val operation = mutableMapOf<String, Any?>(
        "operationId" to "operation_" + MessageDigest.getInstance("SHA-256")
          .digest(endpoint.id.toByteArray(Charsets.UTF_8))
          .take(10)
          .joinToString("") { "%02x".format(it) },
      )
      endpoint.description?.let { operation["description"] = it }
      operation["tags"] = listOf(endpoint.framework)
      if (endpoint.parameters.isNotEmpty()) {
        operation["parameters"] = endpoint.parameters.map {
          mapOf("name" to it.name, "in" to it.location, "required" to it.required, "schema" to it.schema)
        }
      }
      endpoint.requestSchema?.let { schema ->
        val body = mutableMapOf<String, Any?>()
        endpoint.requestRequired?.let { body["required"] = it }
        body["content"] = mapOf("application/json" to mapOf("schema" to schema))
        operation["requestBody"] = body.toMap()
      }
      // The operation holds exactly one response, filed under "default" when the status is null.
      operation["responses"] = mapOf((endpoint.status ?: "default") to responses.toMap())
      operation["x-source"] = endpoint.source
      operation["x-unresolved"] = endpoint.unresolved
      paths.getOrPut(endpoint.path) { linkedMapOf() }[endpoint.method.lowercase()] = operation.toMap()
    }
    val document = linkedMapOf<String, Any?>(
      "openapi" to "3.0.3",
      "info" to mapOf("title" to title, "version" to version),
      "paths" to paths,
      "x-generated-from" to "source",
      "x-diagnostics" to scan.diagnostics,
    )
    // Validation runs before the map is returned, so a caller only receives a document that passed
    // both the reference walk and the parser.
    validate(document)
    return document
  }

  fun readDocument(text: String): Map<String, Any?> {
    val root = try {
      Yaml.mapper().readTree(text)
    } catch (e: Exception) {
      throw DiffException(422, "The existing API document is not readable JSON or YAML.")
    }
    // A non-object root or a missing field yields "", which fails the version checks below.
    val openApi = root?.takeIf { it.isObject }?.get("openapi")?.asText().orEmpty()
    val swagger = root?.takeIf { it.isObject }?.get("swagger")?.asText().orEmpty()
    // A two-part version ("3.1") is written out with a patch part ("3.1.0") before the document is read.
    val normalized = if (openApi.matches(openApiVersionPattern) && openApi.count { it == '.' } == 1) {
      (root as ObjectNode).put("openapi", "$openApi.0")
    } else {
      root
    }
    // The test uses the original text, so "3.1" passes here after being normalized to "3.1.0".
    if (openApi.matches(openApiVersionPattern)) {
      return yamlTree(normalized).also(::validate)
    }
    // A Swagger 2.0 document is converted to OpenAPI 3 and read from there.
    if (swagger.startsWith("2.")) {
      return yamlTree(convertSwagger(root, swagger)).also(::validate)
    }
    // Example: {"swaggerVersion":"1.2"} has no `swagger` field but does have `swaggerVersion`, so
    // it reaches the last branch and reads "This one is Swagger 1.2, …".
    val says = when {
      root == null || !root.isObject -> "This is not one."
      swagger.isEmpty() && root.get("swaggerVersion") == null ->
        if (openApi.isNotEmpty()) "This one says it is OpenAPI $openApi." else
          "This one does not say which it is (its `openapi` or `swagger` field)."
      else ->
        "This one is Swagger ${swagger.ifEmpty { root.get("swaggerVersion").asText() }}, " +
          "which is older than that: convert it to OpenAPI 3 to read it here."
    }
    throw DiffException(
      422,
      "OpenAPI 3.0 and 3.1 and Swagger 2.0 documents are read. $says",
    )
  }

  /**
   * Converting into a LinkedHashMap keeps the document's key order.
   */
  @Suppress("UNCHECKED_CAST")
  private fun yamlTree(node: JsonNode?): Map<String, Any?> =
    Yaml.mapper().convertValue(node, LinkedHashMap::class.java) as Map<String, Any?>

  /**
   * Any parser message, even one with a returned model, counts as failure, and the joined messages
   * are cut to 1000 characters.
   */
  fun validate(doc: Map<String, Any?>) {
    checkComponentRefs(doc, doc)
    val options = ParseOptions().apply {
      isResolve = false
      isResolveFully = false
    }
    val result = OpenAPIV3Parser().readContents(Json.write(doc), null, options)
    if (result.openAPI == null || !result.messages.isNullOrEmpty()) {
      throw DiffException(
        422,
        "OpenAPI validation failed: ${(result.messages ?: emptyList()).joinToString("; ").take(1000)}",
      )
    }
  }

  // Converts a Swagger 2.0 document to OpenAPI 3 after checking that its references stay inside the document.
  private fun convertSwagger(node: JsonNode, swaggerVersion: String): JsonNode {
    // The parser runs with resolving off, so external references are rejected up front rather than
    // followed.
    checkLocalRefs(node)
    val options = ParseOptions().apply {
      isResolve = false
      isResolveFully = false
    }
    // A parser exception becomes a null result and ends in the 422 below, with a generic reason.
    val result = runCatching {
      OpenAPIParser().readContents(io.swagger.v3.core.util.Json.mapper().writeValueAsString(node), null, options)
    }.getOrNull()
    val converted = result?.openAPI
    if (converted == null) {
      val reasons = (result?.messages ?: emptyList()).joinToString("; ").ifEmpty { "it is not a valid Swagger document" }
      throw DiffException(
        422,
        "The Swagger $swaggerVersion document could not be converted to OpenAPI 3: ${reasons.take(1000)}",
      )
    }
    // The converted model is written as JSON and read back as a tree, so readDocument can turn it
    // into a map like any other input.
    val document = Yaml.mapper().readTree(io.swagger.v3.core.util.Json.mapper().writeValueAsString(converted)) as ObjectNode
    document.put("x-converted-from", "Swagger $swaggerVersion")
    return document
  }

  /**
   * The format must be exactly "json" or "yaml". The YAML path first round-trips the map through
   * Json.write into a plain Map.
   */
  fun serialize(doc: Map<String, Any?>, format: String): String = when (format) {
    "json" -> Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(doc)
    "yaml" -> Yaml.mapper().writeValueAsString(Json.mapper.readValue(Json.write(doc), Map::class.java))
    else -> throw DiffException(400, "API document format must be json or yaml.")
  }

  /**
   * Example: "#/components/schemas/Pet" is looked up as components → schemas → Pet from the root.
   * A missing key, a null value or a non-map step along the way all count as unresolved.
   */
  private fun checkComponentRefs(root: Map<String, Any?>, value: Any?, depth: Int = 0) {
    if (depth > 100) throw DiffException(422, "The API document is nested too deeply.")
    when (value) {
      is Map<*, *> -> {
        value["\$ref"]?.let { ref ->
          if (ref !is String || !ref.startsWith("#/components/")) {
            throw DiffException(422, "Only local #/components/ references are supported; external references are not read.")
          }
          var current: Any? = root
          ref.removePrefix("#/").split('/').forEach { part ->
            current = (current as? Map<*, *>)?.get(part.replace("~1", "/").replace("~0", "~"))
          }
          if (current == null) {
            throw DiffException(422, "The API document contains an unresolved component reference: $ref")
          }
        }
        // Recursion also enters the map that holds the `$ref`, so its sibling values are checked
        // too.
        value.values.forEach { checkComponentRefs(root, it, depth + 1) }
      }
      is Iterable<*> -> value.forEach { checkComponentRefs(root, it, depth + 1) }
    }
  }

  // Only a reference that points inside the document ("#/...") is supported.
  private fun checkLocalRefs(node: JsonNode, depth: Int = 0) {
    // Unlike checkComponentRefs, this only checks the "#/" prefix. Whether the target exists is
    // left to the parser.
    if (depth > 100) throw DiffException(422, "The API document is nested too deeply.")
    when {
      node.isObject -> {
        node.get("\$ref")?.let { ref ->
          if (!(ref.isTextual && ref.asText().startsWith("#/"))) {
            throw DiffException(
              422,
              "Only references inside the document are supported; external references are not read.",
            )
          }
        }
        node.forEach { checkLocalRefs(it, depth + 1) }
      }
      node.isArray -> node.forEach { checkLocalRefs(it, depth + 1) }
    }
  }
}
