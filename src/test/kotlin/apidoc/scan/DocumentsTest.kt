/*
 * Drives ApiDocs end to end over small projects written into a temporary folder. It covers
 * building an OpenAPI document from a FastAPI app, diffing two versions of that app, and writing
 * one operation's description into existing JSON or YAML text. It also fills descriptions from a
 * chat model in batches and lists routes, shared dependencies and a Next.js route map. The diff
 * test builds its head project from the shared users fixture by string replacement, so editing the
 * fixture shifts several expectations at once.
 */
package apidoc.scan

import com.altatix.ai.AiServiceException
import com.altatix.ai.EndpointChatStandIn
import com.altatix.apidoc.ApiEvidence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The document functions, each run through [ApiDocs] on a small project. */
class DocumentsTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, so folders written by one test
     * never reach another.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Each project goes into its own subfolder, so one test can hold two projects, as the diff
     * test does with base and head.
     */
    private fun write(folder: String, vararg files: Pair<String, String>): Path = writeProject(dir.resolve(folder), *files)

    /**
     * read_user and create_user both depend on get_db, which in turn depends on settings, so
     * settings counts as used by both routes. STATUS is an unbound name, which leaves the health
     * route's status unresolved. The websocket route has no HTTP method.
     */
    private val users = """
        from fastapi import FastAPI, Depends
        from pydantic import BaseModel

        app = FastAPI()

        class User(BaseModel):
            name: str
            age: int

        def settings():
            return {}

        def get_db(config=Depends(settings)):
            return None

        @app.get("/users/{user_id}", response_model=User)
        def read_user(user_id: int, db=Depends(get_db)):
            return None

        @app.post("/users", status_code=201)
        def create_user(user: User, db=Depends(get_db)) -> User:
            return user

        @app.delete("/users/{user_id}", status_code=204)
        def delete_user(user_id: int):
            return None

        @app.get("/health", status_code=STATUS)
        def health():
            return None

        @app.websocket("/ws")
        async def feed(socket):
            await socket.accept()
    """.trimIndent()

    /**
     * Fails the test unless the block throws DiffException, and returns its code and message
     * joined by a space, e.g. "409 This operation already has a description.".
     */
    private fun refusal(block: () -> Unit): String = assertThrows(DiffException::class.java, block).let { "${it.code} ${it.message}" }

    /**
     * Walks nested maps key by key. Only the last key may be absent and give null; a missing or
     * non-map node earlier makes the cast throw.
     */
    private fun Any?.at(vararg keys: String): Any? = keys.fold(this) { node, key -> (node as Map<*, *>)[key] }

    @Test
    fun documentOfAFolder() {
        // config.json has neither an openapi nor a swagger key, so only the two real specs are
        // expected in existingSpecs.
        val folder = write(
            "app",
            "main.py" to users,
            "docs/openapi.yaml" to "openapi: '3.1'\ninfo: {title: old, version: '1'}\npaths: {}",
            "legacy/swagger.json" to """{"swagger": "2.0", "info": {"title": "old", "version": "1"}, "paths": {}}""",
            "config.json" to """{"name": "not a spec"}""",
        )
        val result = ApiDocs().document(folder, "Users", "1.0")
        val doc = result.document
        assertEquals(listOf("docs/openapi.yaml", "legacy/swagger.json"), result.existingSpecs)
        // info holds only the title and version passed to document, not those declared by the
        // existing specs.
        assertEquals(mapOf("title" to "Users", "version" to "1.0"), doc["info"])
        // The websocket route /ws is left out of paths, and GET and DELETE of /users/{user_id}
        // share one path key.
        assertEquals(setOf("/users/{user_id}", "/users", "/health"), (doc.at("paths") as Map<*, *>).keys)
        val read = doc.at("paths", "/users/{user_id}", "get")
        assertEquals(listOf("fastapi"), read.at("tags"))
        // db is bound through Depends, so it is not a parameter; only user_id is listed.
        assertEquals("user_id", (read.at("parameters") as List<*>).single().at("name"))
        // The 200 response schema is built from response_model=User, hence its name and age
        // fields.
        assertEquals(setOf("name", "age"), (read.at("responses", "200", "content", "application/json", "schema", "properties") as Map<*, *>).keys)
        assertEquals("main.py", (read.at("x-source") as ApiEvidence).file)
        assertTrue(doc.at("paths", "/users", "post", "requestBody", "content", "application/json") != null)
        // create_user sets status_code=201, so no 200 entry is added beside it.
        assertEquals(setOf("201"), (doc.at("paths", "/users", "post", "responses") as Map<*, *>).keys)
        // 204 carries no body; an unresolved status is filed under default.
        assertEquals(mapOf("description" to "Declared response"), doc.at("paths", "/users/{user_id}", "delete", "responses", "204"))
        val health = doc.at("paths", "/health", "get")
        assertEquals(setOf("default"), (health.at("responses") as Map<*, *>).keys)
        assertTrue("Response status is unresolved" in (health.at("x-unresolved") as List<*>))

        // Both formats must parse back to the same tree, and the YAML must open with openapi
        // 3.0.3.
        val json = OpenApiDocuments.serialize(doc, "json")
        val yaml = OpenApiDocuments.serialize(doc, "yaml")
        assertTrue(yaml.startsWith("openapi: 3.0.3\n"))
        assertEquals(OpenApiDocuments.readDocument(json), OpenApiDocuments.readDocument(yaml))
        assertEquals("400 API document format must be json or yaml.", refusal { OpenApiDocuments.serialize(doc, "xml") })
    }

    @Test
    fun contractDiffOfTwoFolders() {
        // Head differs from base in several ways. In User, age becomes str and email is added.
        // read_user's path variable is renamed and it gains a limit argument. create_user moves to
        // 202 and drops its dependency. The delete route becomes put, and /ws moves to /feed.
        val base = write("base", "main.py" to users)
        val head = write(
            "head",
            "main.py" to users
                .replace("    age: int", "    age: str\n    email: str")
                .replace("/users/{user_id}\", response_model", "/users/{id}\", response_model")
                .replace("def read_user(user_id: int, db=Depends(get_db))", "def read_user(id: int, limit: int, db=Depends(get_db))")
                .replace("status_code=201)\ndef create_user(user: User, db=Depends(get_db))", "status_code=202)\ndef create_user(user: User)")
                .replace("@app.delete", "@app.put")
                .replace("\"/ws\"", "\"/feed\""),
        )
        // Removals come first, then changes, then additions. A changed method (DELETE to PUT) or a
        // moved websocket counts as one removal plus one addition. GET /users/{id} is instead
        // matched to its old path and reported as changed. Dropping get_db also drops settings,
        // which was reached only through it.
        val result = ApiDocs().compare(base, head)
        assertEquals(base.toString() to head.toString(), result.base to result.head)
        // The new User field and type show up in both the request body and the response. limit is
        // not in the path, so it is a query parameter.
        assertEquals(
            listOf(
                "removed DELETE /users/{user_id}" to emptyList(),
                "removed WS /ws" to emptyList(),
                "changed POST /users" to listOf(
                    "Request body field `age`: integer → string", "Request body field `email` added, required",
                    "Response field `age`: integer → string", "Response field `email` added, required",
                    "Status 201 → 202", "Dependency `get_db` removed", "Dependency `settings` removed",
                ),
                "changed GET /users/{id}" to listOf(
                    "Path /users/{user_id} → /users/{id}", "Parameter `id` (path) added, required",
                    "Parameter `limit` (query) added, required", "Parameter `user_id` (path) removed",
                    "Response field `age`: integer → string", "Response field `email` added, required",
                ),
                "added WS /feed" to emptyList(),
                "added PUT /users/{user_id}" to emptyList(),
            ),
            result.changes.map { "${it.kind} ${it.method} ${it.path}" to it.changes },
        )
    }

    @Test
    fun descriptionWrittenIntoADocument() {
        val docs = ApiDocs()
        // Each expected output is the input with one line or entry added, so all other text,
        // including the non-ASCII summary, must survive unchanged. The method matches regardless
        // of case, and the new line goes above the operation's first key, with inner quotes
        // escaped.
        val block = "openapi: 3.0.3\npaths:\n  /a:\n    get:\n      summary: \"é 😀\"\n      responses: {}\n"
        assertEquals(
            block.replace("      summary", "      description: \"Reads \\\"a\\\"\"\n      summary"),
            docs.describe(block, "GET", "/a", "Reads \"a\""),
        )
        // In flow style the description becomes the first entry inside the operation's braces,
        // whether or not entries already exist.
        val flow = "paths:\n  /a:\n    get: {responses: {}}\n    post: {}\n"
        assertEquals(flow.replace("get: {", "get: {\"description\": \"x\", "), docs.describe(flow, "get", "/a", "x"))
        assertEquals(flow.replace("post: {}", "post: {\"description\": \"x\"}"), docs.describe(flow, "post", "/a", "x"))
        val json = """{"paths": {"/a": {"get": {"responses": {}}}}}"""
        assertEquals(json.replace("\"get\": {", "\"get\": {\"description\": \"x\", "), docs.describe(json, "get", "/a", "x"))
        // A description key with no value counts as absent and is filled in rather than refused.
        val blank = "paths:\n  /a:\n    get:\n      description:\n      responses: {}\n"
        assertEquals(blank.replace("description:", "description: \"x\""), docs.describe(blank, "get", "/a", "x"))

        // Each case calls describe with method get. /b is absent from block. Turning summary into
        // description makes one already exist. /a is an anchor aliased by /b, so an edit would
        // reach both. The unclosed flow sequence cannot be parsed.
        val refusals = mapOf(
            (block to "/b") to "422 The selected operation was not found in the document.",
            (block.replace("summary", "description") to "/a") to "409 This operation already has a description.",
            ("paths:\n  /a: &op\n    get: {}\n  /b: *op\n" to "/a") to "422 This operation uses a shared YAML anchor. Edit its description in the file.",
            ("paths: [\n" to "/a") to "422 The API document could not be parsed. Check its JSON or YAML syntax.",
        )
        refusals.forEach { (input, expected) -> assertEquals(expected, refusal { docs.describe(input.first, "get", input.second, "x") }) }
    }

    @Test
    fun descriptionsFromAChatModel() {
        // Thirteen routes, one more than a batch of twelve, so the second request carries a single
        // endpoint.
        val routes = (1..13).joinToString("\n") { "@app.get(\"/r$it\")\ndef route_$it():\n    return None\n" }
        val folder = write("app", "main.py" to "from fastapi import FastAPI\n\napp = FastAPI()\n\n$routes")
        val model = EndpointChatStandIn()
        val document = ApiDocs(ChatEndpointDescriber(model)).document(folder, "Routes", "1").document
        // Twelve endpoints go into each request.
        assertEquals(listOf(12, 1), model.requests.map { Regex("\"id\"").findAll(it.messages().last().toString()).count() })
        (1..13).forEach {
            // Every route, including the one sent in the second batch, gets a description written
            // into its GET operation.
            assertEquals("GET /r$it, in def route_$it():", document.at("paths", "/r$it", "get", "description"))
        }
        // With the model unavailable, document fails with AI_OFF and the model records no request
        // at all.
        val off = EndpointChatStandIn(available = false)
        val error = assertThrows(AiServiceException::class.java) { ApiDocs(ChatEndpointDescriber(off)).document(folder, "Routes", "1") }
        assertEquals("AI_OFF" to "AI is off. Choose a model provider in Settings.", error.code to error.message)
        assertEquals(0, off.requests.size)
    }

    @Test
    fun routesSharedDependenciesAndRouteMap() {
        // Unlike the OpenAPI document, endpoints also lists the websocket route, marked by its
        // websocket flag.
        val list = ApiDocs().endpoints(write("api", "main.py" to users))
        assertEquals(
            setOf("GET /users/{user_id}", "POST /users", "DELETE /users/{user_id}", "GET /health", "WS /ws"),
            list.routes.map { "${it.method} ${it.path}" }.toSet(),
        )
        assertTrue(list.routes.single { it.method == "WS" }.websocket)
        // settings is reached only through get_db, yet it is shared by the same two routes.
        // delete_user has no dependency and appears under neither.
        assertEquals(
            listOf("get_db" to listOf("GET /users/{user_id}", "POST /users"), "settings" to listOf("GET /users/{user_id}", "POST /users")),
            list.shared.map { it.name to it.routes },
        )

        // next.config.js marks the folder as a Next.js app. The [id] folder becomes {id}, and save
        // counts as an action because its file starts with "use server".
        val web = write(
            "web",
            "next.config.js" to "module.exports = {}",
            "app/users/[id]/page.tsx" to """
                import { save } from "../../actions"
                export default function UserPage() { return <form action={save} /> }
            """,
            "app/actions.ts" to """
                "use server"
                export async function save(data: FormData) {}
            """,
        )
        val map = ApiDocs().routeMap(web)
        assertEquals(listOf("/users/{id}" to "UserPage"), map.pages.map { it.path to it.component })
        assertEquals(listOf("save"), map.actions.map { it.name })
    }
}
