package apidoc.scan

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class JvmScannersTest {
    /**
     * JUnit injects a fresh directory before each test, so files written by one test never reach
     * another scan.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Each pair is a relative path and its file text; scanProject gets the temp directory plus
     * those pairs.
     */
    private fun scan(vararg files: Pair<String, String>) = scanProject(dir, *files)

    /**
     * Encodes an endpoint as "framework METHOD path status", for example "spring POST /api/users
     * 201"; a status the scanner could not settle prints as "null".
     */
    private fun ApiScan.routes() = endpoints.map { "${it.framework} ${it.method} ${it.path} ${it.status}" }.toSet()

    /**
     * single fails the test when no endpoint or more than one endpoint has that method and path,
     * so each lookup also asserts uniqueness.
     */
    private fun ApiScan.endpoint(method: String, path: String) = endpoints.single { it.method == method && it.path == path }

    /**
     * Encodes each parameter as "location name required", for example "query q false".
     */
    private fun ApiEndpoint.params() = parameters.map { "${it.location} ${it.name} ${it.required}" }.toSet()

    /**
     * Returns the key set of a schema's "properties" map; a null schema or a schema without
     * "properties" makes the cast throw, which fails the test.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any>?.properties() = (this?.get("properties") as Map<String, Any>).keys

    /**
     * Spring Java controllers: each route is expected once per class prefix, so /api and /v2
     * double every mapping.
     */
    @Test
    fun springJavaControllers() {
        val scan = scan(
            "src/UserController.java" to """
                package demo;

                import org.springframework.http.HttpStatus;
                import org.springframework.http.ResponseEntity;
                import org.springframework.web.bind.annotation.*;

                @RestController
                @RequestMapping({"/api", "/v2"})
                public class UserController {
                    @GetMapping("/users/{id}")
                    public User get(@PathVariable("id") long key, @RequestParam(required = false) String q,
                                    @RequestHeader("X-Trace") String trace, @CookieValue(defaultValue = "x") String session) {
                        return null;
                    }

                    @PostMapping(path = "/users")
                    @ResponseStatus(HttpStatus.CREATED)
                    public User create(@RequestBody User user) { return user; }

                    @RequestMapping(value = "/users/{id}", method = {RequestMethod.PUT, RequestMethod.PATCH})
                    public ResponseEntity<User> update(@PathVariable long id, @RequestBody(required = false) User user) {
                        return ResponseEntity.accepted().body(user);
                    }

                    @RequestMapping("/any")
                    public void any() {}

                    @GetMapping(BASE + "/x")
                    public void dynamic() {}

                    @DeleteMapping("/files/**")
                    public void wild() {}
                }
            """,
            "src/User.java" to "package demo; public record User(long id, String name) {}",
        )
        assertEquals(
            listOf("GET", "PUT", "PATCH").flatMap { m -> listOf("/api", "/v2").map { "spring $m $it/users/{id} ${if (m == "GET") 200 else 202}" } }.toSet() +
                setOf("spring POST /api/users 201", "spring POST /v2/users 201"),
            scan.routes(),
        )
        val get = scan.endpoint("GET", "/api/users/{id}")
        // The path name comes from @PathVariable("id"), not the Java name key. required = false
        // makes q optional, and a defaultValue makes the cookie optional; the header has neither,
        // so it stays required.
        assertEquals(setOf("path id true", "query q false", "header X-Trace true", "cookie session false"), get.params())
        assertEquals(setOf("id", "name"), get.responseSchema.properties())
        val create = scan.endpoint("POST", "/api/users")
        // The body schema is read from the User record components id and name, and a plain
        // @RequestBody is required.
        assertEquals(setOf("id", "name") to true, create.requestSchema.properties() to create.requestRequired)
        // @RequestBody(required = false) on update turns requestRequired off for every expanded
        // route, including PUT under /v2.
        assertEquals(false, scan.endpoint("PUT", "/v2/users/{id}").requestRequired)
        assertEquals(
            listOf("UNRESOLVED_MAPPING 25", "UNRESOLVED_MAPPING 28", "UNSUPPORTED_PATH 31", "UNSUPPORTED_PATH 31"),
            scan.diagnostics.map { "${it.code} ${it.source?.startLine}" },
        )
    }

    /** Two annotations on a top-level class followed by more code: tree-sitter-kotlin 0.3.8 misreads them unless the parse is mended. */
    @Test
    fun springKotlinControllers() {
        // Kotlin variant: nullability decides whether a query parameter is required, and the
        // second class puts both annotations on one line.
        val scan = scan(
            "Users.kt" to """
                package demo

                import org.springframework.http.HttpStatus
                import org.springframework.http.ResponseEntity
                import org.springframework.web.bind.annotation.*

                @RestController
                @RequestMapping("/api")
                class UserController(private val service: UserService) {
                    @GetMapping("/users/{id}")
                    fun get(@PathVariable id: Long, @RequestParam("q") query: String?, @RequestParam size: Int): User = service.find(id)

                    @PostMapping("/users")
                    fun create(@RequestBody user: User): ResponseEntity<User> = ResponseEntity.created(uri).body(user)
                }

                @RestController @RequestMapping(path = ["/a", "/b"])
                class Other {
                    @RequestMapping(value = ["/c"], method = [RequestMethod.GET, RequestMethod.POST])
                    @ResponseStatus(HttpStatus.NO_CONTENT)
                    fun both() {}
                }

                data class User(val id: Long, val name: String?)
            """,
        )
        // ResponseEntity.created(...) yields 201 without any @ResponseStatus.
        // @ResponseStatus(NO_CONTENT) applies to every method and prefix pair of Other, giving
        // four 204 routes.
        assertEquals(
            setOf("spring GET /api/users/{id} 200", "spring POST /api/users 201") +
                listOf("GET", "POST").flatMap { m -> listOf("/a", "/b").map { "spring $m $it/c 204" } },
            scan.routes(),
        )
        val get = scan.endpoint("GET", "/api/users/{id}")
        // query is String? so q is optional, while size: Int is required even though its
        // annotation gives no name.
        assertEquals(setOf("path id true", "query q false", "query size true"), get.params())
        assertEquals(setOf("id", "name"), get.responseSchema.properties())
        // The source line is the @GetMapping line (10), not the fun line that follows it.
        assertEquals("Users.kt" to 10, get.source.file to get.source.startLine)
    }

    @Test
    fun micronautJavaAndKotlinControllers() {
        val scan = scan(
            "Pets.java" to """
                import io.micronaut.http.HttpResponse;
                import io.micronaut.http.annotation.*;

                @Controller(value = "/pets")
                public class Pets {
                    @Get(uri = "/{name}")
                    public Pet get(@PathVariable String name, @CookieValue("sid") String sid) { return null; }

                    @Patch("/{name}")
                    public HttpResponse<Pet> patch(String name, @Body Pet pet) { return HttpResponse.ok(pet); }

                    @Delete("/{name}")
                    public HttpResponse<Void> remove(String name) { return HttpResponse.noContent(); }
                }

                record Pet(String name) {}
            """,
            "Books.kt" to """
                import io.micronaut.http.HttpResponse
                import io.micronaut.http.annotation.*

                @Controller("/books")
                class BookController {
                    @Get("/{id}")
                    fun get(@PathVariable id: Long, @QueryValue sort: String?, @Header("X-Id") xid: String): Book = Book(id)

                    @Post
                    @Status(HttpStatus.CREATED)
                    fun add(@Body book: Book): Book = book

                    @Put(uri = "/{id}")
                    fun put(id: Long, @Body book: Book): HttpResponse<Book> = HttpResponse.accepted()
                }

                data class Book(val id: Long)
            """,
        )
        // HttpResponse.ok gives 200, noContent 204 and accepted 202; @Status(HttpStatus.CREATED)
        // gives 201 for the bare @Post.
        assertEquals(
            setOf(
                "micronaut GET /pets/{name} 200", "micronaut PATCH /pets/{name} 200", "micronaut DELETE /pets/{name} 204",
                "micronaut GET /books/{id} 200", "micronaut POST /books 201", "micronaut PUT /books/{id} 202",
            ),
            scan.routes(),
        )
        // A cookie without a default stays required, unlike Spring's @CookieValue(defaultValue =
        // ...).
        assertEquals(setOf("path name true", "cookie sid true"), scan.endpoint("GET", "/pets/{name}").params())
        assertEquals(setOf("path id true", "query sort false", "header X-Id true"), scan.endpoint("GET", "/books/{id}").params())
        // An unannotated name parameter does not block body detection; the @Body parameter
        // supplies the request schema from the Pet record.
        assertEquals(setOf("name"), scan.endpoint("PATCH", "/pets/{name}").requestSchema.properties())
        assertEquals(setOf("id"), scan.endpoint("PUT", "/books/{id}").requestSchema.properties())
    }

    /**
     * Ktor routing DSL: nested route blocks join their paths, and constants are followed through
     * string templates and + concatenation.
     */
    @Test
    fun ktorRoutes() {
        // ${'$'} puts a literal dollar sign into the snippet, so USERS reads "$API/users" in the
        // scanned file and the scanner resolves it to /api/users.
        val scan = scan(
            "App.kt" to """
                import io.ktor.http.HttpStatusCode
                import io.ktor.server.routing.*

                const val API = "/api"
                val USERS = "${'$'}API/users"

                data class Item(val id: Int, val title: String)

                fun Application.module() {
                    routing {
                        route(USERS) {
                            get {
                                call.request.queryParameters["q"]
                                call.respond(listOf(Item(1, "a")))
                            }
                            post("/{id}") {
                                call.receive<Item>()
                                call.respond(HttpStatusCode.Created, Item(2, "b"))
                            }
                        }
                        get("/health") { call.respondText("ok") }
                        route("/outer") { route("/inner") { patch { } } }
                        webSocket(API + "/ws") { }
                        if (enabled) { delete("/x") { call.respond(HttpStatusCode.NoContent) } }
                        get(path) { }
                    }
                }

                fun Route.extra() {
                    put("/extra/{id}") { call.respond(HttpStatusCode.Accepted, Item(3, "c")) }
                }
            """,
        )
        // patch under route("/outer") { route("/inner") } never responds, so its status is null.
        // webSocket becomes a socket, not an endpoint, and get(path) with an unknown variable
        // yields no route.
        assertEquals(
            setOf(
                "ktor GET /api/users 200", "ktor POST /api/users/{id} 201", "ktor GET /health 200", "ktor DELETE /x 204",
                "ktor PUT /extra/{id} 202", "ktor PATCH /outer/inner null",
            ),
            scan.routes(),
        )
        val list = scan.endpoint("GET", "/api/users")
        assertEquals(setOf("query q false"), list.params())
        // respond(listOf(Item(...))) yields an array schema rather than an object.
        assertEquals("array", list.responseSchema?.get("type"))
        val post = scan.endpoint("POST", "/api/users/{id}")
        // The POST body comes from receive<Item>() and the response from the second argument of
        // respond(HttpStatusCode.Created, ...), so both share Item's properties.
        assertEquals(setOf("id", "title") to setOf("id", "title"), post.requestSchema.properties() to post.responseSchema.properties())
        // respondText maps to a plain string schema with the text/plain media type.
        assertEquals("text/plain" to mapOf("type" to "string"), scan.endpoint("GET", "/health").let { it.responseMediaType to it.responseSchema })
        // A route inside an if block is still listed, with a note that it may not be registered.
        assertEquals(true, "Route registration is conditional" in scan.endpoint("DELETE", "/x").unresolved)
        assertEquals(listOf("DYNAMIC_ROUTE 25"), scan.diagnostics.map { "${it.code} ${it.source?.startLine}" })
        // API + "/ws" is joined from the constant and the literal.
        assertEquals(listOf("/api/ws"), scan.sockets.map { it.path })
    }

    /**
     * Spring status and binding edge cases: conflicting statuses, a numeric code, an unmapped
     * HttpStatus constant, a class-level status, and classes the scanner must skip.
     */
    @Test
    fun controllerStatusAndBindingRules() {
        val scan = scan(
            "Rules.java" to """
                import org.springframework.http.ResponseEntity;
                import org.springframework.web.bind.annotation.*;

                @RestController
                public class Rules {
                    @GetMapping("/both")
                    public ResponseEntity<String> both(boolean f) { return f ? ResponseEntity.ok("a") : ResponseEntity.created(u).build(); }

                    @PostMapping("/teapot")
                    @ResponseStatus(code = 418)
                    public void teapot(@RequestParam(name = NAME) String x) {}

                    @PutMapping("/odd")
                    @ResponseStatus(HttpStatus.IM_USED)
                    public void odd() {}
                }

                @RestController
                @ResponseStatus(HttpStatus.ACCEPTED)
                class Accepting { @DeleteMapping("/class-status") public void remove() {} }

                @Controller
                class Plain { @GetMapping("/plain") public String plain() { return ""; } }
            """,
            "NoImport.java" to "@RestController class NoImport { @GetMapping(\"/none\") public void none() {} }",
        )
        // /both has two factory calls (ok and created), so its status is null. IM_USED produces
        // null rather than a number. The class-level ACCEPTED applies to the method under it.
        // Plain @Controller and the file without a Spring import produce no routes.
        assertEquals(
            setOf("spring GET /both null", "spring POST /teapot 418", "spring PUT /odd null", "spring DELETE /class-status 202"),
            scan.routes(),
        )
        val teapot = scan.endpoint("POST", "/teapot")
        // @RequestParam(name = NAME) has a non-literal name, so the parameter is dropped and a
        // note is appended as the last unresolved entry.
        assertEquals(emptySet<String>() to "Binding name for x is unresolved", teapot.params() to teapot.unresolved.last())
        assertEquals("Response status is unresolved", scan.endpoint("GET", "/both").unresolved.last())
    }

    /**
     * Ktor receivers and constants: only Route receivers register routes, and paths that cannot be
     * read as one static string turn into diagnostics.
     */
    @Test
    fun ktorReceiversConstantsAndDiagnostics() {
        val scan = scan(
            "Routes.kt" to """
                import io.ktor.server.routing.*

                val DUP = "/a"
                val DUP = "/b"
                val ESC = "/x\ty"

                fun setup(r: Route, app: Application) {
                    r.get("/r") { call.respond(HttpStatusCode.OK, "x"); call.respond(HttpStatusCode.Created, "y") }
                    app.get("/app") { }
                    r.route("/p", HttpMethod.Get) { get("/q") { } }
                    r.get("/opt/{id?}") { }
                    r.get(DUP) { }
                    r.get(ESC) { }
                    r.post("/made") { call.respond(HttpStatusCode(299, "x"), Foo()) }
                }
            """,
        )
        // Two respond calls with OK and Created leave /r without a status. HttpStatusCode(299,
        // "x") gives 299. app.get on an Application receiver yields neither a route nor a
        // diagnostic.
        assertEquals(setOf("ktor GET /r null", "ktor POST /made 299"), scan.routes())
        assertEquals(
            listOf("DYNAMIC_ROUTE 10", "UNSUPPORTED_PATH 11", "DYNAMIC_ROUTE 12", "DYNAMIC_ROUTE 13"),
            scan.diagnostics.map { "${it.code} ${it.source?.startLine}" },
        )
    }

    /** Kotlin annotations sit in a `modifiers` node; a default is a `=` child, not any `=` in the text. */
    @Test
    fun jvmModelSchemas() {
        // Jackson and kotlinx naming: the class-level @JsonNaming beats the global strategy, and
        // per-field annotations beat both.
        val scan = scan(
            "Model.kt" to """
                import org.springframework.web.bind.annotation.*

                @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy::class)
                data class Profile(
                    @JsonProperty(value = "user_name") val userName: String,
                    @field:JsonIgnore val secret: String,
                    @NotNull val nickName: String? = null,
                    @SerialName("mail") val emailAddress: String = "",
                    val page: Page<Tag>,
                    val status: Status,
                )

                data class Page<T>(val items: List<T>, val totalCount: Int)

                data class Tag(val tagName: String)

                enum class Status { @SerialName("on") ACTIVE, INACTIVE }

                @JsonSerialize(using = TagSerializer::class)
                data class Custom(val a: Int)

                @RestController
                class ProfileController {
                    @GetMapping("/profile") fun profile(): Profile = TODO()
                    @GetMapping("/point") fun point(): Point = TODO()
                    @GetMapping("/legacy") fun legacy(): Legacy = TODO()
                    @GetMapping("/custom") fun custom(): Custom = TODO()
                }
            """,
            "Point.java" to "public record Point(int x, int y) {}",
            "Legacy.java" to "public class Legacy { public String firstName; static int COUNT; }",
            "src/main/resources/application.yml" to "spring:\n  jackson:\n    property-naming-strategy: SNAKE_CASE",
            "application-dev.properties" to "spring.jackson.property-naming-strategy=${'$'}{NAMING:KEBAB_CASE}",
        )
        val profile = scan.endpoint("GET", "/profile").responseSchema!!
        // secret is dropped by @field:JsonIgnore. userName takes its @JsonProperty value and
        // emailAddress its @SerialName, while nickName gets the class's kebab case.
        assertEquals(setOf("user_name", "nick-name", "mail", "page", "status"), profile.properties())
        // nickName is nullable with a null default but still required because of @NotNull;
        // emailAddress has a default and is optional.
        assertEquals(listOf("user_name", "nick-name", "page", "status"), profile["required"])
        @Suppress("UNCHECKED_CAST")
        val props = profile["properties"] as Map<String, Map<String, Any>>
        // @SerialName on an enum constant renames that value only.
        assertEquals(listOf("on", "INACTIVE"), props.getValue("status")["enum"])
        // Page has no @JsonNaming, so totalCount follows the snake_case strategy from
        // application.yml. The ${NAMING:KEBAB_CASE} placeholder in the dev profile does not take
        // effect here.
        assertEquals(setOf("items", "total_count"), props["page"].properties())
        // Page<Tag> is expanded by substituting Tag for T, so items is an array whose element
        // schema holds tag_name.
        assertEquals(mapOf("tag_name" to mapOf("type" to "string")), (props.getValue("page")["properties"] as Map<*, *>).let {
            ((it["items"] as Map<*, *>)["items"] as Map<*, *>)["properties"]
        })
        val point = scan.endpoint("GET", "/point").responseSchema!!
        // Java record components become properties but produce no "required" list.
        assertEquals(setOf("x", "y") to null, point.properties() to point["required"])
        // A plain Java class with public fields is flagged rather than modeled.
        assertEquals(
            "Java bean/getter serialization for Legacy is unresolved; use a record or an existing spec",
            scan.endpoint("GET", "/legacy").responseSchema?.get("x-unresolved"),
        )
        // @JsonSerialize replaces the whole schema with a single x-unresolved note.
        assertEquals(mapOf("x-unresolved" to "Custom serialization/validation on Custom needs review"), scan.endpoint("GET", "/custom").responseSchema)
    }

    /** A decorator's first child is its `@` token; the path is read from the call after it. */
    @Test
    fun webSocketEndpoints() {
        // Sockets are collected across languages, both from annotations and decorators and from
        // call sites.
        val scan = scan(
            "Chat.java" to "@ServerEndpoint(\"/chat/{room}\")\npublic class Chat {}",
            "Feed.kt" to """
                import io.ktor.server.websocket.*
                const val BASE = "/ws"

                @ServerWebSocket("/feed")
                class Feed

                fun Application.sockets() {
                    routing { webSocket("${'$'}BASE/live") { } }
                }
            """,
            "app.py" to "from quart import Quart\napp = Quart(__name__)\n\n@app.websocket(\"/quart\")\nasync def ws(): pass",
            "gateway.ts" to """
                @WebSocketGateway('/events')
                export class EventsGateway {}
                @WebSocketGateway({ namespace: 'chat' })
                export class ChatGateway {}
                io.socket("/io");
                socket("relative");
            """,
        )
        // The namespace object form of @WebSocketGateway gives a socket with a null path.
        // socket("relative") is absent, while io.socket("/io") is present.
        assertEquals(
            setOf(
                "Chat.java /chat/{room}", "Feed.kt /feed", "Feed.kt /ws/live", "app.py /quart",
                "gateway.ts /events", "gateway.ts null", "gateway.ts /io",
            ),
            scan.sockets.map { "${it.source.file} ${it.path}" }.toSet(),
        )
    }

    /** Nested shapes, targets, decorated names, literal arguments and kebab names are read as the comments say. */
    @Test
    fun entryPoints() {
        // Entry points: scheduled jobs, message listeners, GraphQL operations, gRPC services and
        // CLI commands across Java, Kotlin, Python, TypeScript, Go and Rust.
        val scan = scan(
            "Jobs.java" to """
                public class Jobs {
                    @Scheduled(cron = "0 0 * * *")
                    public void nightly() {}

                    @KafkaListener("orders")
                    public void onOrder(String msg) {}

                    @QueryMapping
                    public String users() { return ""; }

                    @QueryMapping("allBooks")
                    public String books() { return ""; }

                    static class GreeterImpl extends GreeterGrpc.GreeterImplBase {}
                }
            """,
            "Cli.kt" to """
                class MigrateDbCommand : CliktCommand() { override fun run() {} }
                class Serve : CliktCommand(name = "serve-all") { override fun run() {} }
                class Tasks {
                    @Scheduled(fixedRate = 1000)
                    fun tick() {}
                }
            """,
            "tasks.py" to """
                @shared_task
                def send_mail(to): pass

                @app.task(bind=True)
                def resize(self): pass

                def register(server):
                    add_GreeterServicer_to_server(Greeter(), server)

                @cli.command("sync")
                def sync_all(): pass
            """,
            "cli.ts" to """
                import { Worker } from 'bullmq';
                program.command("serve <port>").action(() => {});
                yargs.command("build", "builds");
                cron.schedule("*/5 * * * *", () => {});
                const w = new Worker("emails", async job => {});
                class Resolver {
                  @Query(() => [String], { name: "things" })
                  items() { return []; }
                }
            """,
            "main.go" to """
                package main

                var rootCmd = &cobra.Command{Use: "migrate [flags]"}

                func main() {
                    pb.RegisterGreeterServer(s, &server{})
                }
            """,
            "main.rs" to """
                use clap::Subcommand;

                #[derive(Subcommand)]
                enum Commands {
                    /// Adds one
                    AddItem,
                    #[command(name = "rm")]
                    RemoveAll,
                }
            """,
        )
        // The rules at work here: a Command suffix is dropped and the rest kebab-cased
        // (MigrateDbCommand gives migrate-db), and argument placeholders after the first word are
        // cut ("serve <port>" gives serve). An explicit name (allBooks, serve-all, rm, things)
        // wins over the declared one. The Python command keeps the function name and puts "sync"
        // in detail, and a cron string fills both name and detail.
        assertEquals(
            setOf(
                "Jobs.java scheduled nightly 0 0 * * *", "Jobs.java job onOrder orders", "Jobs.java graphql users query",
                "Jobs.java graphql allBooks query", "Jobs.java rpc-serves Greeter null",
                "Cli.kt command migrate-db null", "Cli.kt command serve-all null", "Cli.kt scheduled tick null",
                "tasks.py job send_mail null", "tasks.py job resize null", "tasks.py rpc-serves Greeter null",
                "tasks.py command sync_all sync",
                "cli.ts command serve null", "cli.ts command build null", "cli.ts scheduled */5 * * * * */5 * * * *",
                "cli.ts job emails BullMQ worker", "cli.ts graphql things query",
                "main.go command migrate null", "main.go rpc-serves Greeter null",
                "main.rs command add-item null", "main.rs command rm null",
            ),
            scan.entries.map { "${it.source.file} ${it.kind} ${it.name} ${it.detail}" }.toSet(),
        )
        // The span runs from the @Scheduled line (2) through the method line (3).
        assertEquals(2 to 3, scan.entries.single { it.name == "nightly" }.source.let { it.startLine to it.endLine })
    }
}
