/*
 * Checks what the Go scanner finds in small Go sources. It covers routes from net/http patterns
 * and the gin, echo, chi and fiber routers with their group prefixes, RPC endpoints from grpc and
 * connect handler methods, the gqlgen query handler, and JSON schemas built from struct fields and
 * tags. Each test writes files into the temporary folder and scans it. Routes are compared as
 * framework, method and path strings, and diagnostics as code plus file:location. Locations count
 * the package line as 1, so adding or removing a line in a snippet shifts the expected
 * diagnostics.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class GoScannerTest {
    @TempDir
    lateinit var dir: Path

    private fun scan(vararg files: Pair<String, String>) = scanProject(dir, *files)

    /**
     * Keeps the framework in the key, so equal method and path pairs from two frameworks stay
     * apart, while exact duplicates collapse in the set.
     */
    private fun ApiScan.routes() = endpoints.map { "${it.framework} ${it.method} ${it.path}" }.toSet()

    @Test
    fun netHttpPatternsAndDiagnostics() {
        // Go's method-prefixed patterns such as "GET /users/{id}" give routes. main.go:9 is
        // Handle("/health"), whose pattern names no method, and main.go:10 is the HandleFunc with
        // a variable pattern. Neither yields a route; both are reported as UNRESOLVED_METHOD.
        val scan = scan(
            "main.go" to """
                package main

                import "net/http"

                func main() {
                    http.HandleFunc("GET /users/{id}", getUser)
                    mux := http.NewServeMux()
                    mux.HandleFunc("POST /users", createUser)
                    mux.Handle("/health", health)
                    mux.HandleFunc(pattern, other)
                    http.ListenAndServe(":8080", mux)
                }
            """,
        )
        assertEquals(setOf("net/http GET /users/{id}", "net/http POST /users"), scan.routes())
        assertEquals(setOf("UNRESOLVED_METHOD main.go:9", "UNRESOLVED_METHOD main.go:10"), scan.codes())
    }

    @Test
    fun ginEchoChiAndFiberRoutersWithPrefixes() {
        // gin's :id becomes {id}, and v1's group prefix /api/v1 is prepended. gin.go:9 is the
        // *path wildcard, reported as unsupported, and gin.go:10 is the prefix+"/x" concatenation,
        // reported as dynamic. Neither becomes a route.
        val scan = scan(
            "gin.go" to """
                package api

                import "github.com/gin-gonic/gin"

                func Routes() {
                    r := gin.Default()
                    v1 := r.Group("/api/v1")
                    v1.GET("/users/:id", getUser)
                    r.GET("/files/*path", files)
                    r.DELETE(prefix+"/x", remove)
                }
            """,
            "echo.go" to """
                package api

                import "github.com/labstack/echo/v4"

                func Start() {
                    e := echo.New()
                    e.PUT("/users/:id", update)
                }
            """,
            "chi.go" to """
                package api

                import "github.com/go-chi/chi/v5"

                func Router() {
                    r := chi.NewRouter()
                    r.Route("/orders", func(r chi.Router) {
                        r.Get("/{id}", show)
                        a := r.With(auth)
                        a.Post("/{id}/pay", pay)
                    })
                    mountAdmin(r)
                }

                func mountAdmin(r chi.Router) {
                    r.Delete("/cache", clear)
                }
            """,
            "fiber.go" to """
                package api

                import "github.com/gofiber/fiber/v2"

                func Serve() {
                    app := fiber.New()
                    app.Patch("/items/:id", patch)
                }
            """,
        )
        assertEquals(
            setOf(
                "gin GET /api/v1/users/{id}", "echo PUT /users/{id}", "chi GET /orders/{id}",
                "chi POST /orders/{id}/pay", "chi DELETE /cache", "fiber PATCH /items/{id}",
            ),
            scan.routes(),
        )
        assertEquals(setOf("UNSUPPORTED_PATH gin.go:9", "DYNAMIC_ROUTE gin.go:10"), scan.codes())
        // chi's Route closure adds /orders to its r and also to a, derived from r by With.
        // mountAdmin's r is a plain parameter, so /cache is listed without a prefix and carries a
        // note that the closure's routes lack.
        val notes = scan.endpoints.associate { it.path to it.unresolved }
        assertTrue("Router parameter may be mounted under an unresolved caller prefix" in notes.getValue("/cache"))
        assertTrue(notes.getValue("/orders/{id}").none { it.startsWith("Router parameter") })
    }

    @Test
    fun grpcConnectAndGqlgen() {
        // SayHello becomes POST /Greeter/SayHello, its service named from the embedded
        // UnimplementedGreeterServer, while the lower-case log method is skipped. Connect's Greet
        // on GreetServer becomes /Greet/Greet. The gqlgen handler served on /query becomes POST
        // /query.
        val scan = scan(
            "pb/hello.pb.go" to """
                package pb

                type HelloRequest struct {
                    state protoimpl.MessageState
                    Name string `protobuf:"bytes,1,opt,name=name,proto3" json:"name,omitempty"`
                }

                type HelloReply struct {
                    Message string `json:"message,omitempty"`
                }
            """,
            "server/grpc.go" to """
                package server

                import (
                    "context"
                    "google.golang.org/grpc"
                    pb "example.com/hello/pb"
                )

                type server struct {
                    pb.UnimplementedGreeterServer
                }

                func (s *server) SayHello(ctx context.Context, in *pb.HelloRequest) (*pb.HelloReply, error) {
                    return &pb.HelloReply{Message: in.GetName()}, nil
                }

                func (s *server) log(ctx context.Context, in *pb.HelloRequest) (*pb.HelloReply, error) {
                    return nil, nil
                }
            """,
            "server/connect.go" to """
                package server

                import (
                    "context"
                    "connectrpc.com/connect"
                    greetv1 "example.com/gen/greet/v1"
                )

                type GreetServer struct{}

                func (s *GreetServer) Greet(ctx context.Context, req *connect.Request[greetv1.HelloRequest]) (*connect.Response[greetv1.HelloReply], error) {
                    return connect.NewResponse(&greetv1.HelloReply{}), nil
                }
            """,
            "graph/main.go" to """
                package main

                import (
                    "net/http"
                    "github.com/99designs/gqlgen/graphql/handler"
                )

                func main() {
                    srv := handler.NewDefaultServer(generated.NewExecutableSchema(cfg))
                    http.Handle("/query", srv)
                }
            """,
        )
        assertEquals(
            setOf("grpc POST /Greeter/SayHello", "connectrpc POST /Greet/Greet", "gqlgen POST /query"),
            scan.routes(),
        )
        // Both RPC endpoints take their schemas from the HelloRequest and HelloReply structs in
        // pb, even though connect names them through greetv1. The unexported state field is
        // dropped, and the json tags give the names name and message.
        scan.endpoints.filter { it.framework != "gqlgen" }.forEach {
            assertEquals("200", it.status)
            assertEquals(mapOf("name" to mapOf("type" to "string")), it.requestSchema!!["properties"])
            assertEquals(mapOf("message" to mapOf("type" to "string")), it.responseSchema!!["properties"])
        }
        // The plain net/http Handle of the gqlgen server has no method in its pattern.
        assertEquals(setOf("UNRESOLVED_METHOD graph/main.go:10"), scan.codes())
    }

    @Test
    fun requestAndResponseSchemasFromStructTags() {
        // CreateUser covers the tag rules. omitempty and omitzero only make a field optional, and
        // ",string" turns int64 into a string. "-" and unexported fields are dropped. An untagged
        // field keeps its Go name, as Boss does.
        val scan = scan(
            "users.go" to """
                package api

                import (
                    "net/http"
                    "github.com/gin-gonic/gin"
                )

                type CreateUser struct {
                    Name   string             `json:"name"`
                    Email  string             `json:"email,omitempty"`
                    Age    int64              `json:"age,string"`
                    Secret string             `json:"-"`
                    Tags   []string           `json:"tags"`
                    Meta   map[string]float64 `json:"meta,omitzero"`
                    Boss   *User
                    hidden int
                }

                type User struct {
                    ID int `json:"id"`
                }

                type Admin struct {
                    User
                    Level int
                }

                func Routes(r *gin.Engine) {
                    r.POST("/users", func(c *gin.Context) {
                        var req CreateUser
                        if err := c.ShouldBindJSON(&req); err != nil {
                            return
                        }
                        c.JSON(http.StatusCreated, User{ID: 1})
                    })
                    r.PUT("/admins", updateAdmin)
                }

                func updateAdmin(c *gin.Context) {
                    var body Admin
                    c.BindJSON(&body)
                    c.JSON(202, Admin{})
                }
            """,
        )
        val byPath = scan.endpoints.associateBy { it.path }
        // http.StatusCreated resolves to 201, and the response schema comes from the User literal
        // passed to c.JSON.
        val create = byPath.getValue("/users")
        assertEquals("201", create.status)
        // Boss is *User, so its schema is User's schema marked nullable, the same map as the
        // response schema plus that flag.
        assertEquals(
            mapOf(
                "name" to mapOf("type" to "string"),
                "email" to mapOf("type" to "string"),
                "age" to mapOf("type" to "string"),
                "tags" to mapOf("type" to "array", "items" to mapOf("type" to "string")),
                "meta" to mapOf("type" to "object", "additionalProperties" to mapOf("type" to "number")),
                "Boss" to create.responseSchema!! + ("nullable" to true),
            ),
            create.requestSchema!!["properties"],
        )
        // required lists every kept field that has no omitempty or omitzero, so email and meta
        // drop out.
        assertEquals(listOf("name", "age", "tags", "Boss"), create.requestSchema!!["required"])
        assertEquals(mapOf("id" to mapOf("type" to "integer")), create.responseSchema!!["properties"])
        // updateAdmin is a named function handler, yet its BindJSON target and c.JSON literal are
        // still read, and the literal 202 becomes the status.
        val admin = byPath.getValue("/admins")
        assertEquals("202", admin.status)
        // Admin embeds User, so instead of a schema both the request and the response carry only
        // this note.
        val note = mapOf("x-unresolved" to "Embedded Go fields on Admin require field-promotion resolution")
        assertEquals(note, admin.requestSchema)
        assertEquals(note, admin.responseSchema)
    }

    @Test
    fun onlyRouterValuesOfSupportedPackagesRegisterRoutes() {
        // Only values typed by a supported router package register routes. chi's r parameter and
        // gin's engine do, while resty's req.Get and gin.Context's c.Get do not. routes.go:14,
        // r.Method with http.MethodGet, is reported instead of listed.
        val scan = scan(
            "routes.go" to """
                package api

                import (
                    "net/http"
                    "github.com/gin-gonic/gin"
                    "github.com/go-chi/chi/v5"
                    resty "github.com/go-resty/resty/v2"
                )

                type Handler struct{}

                func (h *Handler) Register(r chi.Router) {
                    r.Get("/items", h.list)
                    r.Method(http.MethodGet, "/legacy", h.legacy)
                }

                func fetch(req *resty.Request) {
                    req.Get("/remote/users")
                }

                func Me(engine *gin.Engine) {
                    engine.GET("/me", func(c *gin.Context) {
                        user, _ := c.Get("user")
                        c.JSON(200, user)
                    })
                }
            """,
        )
        assertEquals(setOf("chi GET /items", "gin GET /me"), scan.routes())
        assertEquals(setOf("UNRESOLVED_METHOD routes.go:14"), scan.codes())
    }

    @Test
    fun jsonTagNamesAreExactAndOnlyOptionsChangeTheField() {
        // Names come from the tag's first part even when it reads like an option, so "string" and
        // "omitempty" are field names here and all four fields stay required. With
        // application.yml's SNAKE_CASE setting present, only the untagged UserName is renamed, to
        // user_name.
        val scan = scan(
            "application.yml" to "spring.jackson.property-naming-strategy: SNAKE_CASE",
            "opts.go" to """
                package api

                import "github.com/gin-gonic/gin"

                type Options struct {
                    Kind        int    `json:"string"`
                    Size        int    `json:"omitempty"`
                    DisplayName string `json:"displayName"`
                    UserName    string
                }

                func Routes(r *gin.Engine) {
                    r.POST("/options", func(c *gin.Context) {
                        var body Options
                        c.BindJSON(&body)
                    })
                }
            """,
        )
        val schema = scan.endpoints.single().requestSchema!!
        assertEquals(
            mapOf(
                "string" to mapOf("type" to "integer"),
                "omitempty" to mapOf("type" to "integer"),
                "displayName" to mapOf("type" to "string"),
                "user_name" to mapOf("type" to "string"),
            ),
            schema["properties"],
        )
        assertEquals(listOf("string", "omitempty", "displayName", "user_name"), schema["required"])
    }
}
