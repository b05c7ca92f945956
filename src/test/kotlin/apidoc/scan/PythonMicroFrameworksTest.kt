/*
 * Scans small Python projects written into a temporary folder and checks which HTTP routes and
 * websocket paths the scanner finds for Flask, Bottle, Sanic, Falcon, Tornado, Starlette and
 * Litestar. Each test writes its sources with scan and compares the framework's endpoints as
 * "METHOD path" sets through routes and sockets. It looks up single endpoints with at to check
 * parameter types and unresolved notes, and matches diagnostics as "CODE file:line" through codes.
 * Those line numbers count lines of each source after its common indent is trimmed, so editing a
 * source shifts the expected numbers.
 */
package apidoc.scan

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class PythonMicroFrameworksTest {
    /**
     * JUnit injects a fresh directory before each test, so every scan sees only the files that
     * test writes.
     */
    @TempDir
    lateinit var dir: Path

    private fun scan(vararg files: Pair<String, String>) = scanProject(dir, *files)

    /**
     * Gives the websocket paths of one framework as a set; in these tests a websocket route shows
     * up only here, never in routes.
     */
    private fun ApiScan.sockets(framework: String) = sockets.filter { it.framework == framework }.map { it.path }.toSet()

    /**
     * single throws when no endpoint or more than one matches, so a lookup also asserts that the
     * method and path pair is unique.
     */
    private fun ApiScan.at(method: String, path: String): ApiEndpoint = endpoints.single { it.method == method && it.path == path }

    /**
     * Maps each parameter name to its schema type, so a converter such as <int:user_id> gives
     * "user_id" to "integer"; a repeated name keeps its last type.
     */
    private fun ApiEndpoint.types() = parameters.associate { it.name to it.schema["type"] }

    @Test
    fun flaskRoutesBlueprintsAndClassViews() {
        // bp declares /v1, but registering it with url_prefix="/api" replaces that prefix, and the
        // nested admin blueprint appends its own /admin, giving /api/admin/reset; ItemView yields
        // one method per handler it defines, get and delete.
        val scan = scan(
            "app.py" to """
                from flask import Flask
                from views import bp, ItemView, health
                from elsewhere import ext_bp

                app = Flask(__name__)
                app.register_blueprint(bp, url_prefix="/api")
                app.register_blueprint(ext_bp)
                app.add_url_rule("/health", "health", health)
                app.add_url_rule("/items/<int:id>", view_func=ItemView.as_view("item"))

                @app.route("/login", methods=["GET", "POST"])
                def login(): ...

                @app.route(PATH)
                def dynamic(): ...

                @app.get("/files/<path:name>")
                def files(name): ...
            """,
            "views.py" to """
                from flask import Blueprint
                from flask.views import MethodView

                bp = Blueprint("v", __name__, url_prefix="/v1")
                admin = Blueprint("admin", __name__, url_prefix="/admin")
                bp.register_blueprint(admin)
                orphan = Blueprint("orphan", __name__, url_prefix="/o")

                @bp.get("/users/<int:user_id>")
                def user(user_id): ...

                @admin.post("/reset")
                def reset(): ...

                @orphan.route("/x")
                def x(): ...

                class ItemView(MethodView):
                    def get(self, id): ...
                    def delete(self, id): ...

                def health(): ...
            """,
        )
        // The set is exact: the ext_bp registration, the PATH route and the <path:name> route add
        // no endpoint, while the unregistered orphan blueprint still yields /o/x under its own
        // prefix.
        assertEquals(
            setOf(
                "GET /login", "POST /login", "GET /health", "GET /items/{id}", "DELETE /items/{id}",
                "GET /api/users/{user_id}", "POST /api/admin/reset", "GET /o/x",
            ),
            scan.routes("flask"),
        )
        assertEquals(mapOf("user_id" to "integer"), scan.at("GET", "/api/users/{user_id}").types())
        // The orphan endpoint is kept, but it carries a note that its blueprint never reaches the
        // app.
        assertTrue(scan.at("GET", "/o/x").unresolved.any { "Blueprint orphan is not registered" in it })
        // Flask adds HEAD and OPTIONS by itself; the scan lists only the declared methods and
        // records that in a note.
        assertTrue("Automatic HEAD and OPTIONS are not expanded" in scan.at("GET", "/login").unresolved)
        assertTrue(
            scan.codes().containsAll(
                setOf("IMPORTED_BLUEPRINT app.py:7", "UNRESOLVED_ROUTE app.py:14", "UNSUPPORTED_PATH app.py:17")
            ),
            scan.codes().toString(),
        )
    }

    @Test
    fun importsFollowAliasesRelativeImportsAndPackages() {
        // The blueprint is reached three ways: through an aliased flask import, through a relative
        // import of the views package whose __init__ re-exports bp from .users, and through an
        // absolute import rooted under src.
        val scan = scan(
            "src/web/app.py" to """
                import flask as fl
                from . import views as v
                from web.views.users import bp as users

                app = fl.Flask(__name__)
                app.register_blueprint(v.bp, url_prefix="/a")
                app.register_blueprint(users, url_prefix="/b")
            """,
            "src/web/views/__init__.py" to "from .users import bp\n",
            "src/web/views/users.py" to """
                from flask import Blueprint
                bp = Blueprint("users", __name__)

                @bp.get("/u")
                def u(): ...
            """,
        )
        // The same blueprint registered twice yields one route per prefix, /a/u and /b/u.
        assertEquals(setOf("GET /a/u", "GET /b/u"), scan.routes("flask"))
    }

    @Test
    fun bottleAppsModuleDecoratorsAndMounts() {
        // Module-level @route and @get attach to the default app, root.mount("/api", api) puts
        // /api in front of api's routes, and a and b mount each other in a cycle.
        val scan = scan(
            "main.py" to """
                import bottle
                from bottle import Bottle, route, get

                app = bottle.default_app()
                api = Bottle()
                root = Bottle()
                root.mount("/api", api)
                a = Bottle()
                b = Bottle()
                a.mount("/x", b)
                b.mount("/y", a)

                @route("/hello/<name>")
                def hello(name): ...

                @get(["/a", "/b"])
                def ab(): ...

                @api.route("/items/<id:int>", method=["GET", "PUT"])
                def items(id): ...

                @api.route("/legacy/:slug", method="DELETE")
                def legacy(slug): ...

                @a.get("/loop")
                def loop(): ...
            """,
        )
        // Both Bottle syntaxes become braces, <name> and the older :slug; @get with a list of
        // paths yields one route per path, and method takes either a list or a string.
        assertEquals(
            setOf(
                "GET /hello/{name}", "GET /a", "GET /b", "GET /api/items/{id}", "PUT /api/items/{id}",
                "DELETE /api/legacy/{slug}",
            ),
            scan.routes("bottle"),
        )
        // <id:int> is Bottle's integer filter, so id is typed integer.
        assertEquals(mapOf("id" to "integer"), scan.at("PUT", "/api/items/{id}").types())
        // A mount cycle leaves both apps without a root, so the route is reported, not looped on.
        assertTrue("UNRESOLVED_ROUTE main.py:25" in scan.codes(), scan.codes().toString())
    }

    @Test
    fun sanicDecoratorsViewsBlueprintsAndGroups() {
        // The group's /g goes before bp1's own /a, whereas registering bp2 inside a list with
        // url_prefix="/v2" replaces bp2's /b.
        val scan = scan(
            "app.py" to """
                from sanic import Sanic, Blueprint
                from sanic.views import HTTPMethodView

                app = Sanic("x")
                bp1 = Blueprint("a", url_prefix="/a")
                bp2 = Blueprint("b", url_prefix="/b")
                group = Blueprint.group(bp1, url_prefix="/g")
                app.blueprint(group)
                app.blueprint([bp2], url_prefix="/v2")

                @app.get("/ping")
                async def ping(request): ...

                @app.route("/items/<id:int>", methods=["PUT", "PATCH"])
                async def items(request, id): ...

                @app.websocket("/feed")
                async def feed(request, ws): ...

                @bp1.post("/one")
                async def one(request): ...

                @bp2.get("/two")
                async def two(request): ...

                @app.get(PATH)
                async def dynamic(request): ...

                class ItemView(HTTPMethodView):
                    async def get(self, request): ...
                    async def delete(self, request): ...

                app.add_route(ItemView.as_view(), "/view")
                app.add_websocket_route(feed, "/feed2")
            """,
        )
        // The websocket routes /feed and /feed2 and the PATH route are absent, and the
        // HTTPMethodView registered by add_route yields GET and DELETE from its handlers.
        assertEquals(
            setOf(
                "GET /ping", "PUT /items/{id}", "PATCH /items/{id}", "POST /g/a/one", "GET /v2/two",
                "GET /view", "DELETE /view",
            ),
            scan.routes("sanic"),
        )
        assertEquals(setOf("/feed", "/feed2"), scan.sockets("sanic"))
        // Blueprints reached through a group or a list count as registered, so no endpoint carries
        // a not-registered note.
        assertTrue(scan.endpoints.none { it.unresolved.any { note -> "not registered" in note } })
        assertTrue("UNRESOLVED_ROUTE app.py:26" in scan.codes(), scan.codes().toString())
    }

    @Test
    fun falconResourcesSuffixesAndSockets() {
        // Falcon maps on_<method> responders to methods, and suffix="one" selects on_get_one and
        // on_delete_one instead; in images.py, status inside routes() is a local ImageResource, so
        // /images/{name} gets GET and PUT while /status keeps the GET of StatusResource.
        val scan = scan(
            "app.py" to """
                import falcon
                from resources import Items

                app = falcon.App()
                app.add_route("/items", Items())
                app.add_route("/items/{id:int}", Items(), suffix="one")
                app.add_route("/ws", Chat())
                app.add_route("/empty", Empty())
                app.add_route(PATH, Items())

                class Chat:
                    async def on_websocket(self, req, ws): ...

                class Empty:
                    def helper(self): ...
            """,
            "images.py" to """
                import falcon

                app = application = falcon.App()
                status = StatusResource()
                app.add_route("/status", status)

                def routes():
                    status = ImageResource()
                    app.add_route("/images/{name}", status)

                class ImageResource:
                    def on_get(self, req, resp, name): ...
                    def on_put(self, req, resp, name): ...

                class StatusResource:
                    def on_get(self, req, resp): ...
            """,
            "resources.py" to """
                class Items:
                    def on_get(self, req, resp): ...
                    def on_post(self, req, resp): ...
                    def on_get_one(self, req, resp, id): ...
                    def on_delete_one(self, req, resp, id): ...
            """,
        )
        // /ws, /empty and the PATH route give no HTTP endpoint, because Chat has only on_websocket
        // and Empty has no responder.
        assertEquals(
            setOf(
                "GET /items", "POST /items", "GET /items/{id}", "DELETE /items/{id}",
                "GET /status", "GET /images/{name}", "PUT /images/{name}",
            ),
            scan.routes("falcon"),
        )
        // {id:int} is Falcon's int converter, so id is typed integer on the suffixed DELETE route
        // too.
        assertEquals(mapOf("id" to "integer"), scan.at("DELETE", "/items/{id}").types())
        assertEquals(setOf("/ws"), scan.sockets("falcon"))
        assertTrue(scan.codes().containsAll(setOf("UNRESOLVED_METHOD app.py:8", "UNRESOLVED_ROUTE app.py:9")), scan.codes().toString())
    }

    @Test
    fun tornadoHandlerListsPatternsAndSockets() {
        // Handlers come from three places: the Application constructor, add_handlers, and an
        // Application subclass that passes the imported extra list to super().__init__, while
        // routes.py imports back from app.
        val scan = scan(
            "app.py" to """
                import tornado.web
                from tornado.web import url, RequestHandler
                from tornado.websocket import WebSocketHandler
                from routes import extra

                class Items(RequestHandler):
                    def get(self, item_id): ...
                    def put(self, item_id): ...

                class Chat(WebSocketHandler):
                    def open(self, room): ...

                class Home(RequestHandler):
                    def get(self): ...

                class Bare(RequestHandler):
                    def prepare(self): ...

                def make_app():
                    handlers = [url(r"/items/(\d+)", Items)]
                    app = tornado.web.Application(handlers)
                    app.add_handlers(r".*", [(r"/home", Home), (r"/bare", Bare), (r"/gone", Missing), (r"/any/([^/]+)", Home)])
                    return app

                class App(tornado.web.Application):
                    def __init__(self):
                        super().__init__(extra)
            """,
            "routes.py" to """
                from app import Chat, Home
                extra = [(r"/chat/(?P<room>\w+)", Chat), (r"^/anchored/?$", Home)]
            """,
        )
        // (\d+) is named after item_id, the parameter of Items.get, and ^/anchored/?$ loses its
        // anchors and its optional slash.
        assertEquals(setOf("GET /items/{item_id}", "PUT /items/{item_id}", "GET /home", "GET /anchored"), scan.routes("tornado"))
        // \d+ matches only digits, so item_id is typed integer.
        assertEquals(mapOf("item_id" to "integer"), scan.at("GET", "/items/{item_id}").types())
        // Chat extends WebSocketHandler, so its pattern, with the named group room, becomes a
        // websocket path.
        assertEquals(setOf("/chat/{room}"), scan.sockets("tornado"))
        // All three codes point at the add_handlers line, since Bare has only prepare, Missing is
        // never declared, and /any/([^/]+) yields no route.
        assertTrue(
            scan.codes().containsAll(
                setOf("UNRESOLVED_METHOD app.py:22", "UNRESOLVED_HANDLER app.py:22", "UNSUPPORTED_PATH app.py:22")
            ),
            scan.codes().toString(),
        )
    }

    @Test
    fun starletteRoutesMountsDecoratorsAndAddedRoutes() {
        // Routes come from the routes list, including a Mount of another module's routes list, and
        // from the @app.route decorator and the add_route and add_websocket_route calls.
        val scan = scan(
            "main.py" to """
                from starlette.applications import Starlette
                from starlette.routing import Route, Mount, WebSocketRoute
                from starlette.endpoints import HTTPEndpoint
                import api

                async def home(request): ...

                class Users(HTTPEndpoint):
                    async def get(self, request): ...
                    async def post(self, request): ...

                async def ws(websocket): ...

                app = Starlette(routes=[
                    Route("/", home),
                    Route("/users/{id:int}", Users),
                    Route("/login", home, methods=["POST"]),
                    Mount("/v1", routes=[WebSocketRoute("/ws", ws), Route(PATH, home)]),
                    Mount("/api", routes=api.routes),
                ])

                @app.route("/deco", methods=["PUT"])
                async def deco(request): ...

                app.add_route("/added", home)
                app.add_websocket_route("/live", ws)
            """,
            "api.py" to """
                from starlette.routing import Route

                async def items(request): ...

                routes = [Route("/items", items)]
            """,
        )
        // A Route to a function without methods gives GET, an HTTPEndpoint gives one method per
        // handler, and an explicit methods list gives only those methods, so /login has POST and
        // no GET.
        assertEquals(
            setOf("GET /", "GET /users/{id}", "POST /users/{id}", "POST /login", "PUT /deco", "GET /added", "GET /api/items"),
            scan.routes("starlette"),
        )
        // The mounted WebSocketRoute takes the /v1 prefix, and add_websocket_route adds /live.
        assertEquals(setOf("/v1/ws", "/live"), scan.sockets("starlette"))
        assertTrue("UNRESOLVED_ROUTE main.py:18" in scan.codes(), scan.codes().toString())
    }

    @Test
    fun litestarHandlersControllersRoutersAndRegister() {
        // Paths join router, controller and handler, as in /v1 + /users + /{user_id:int};
        // http_method mixes a string with HttpMethod.PATCH, and @post() without a path gives /.
        val scan = scan(
            "app.py" to """
                from litestar import Litestar, Router, Controller, get, post, route, websocket
                from litestar.enums import HttpMethod
                from handlers import listed

                @get("/health")
                async def health() -> str: ...

                class Users(Controller):
                    path = "/users"

                    @get("/{user_id:int}")
                    async def one(self, user_id: int) -> dict: ...

                    @route("/bulk", http_method=["PUT", HttpMethod.PATCH])
                    async def bulk(self) -> None: ...

                    @route("/odd", http_method=METHODS)
                    async def odd(self) -> None: ...

                @websocket("/socket")
                async def sock(socket) -> None: ...

                @post()
                async def orphan() -> None: ...

                router = Router(path="/v1", route_handlers=[Users])
                app = Litestar(route_handlers=[health, router, sock])
                app.register(listed)
            """,
            "handlers.py" to """
                from litestar import get

                @get("/listed")
                async def listed() -> None: ...
            """,
        )
        assertEquals(
            setOf("GET /health", "GET /v1/users/{user_id}", "PUT /v1/users/bulk", "PATCH /v1/users/bulk", "POST /", "GET /listed"),
            scan.routes("litestar"),
        )
        assertEquals(setOf("/socket"), scan.sockets("litestar"))
        // orphan is in no route_handlers list, so its endpoint is kept with a not-listed note;
        // health is listed directly and has no such note.
        assertTrue(scan.at("POST", "/").unresolved.any { "Handler orphan is not listed" in it })
        assertTrue(scan.at("GET", "/health").unresolved.none { "not listed" in it })
        assertTrue("UNRESOLVED_METHOD app.py:17" in scan.codes(), scan.codes().toString())
    }

    @Test
    fun classViewsMethodListsAndUnmountedRoutes() {
        // Edge cases across frameworks: a Flask View with a methods attribute, an undeclared view
        // class, an unknown method name, a non-literal methods list, a Sanic blueprint that is
        // never registered, a Starlette endpoint class with no handlers, and a Litestar controller
        // with a non-literal path.
        val scan = scan(
            "fl.py" to """
                from flask import Flask
                from flask.views import View
                app = Flask(__name__)
                class Listed(View):
                    methods = ["GET", "PATCH"]
                app.add_url_rule("/listed", view_func=Listed.as_view("l"))
                app.add_url_rule("/gone", view_func=Gone.as_view("g"))
                @app.route("/bad", methods=["GET", "FETCH"])
                def bad(): ...
                app.add_url_rule("/ping", "ping", bad, methods=METHODS)
            """,
            "sa.py" to """
                from sanic import Blueprint
                bp = Blueprint("loose", url_prefix="/loose")
                @bp.get("/x")
                async def x(request): ...
            """,
            "st.py" to """
                from starlette.applications import Starlette
                from starlette.routing import Route
                from starlette.endpoints import HTTPEndpoint
                class Nothing(HTTPEndpoint):
                    def helper(self): ...
                app = Starlette(routes=[Route("/n", Nothing), Route("/m", Nothing, methods=["DELETE"])])
            """,
            "ls.py" to """
                from litestar import Controller, get
                class C(Controller):
                    path = PREFIX
                    @get("/y")
                    async def y(self) -> None: ...
            """,
        )
        // FETCH is not an HTTP method, so /bad gives no endpoint at all, not even GET.
        assertEquals(setOf("GET /listed", "PATCH /listed"), scan.routes("flask"))
        assertEquals(setOf("GET /loose/x"), scan.routes("sanic"))
        // The unregistered Sanic blueprint keeps its own /loose prefix and carries a note.
        assertTrue(scan.at("GET", "/loose/x").unresolved.any { "Blueprint bp is not registered" in it })
        // /n has no methods to take, while the explicit DELETE list makes /m resolvable.
        assertEquals(setOf("DELETE /m"), scan.routes("starlette"))
        // With PREFIX unknown, the controller's handler yields nothing.
        assertEquals(emptySet<String>(), scan.routes("litestar"))
        // Each code points at the line that holds the unresolved call: Gone's add_url_rule, the
        // FETCH decorator, the METHODS call, the Starlette routes line, and the @get under the
        // unknown controller path.
        assertTrue(
            scan.codes().containsAll(
                setOf("UNRESOLVED_ROUTE fl.py:7", "UNRESOLVED_ROUTE fl.py:8", "UNRESOLVED_ROUTE fl.py:10", "UNRESOLVED_METHOD st.py:6", "UNRESOLVED_ROUTE ls.py:4")
            ),
            scan.codes().toString(),
        )
    }
}
