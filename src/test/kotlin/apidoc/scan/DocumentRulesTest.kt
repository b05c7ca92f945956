/*
 * Calls the OpenAPI reading and building functions, the contract diff, the chat-based endpoint
 * describer, the spec URL resolver and two pair comparators directly, checking their results and
 * the exact code and message of each refusal. Every refusal is caught as a DiffException and
 * flattened into code and message, so expected texts read as 422 or 502 followed by the message.
 */
package apidoc.scan

import com.altatix.ai.EndpointChatStandIn
import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** The rules and refusals under the document functions, called directly. */
class DocumentRulesTest {
    /**
     * Shared evidence location for every endpoint built by hand below.
     */
    private val at = ApiEvidence("app.py", 1, 2)
    /**
     * A minimal info block spliced into the YAML documents.
     */
    private val info = "info: {title: t, version: '1'}\n"

    /**
     * Fails unless the block throws a DiffException, and returns its code and message joined by a
     * space.
     */
    private fun refusal(block: () -> Unit): String = assertThrows(DiffException::class.java, block).let { "${it.code} ${it.message}" }

    @Test
    fun documentsReadAndTheirRefusals() {
        // A short version such as 3.1 is read back as 3.1.0, and JSON text is accepted as well as
        // YAML.
        assertEquals("3.1.0", OpenApiDocuments.readDocument("openapi: '3.1'\n${info}paths: {}\n")["openapi"])
        assertEquals("3.0.1", OpenApiDocuments.readDocument("""{"openapi": "3.0.1", "info": {"title": "t", "version": "1"}, "paths": {}}""")["openapi"])
        // Swagger 2.0 text whose reference is swapped in per case: a local definitions reference
        // converts, a reference into another file is refused.
        val swagger = "swagger: '2.0'\n${info}paths:\n  /a:\n    get:\n      responses:\n        '200': {description: ok, schema: {${'$'}ref: 'REF'}}\n"
        val converted = OpenApiDocuments.readDocument(swagger.replace("REF", "#/definitions/A") + "definitions:\n  A: {type: string}\n")
        assertEquals("Swagger 2.0", converted["x-converted-from"])
        // The converted document is marked with x-converted-from and keeps its paths.
        assertEquals(setOf("/a"), (converted["paths"] as Map<*, *>).keys)

        val readable = "OpenAPI 3.0 and 3.1 and Swagger 2.0 documents are read."
        // Each text maps to its expected refusal: broken syntax, no document at all, a missing
        // version field, an unknown major version, the old Swagger 1.2 form, external references
        // in OpenAPI 3 and in Swagger 2, a dangling component reference, 120 levels of nested
        // arrays and a missing info.version.
        val refusals = mapOf(
            "a: [1,\n" to "422 The existing API document is not readable JSON or YAML.",
            "hello" to "422 $readable This is not one.",
            """{"name": "pkg"}""" to "422 $readable This one does not say which it is (its `openapi` or `swagger` field).",
            "openapi: 4.0.0\n" to "422 $readable This one says it is OpenAPI 4.0.0.",
            """{"swaggerVersion": "1.2"}""" to "422 $readable This one is Swagger 1.2, which is older than that: convert it to OpenAPI 3 to read it here.",
            "openapi: 3.0.3\n${info}paths:\n  /a:\n    get:\n      responses:\n        '200': {${'$'}ref: 'other.yaml#/x'}\n" to
                "422 Only local #/components/ references are supported; external references are not read.",
            swagger.replace("REF", "other.json#/A") to "422 Only references inside the document are supported; external references are not read.",
            "openapi: 3.0.3\n${info}paths:\n  /a:\n    get:\n      responses:\n        '200': {${'$'}ref: '#/components/responses/X'}\n" to
                "422 The API document contains an unresolved component reference: #/components/responses/X",
            "openapi: 3.0.3\n${info}paths: {}\nx-deep: ${"[".repeat(120)}${"]".repeat(120)}\n" to "422 The API document is nested too deeply.",
            "openapi: 3.0.3\ninfo: {title: t}\npaths: {}\n" to "422 OpenAPI validation failed: attribute info.version is missing",
        )
        refusals.forEach { (text, expected) -> assertEquals(expected, refusal { OpenApiDocuments.readDocument(text) }, text) }
        // A built document is validated too: a path parameter needs its parameter.
        val undeclared = ApiScan(listOf(ApiEndpoint("x", "GET", "/u/{id}", "flask", at)), emptyList())
        assertEquals(
            "422 OpenAPI validation failed: paths.'/u/{id}'. Declared path parameter id needs to be defined as a path parameter in path or operation level",
            refusal { OpenApiDocuments.buildDocument("t", "1", undeclared) },
        )
    }

    @Test
    fun contractDiffDetails() {
        // Builds an object schema with one typed property per pair and the given required list.
        fun schema(vararg fields: Pair<String, String>, required: List<String> = emptyList()) =
            mapOf("type" to "object", "properties" to fields.associate { (k, v) -> k to mapOf("type" to v) }, "required" to required)
        // db carries its own dependency settings, so both must be reported as added.
        val nested = ApiDependency("db", "function", "Depends", dependencies = listOf(ApiDependency("settings", "function", "Depends")))
        val old = ApiScan(
            listOf(
                ApiEndpoint(
                    "1", "GET", "/users/{id}", "f", at, status = "200",
                    parameters = listOf(ApiParameter("q", "query", false, mapOf("type" to "string"))),
                    responseSchema = schema("name" to "string", "age" to "integer", required = listOf("name")),
                ),
                ApiEndpoint("2", "POST", "/users", "f", at, status = null, requestSchema = schema("name" to "string")),
                ApiEndpoint("3", "PUT", "/users", "f", at, requestSchema = schema("name" to "string") + ("description" to "old")),
            ),
            emptyList(),
            sockets = listOf(ApiSocket(null, at, "f")),
        )
        // Against old, q turns required and changes type, name loses required, age changes type,
        // email is added as required, POST changes status and body, PUT changes only the body
        // description, and the socket is gone.
        val new = ApiScan(
            listOf(
                ApiEndpoint(
                    "1", "GET", "/users/{id}", "f", at, status = "200", dependencies = listOf(nested),
                    parameters = listOf(ApiParameter("q", "query", true, mapOf("type" to "integer", "format" to "int64"))),
                    responseSchema = schema("name" to "string", "age" to "string", "email" to "string", required = listOf("email")),
                ),
                ApiEndpoint("2", "POST", "/users", "f", at, status = "201", requestSchema = mapOf("type" to "array", "items" to mapOf("type" to "string"))),
                ApiEndpoint("3", "PUT", "/users", "f", at, requestSchema = schema("name" to "string") + ("description" to "new")),
            ),
            emptyList(),
        )
        // A change of description alone is reported as a general schema change, while the POST
        // status change and the dropped socket add nothing. Both /users entries come before
        // /users/{id}, unlike the input order.
        assertEquals(
            listOf(
                "POST /users" to listOf("Request body: object → list of string"),
                "PUT /users" to listOf("Request body schema changed"),
                "GET /users/{id}" to listOf(
                    "Parameter `q` (query) is now required", "Parameter `q` (query): string → integer (int64)",
                    "Response field `name` is now optional", "Response field `age`: integer → string",
                    "Response field `email` added, required", "Dependency `db` added", "Dependency `settings` added",
                ),
            ),
            ApiContractDiff.diff(old, new).map { "${it.method} ${it.path}" to it.changes },
        )
    }

    @Test
    fun chatRepliesRefused() {
        val endpoints = listOf("a", "b").map { ApiEndpoint(it, "GET", "/$it", "f", at, context = "def $it():") }
        // The edit function rewrites each chat reply before the describer reads it, so every case
        // below starts from a valid reply and breaks one thing.
        fun describe(edit: (String) -> String) = runBlocking { ChatEndpointDescriber(EndpointChatStandIn(edit = edit)).resolve(endpoints) }
        // Fences and prose around the JSON are dropped.
        assertEquals(mapOf("a" to "GET /a, in def a():", "b" to "GET /b, in def b():"), describe { "Here:\n```json\n$it\n```" })
        val invalid = "502 The model returned an invalid or duplicate API description."
        // Breaks tried in turn: no opening bracket, a lone object, 64,000 spaces of padding, an
        // unknown id, a duplicate id, a blank description and a description of 1,201 characters.
        val refusals = listOf<Pair<(String) -> String, String>>(
            { r: String -> r.removePrefix("[") } to "502 The model did not return API descriptions as a JSON array.",
            { _: String -> "{\"id\": \"a\"}" } to "502 The model did not return API descriptions as a JSON array.",
            { r: String -> r + " ".repeat(64_000) } to "502 The model's API descriptions exceeded the response limit.",
            { r: String -> r.replace("\"a\"", "\"c\"") } to invalid,
            { r: String -> r.replace("\"b\"", "\"a\"") } to invalid,
            { r: String -> r.replace("GET /b, in def b():", " ") } to invalid,
            { r: String -> r.replace("GET /b, in def b():", "x".repeat(1_201)) } to invalid,
        )
        refusals.forEach { (edit, expected) -> assertEquals(expected, refusal { describe(edit) }) }
    }

    @Test
    fun specUrlsAndPairComparators() {
        // The file name is lower-cased with its space turned into a hyphen, folder parts are
        // dropped even after a backslash, the extension is kept in lower case, and later
        // candidates add -2 and -3.
        assertEquals(
            listOf("api/user-service/openapi.yaml", "api/user-service-2/openapi.yaml", "api/user-service-3/openapi.yaml"),
            SpecUrlResolver.candidateUrls("docs\\User Service.YAML")!!.take(3).toList(),
        )
        // A generic name such as swagger gives plain api/openapi.json, and so does a name with no
        // usable characters.
        assertEquals(listOf("api/openapi.json", "api/openapi-2/openapi.json"), SpecUrlResolver.candidateUrls("specs/swagger.json")!!.take(2).toList())
        assertEquals(listOf("api/openapi.yml"), SpecUrlResolver.candidateUrls("+.yml")!!.take(1).toList())
        // A file without a spec extension, or with no extension at all, gives null.
        assertNull(SpecUrlResolver.candidateUrls("README.md"))
        assertNull(SpecUrlResolver.candidateUrls("openapi"))

        // Pairs sort by their second value; a and c tie on 1 and come out as a, c.
        assertEquals(listOf("a" to 1, "c" to 1, "b" to 2), listOf("b" to 2, "a" to 1, "c" to 1).sortedWith(SecondComparator()))
        // Ties on the length of the first value still come out with a before c, although c comes
        // first in the input.
        assertEquals(
            listOf("a" to 0, "c" to 0, "bb" to 0),
            listOf("bb" to 0, "c" to 0, "a" to 0).sortedWith(FirstComparator<String>(compareBy { it.first.length })),
        )
    }
}
