package apidoc.scan

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DjangoFastApiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each pair is a path relative to the temporary folder and its Python source.
     */
    private fun scan(vararg files: Pair<String, String>) = scanProject(dir, *files)

    /**
     * Fails when no endpoint or more than one matches, so each lookup also proves the route is
     * reported exactly once.
     */
    private fun ApiScan.at(method: String, path: String): ApiEndpoint = endpoints.single { it.method == method && it.path == path }

    /**
     * Unchecked cast over the plain nested maps of a schema; a null schema or one without
     * properties fails here rather than in a later assertion.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any>?.props(): Map<String, Map<String, Any>> = this!!["properties"] as Map<String, Map<String, Any>>

    @Test
    fun djangoUrlConfsViewsAndConverters() {
        // Two URLconfs chained by include; the v1 namespace, the api/ prefix and the view
        // decorators all shape the expected routes.
        val scan = scan(
            "site/urls.py" to """
                from django.urls import path, re_path, include
                from shop import views

                urlpatterns = [
                    path("api/", include("shop.urls", namespace="v1")),
                    path("health/", views.health, name="health"),
                    re_path(r"^old/$", views.health),
                ]
            """,
            "shop/urls.py" to """
                from django.urls import path
                from . import views

                app_name = "shop"
                urlpatterns = [
                    path("items/<int:pk>/", views.item_detail, name="item"),
                    path("orders/", views.OrderView.as_view(), name="orders"),
                    path("files/<path:rest>/", views.health),
                    path("legacy/", views.legacy),
                ]
            """,
            "shop/views.py" to """
                from django.views import View
                from django.views.decorators.http import require_GET
                from rest_framework.decorators import api_view

                @require_GET
                def health(request):
                    pass

                @api_view(["GET", "delete"])
                def item_detail(request, pk):
                    pass

                class OrderView(View):
                    def get(self, request):
                        pass

                    def post(self, request):
                        pass

                def legacy(request):
                    pass
            """,
        )
        // require_GET gives GET, the api_view list gives GET and DELETE with its lowercase entry
        // upper-cased, and the class-based OrderView gives one route per handler method. The regex
        // route, the path converter route and the undecorated legacy view give no route.
        assertEquals(
            setOf("GET /health/", "GET /api/items/{pk}/", "DELETE /api/items/{pk}/", "GET /api/orders/", "POST /api/orders/"),
            scan.routes("django"),
        )
        val item = scan.at("GET", "/api/items/{pk}/")
        // The include namespace v1 prefixes the route name, and the app_name shop does not appear.
        assertEquals("v1:item", item.name)
        // The int converter turns <int:pk> into {pk} with an integer schema.
        assertEquals(listOf("pk" to mapOf("type" to "integer")), item.parameters.map { it.name to it.schema })
        assertEquals("health", scan.at("GET", "/health/").name)
        assertEquals(
            setOf("UNRESOLVED_ROUTE site/urls.py:7", "UNSUPPORTED_PATH shop/urls.py:8", "UNRESOLVED_METHOD shop/urls.py:9"),
            scan.codes(),
        )
    }

    @Test
    fun djangoIncludeCyclesDynamicAndMissingUrlConfs() {
        // a includes b and b includes a again, a also includes a module that does not exist, and c
        // builds its patterns with a call, so no route can be produced.
        val scan = scan(
            "site/urls.py" to """
                from django.urls import path, include
                urlpatterns = [path("a/", include("a.urls"))]
            """,
            "a/urls.py" to """
                from django.urls import path, include
                urlpatterns = [path("b/", include("b.urls")), path("gone/", include("missing.urls"))]
            """,
            "b/urls.py" to """
                from django.urls import path, include
                urlpatterns = [path("a/", include("a.urls"))]
            """,
            "c/urls.py" to """
                from django.urls import path
                urlpatterns = build_patterns()
            """,
        )
        assertEquals(emptySet<String>(), scan.routes("django"))
        assertEquals(
            setOf("UNRESOLVED_INCLUDE a/urls.py:2", "URL_INCLUDE_CYCLE a/urls.py:1", "DYNAMIC_URLCONF c/urls.py:1"),
            scan.codes(),
        )
    }

    /**
     * Model shared by the DRF tests; price is nullable and created is set on insert, which shapes
     * the derived request and response schemas.
     */
    private val drfModels = "api/models.py" to """
        from django.db import models

        class Item(models.Model):
            name = models.CharField(max_length=50)
            price = models.DecimalField(max_digits=6, decimal_places=2, null=True)
            created = models.DateTimeField(auto_now_add=True)
    """

    /**
     * A ModelSerializer over Item mixing model fields, declared fields and read-only ones.
     */
    private val drfSerializers = "api/serializers.py" to """
        from rest_framework import serializers
        from .models import Item

        class ItemSerializer(serializers.ModelSerializer):
            tags = serializers.ListField(child=serializers.CharField(), required=False)
            kind = serializers.ChoiceField(choices=["a", "b"])
            owners = serializers.PrimaryKeyRelatedField(many=True, read_only=True)

            class Meta:
                model = Item
                fields = ["id", "name", "price", "created", "tags", "kind", "owners"]
                read_only_fields = ["created"]
    """

    @Test
    fun drfRoutersViewSetsActionsAndSchemas() {
        // Two routers merged through registry.extend, a viewset with a custom lookup_field and two
        // actions, a read-only viewset and a generic list-create view.
        val scan = scan(
            drfModels, drfSerializers,
            "api/views.py" to """
                from rest_framework import viewsets, generics
                from rest_framework.decorators import action
                from .models import Item
                from .serializers import ItemSerializer

                class ItemViewSet(viewsets.ModelViewSet):
                    queryset = Item.objects.all()
                    serializer_class = ItemSerializer
                    lookup_field = "slug"

                    @action(detail=True, methods=["post"], url_path="set-price")
                    def set_price(self, request, slug=None):
                        pass

                    @action(detail=False)
                    def recent(self, request):
                        pass

                class TagViewSet(viewsets.ReadOnlyModelViewSet):
                    serializer_class = ItemSerializer

                class ItemList(generics.ListCreateAPIView):
                    serializer_class = ItemSerializer
            """,
            "api/urls.py" to """
                from django.urls import path, include
                from rest_framework.routers import DefaultRouter, SimpleRouter
                from .views import ItemViewSet, TagViewSet, ItemList

                router = DefaultRouter()
                router.register(r"items", ItemViewSet)
                other = SimpleRouter()
                other.register("tags", TagViewSet, basename="tag")
                router.registry.extend(other.registry)

                urlpatterns = [
                    path("", include(router.urls)),
                    path("list/", ItemList.as_view(), name="item-list"),
                ]
            """,
        )
        // The ModelViewSet gives list and detail routes with {slug} from lookup_field; set_price
        // adds POST under the detail path at its url_path, and recent adds GET on the list path
        // because detail is False. DefaultRouter adds the GET / root, the merged SimpleRouter
        // registry gives read-only tag routes with the default {pk}, and ItemList gives GET and
        // POST.
        assertEquals(
            setOf(
                "GET /items/", "POST /items/", "GET /items/recent/", "GET /items/{slug}/", "PUT /items/{slug}/",
                "PATCH /items/{slug}/", "DELETE /items/{slug}/", "POST /items/{slug}/set-price/", "GET /",
                "GET /tags/", "GET /tags/{pk}/", "GET /list/", "POST /list/",
            ),
            scan.routes("django"),
        )
        // Without a basename the name comes from the queryset model, Item lower-cased; TagViewSet
        // uses its basename tag.
        assertEquals("item-detail", scan.at("GET", "/items/{slug}/").name)
        assertEquals("tag-list", scan.at("GET", "/tags/").name)
        // Routes included at an empty path have the mount prefix /.
        assertEquals("/", scan.at("GET", "/items/").mount?.prefix)
        // Create is expected to answer 201 and to require a body.
        val create = scan.at("POST", "/items/")
        assertEquals("201", create.status)
        assertEquals(true, create.requestRequired)
        val input = create.requestSchema.props()
        // The request schema leaves out id, created from read_only_fields and owners marked
        // read_only, and keeps the serializer's field order.
        assertEquals(listOf("name", "price", "tags", "kind"), input.keys.toList())
        // A nullable DecimalField becomes a string with decimal format and nullable true.
        assertEquals(mapOf("type" to "string", "format" to "decimal", "nullable" to true), input["price"])
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "string")), input["tags"])
        assertEquals(listOf("a", "b"), input.getValue("kind")["enum"])
        // Only name and kind are required: price is nullable in the model and tags has
        // required=False.
        assertEquals(listOf("name", "kind"), create.requestSchema!!["required"])
        // The response schema keeps the read-only fields and marks them readOnly.
        val output = scan.at("GET", "/items/{slug}/").responseSchema.props()
        assertEquals(mapOf("type" to "string", "format" to "date-time", "readOnly" to true), output["created"])
        assertEquals(mapOf("type" to "integer", "readOnly" to true), output["id"])
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "integer"), "readOnly" to true), output["owners"])
        // A list-create view responds with an array on GET.
        assertEquals("array", scan.at("GET", "/list/").responseSchema!!["type"])
        // A PATCH body is partial, so its schema carries no required list.
        assertEquals(null, scan.at("PATCH", "/items/{slug}/").requestSchema!!["required"])
    }

    @Test
    fun drfRouterIssues() {
        // Registers one prefix as a regex, one viewset imported from a module outside the project,
        // and one prefix held in a variable.
        val scan = scan(
            "api/urls.py" to """
                from django.urls import path, include
                from rest_framework import routers
                from elsewhere import ExternalViewSet

                router = routers.SimpleRouter(trailing_slash=False)
                router.register(r"^items", ExternalViewSet)
                router.register("things", ExternalViewSet)
                router.register(prefix_name, ExternalViewSet)

                urlpatterns = [path("api/", include(router.urls))]
            """,
        )
        assertEquals(emptySet<String>(), scan.routes("django"))
        assertEquals(
            setOf("UNSUPPORTED_PATH api/urls.py:6", "UNRESOLVED_ROUTE api/urls.py:7", "UNRESOLVED_ROUTE api/urls.py:8"),
            scan.codes(),
        )
    }

    /**
     * Shared FastAPI models: a pydantic model with an aliased field, a subclass adding id, and a
     * dataclass whose fields use field defaults.
     */
    private val fastApiModels = "app/models.py" to """
        from dataclasses import dataclass, field
        from pydantic import BaseModel, Field

        class Item(BaseModel):
            name: str = Field(..., alias="itemName", description="The name", examples=["pen", "cup"])
            price: float = 1.5
            note: str | None = None

        class ItemOut(Item):
            id: int

        @dataclass
        class Filter:
            owner: str
            tags: list[str] = field(default_factory=list)
            limit: int = field(default=10)
    """

    @Test
    fun fastApiRoutesParametersDependenciesAndSockets() {
        // An app-wide dependency, a router mounted with a prefix, header, cookie, form and
        // security parameters, and a websocket route.
        val scan = scan(
            fastApiModels,
            "app/main.py" to """
                from fastapi import FastAPI, Depends
                from .routers import items
                from .deps import verify_key

                app = FastAPI(dependencies=[Depends(verify_key)])
                app.include_router(items.router, prefix="/v1")
            """,
            "app/deps.py" to """
                from fastapi import Header, Depends
                from fastapi.security import OAuth2PasswordBearer

                oauth2 = OAuth2PasswordBearer(tokenUrl="token")

                def verify_key(x_key: str = Header()):
                    pass

                def get_user(token: str = Depends(oauth2)):
                    pass
            """,
            "app/routers/items.py" to """
                from typing import Annotated
                from fastapi import APIRouter, Security, Header, Cookie, Form, WebSocket, status
                from ..models import Item, ItemOut
                from ..deps import get_user

                router = APIRouter(prefix="/items")

                @router.get("/{item_id}", response_model=ItemOut)
                def read_item(item_id: int, q: str | None = None, x_token: Annotated[str, Header()] = "", session: str = Cookie(None)):
                    '''Read one item.

                    More text.'''

                @router.post("/", status_code=status.HTTP_201_CREATED)
                def create_item(item: Item, user=Security(get_user, scopes=["items:write"])) -> ItemOut:
                    pass

                @router.post("/upload")
                def upload(name: str = Form(...)):
                    pass

                @router.websocket("/ws")
                async def feed(websocket: WebSocket):
                    pass
            """,
        )
        // The include prefix /v1 and the router prefix /items join in front of each route; the
        // websocket route is not among them.
        assertEquals(setOf("GET /v1/items/{item_id}", "POST /v1/items/", "POST /v1/items/upload"), scan.routes("fastapi"))
        val read = scan.at("GET", "/v1/items/{item_id}")
        // Route parameters come first in signature order and the app dependency's header last.
        // Underscores in header names become hyphens, a parameter with a default is optional, str
        // | None makes q nullable, and Header() without a default makes x-key required.
        assertEquals(
            listOf(
                "item_id path true {type=integer}", "q query false {type=string, nullable=true}",
                "x-token header false {type=string}", "session cookie false {type=string}", "x-key header true {type=string}",
            ),
            read.parameters.map { "${it.name} ${it.location} ${it.required} ${it.schema}" },
        )
        // Only the first line of the docstring becomes the description.
        assertEquals("Read one item.", read.description)
        // response_model ItemOut lists the inherited Item fields before its own id, with the
        // aliased name as itemName.
        assertEquals(listOf("itemName", "price", "note", "id"), read.responseSchema.props().keys.toList())
        assertEquals("router", read.mount?.name)
        // The mount keeps the router's variable name and the combined prefix.
        assertEquals("/v1/items", read.mount?.prefix)
        val create = scan.at("POST", "/v1/items/")
        // status.HTTP_201_CREATED is read as 201.
        assertEquals("201", create.status)
        assertEquals(true, create.requestRequired)
        // Only the aliased name has no default, so it alone is required in the body; the return
        // annotation ItemOut adds the required id to the response.
        assertEquals(listOf("itemName"), create.requestSchema!!["required"])
        assertEquals(listOf("itemName", "id"), create.responseSchema!!["required"])
        // App dependencies come before those from parameters, and each records where it came from.
        assertEquals(listOf("verify_key app", "get_user parameter"), create.dependencies.map { "${it.name} ${it.from}" })
        val user = create.dependencies[1]
        // Security marks the dependency as security and carries its scopes.
        assertEquals(listOf(true, listOf("items:write"), "function"), listOf(user.security, user.scopes, user.kind))
        assertEquals(listOf("oauth2 external"), user.dependencies.map { "${it.name} ${it.kind}" })
        // The nested oauth2 scheme is of kind external, and the endpoint also lists it among its
        // unresolved notes.
        assertTrue(create.unresolved.any { it.startsWith("Dependency oauth2 is not resolved") }, create.unresolved.toString())
        // A Form parameter gets no schema and is left as an unresolved note.
        assertTrue("Form field or upload name is not described" in scan.at("POST", "/v1/items/upload").unresolved)
        // The websocket is kept apart in sockets, with the full prefixed path and the app
        // dependency.
        val socket = scan.sockets.single { it.framework == "fastapi" }
        assertEquals("/v1/items/ws", socket.path)
        assertEquals(listOf("verify_key"), socket.dependencies.map { it.name })
    }

    @Test
    fun pythonModelSchemas() {
        // Request and response schemas from a pydantic model, an SQLModel table with a
        // relationship and a dataclass, and from list and dict return types.
        val scan = scan(
            fastApiModels,
            "app/tables.py" to """
                from sqlmodel import SQLModel, Field, Relationship

                class Hero(SQLModel, table=True):
                    id: int | None = Field(default=None, primary_key=True)
                    power: int = Field(ge=0)
                    team: "Team | None" = Relationship(back_populates="heroes")
            """,
            "app/main.py" to """
                from fastapi import FastAPI
                from .models import Item, Filter
                from .tables import Hero

                app = FastAPI()

                @app.post("/items")
                def create(item: Item) -> list[Item]:
                    pass

                @app.put("/heroes/{hero_id}")
                def save(hero_id: int, hero: Hero) -> Hero:
                    pass

                @app.post("/search")
                def search(body: Filter) -> dict[str, Item]:
                    pass
            """,
        )
        // An aliased field keeps its description, takes the first example as example and all of
        // them as x-examples.
        val item = scan.at("POST", "/items").requestSchema.props()
        assertEquals(
            mapOf("type" to "string", "description" to "The name", "example" to "pen", "x-examples" to listOf("pen", "cup")),
            item["itemName"],
        )
        // Plain defaults are copied into the schema.
        assertEquals(mapOf("type" to "number", "default" to 1.5), item["price"])
        assertEquals(mapOf("type" to "string", "nullable" to true), item["note"])
        // A list[Item] return annotation gives an array response.
        assertEquals("array", scan.at("POST", "/items").responseSchema!!["type"])
        val hero = scan.at("PUT", "/heroes/{hero_id}")
        // The Relationship field is left out of the table schema, and id is optional because its
        // default is None.
        assertEquals(listOf("id", "power"), hero.requestSchema.props().keys.toList())
        assertEquals(listOf("power"), hero.requestSchema!!["required"])
        val search = scan.at("POST", "/search")
        // A field(default=10) default is expected as a Long, 10L.
        assertEquals(mapOf("type" to "integer", "default" to 10L), search.requestSchema.props()["limit"])
        // tags has a default_factory, so only owner is required.
        assertEquals(listOf("owner"), search.requestSchema!!["required"])
        // A dict[str, Item] return becomes an object whose additionalProperties holds an object
        // schema.
        assertEquals("object", (search.responseSchema!!["additionalProperties"] as Map<*, *>)["type"])
    }

    @Test
    fun fastApiUnresolvedRoutesRoutersAndBindings() {
        // A router imported from a missing module, a path given by a name, a path converter, two
        // Body parameters and a router never mounted.
        val scan = scan(
            "svc/main.py" to """
                from fastapi import FastAPI, APIRouter, Body
                from missing import other

                app = FastAPI()
                loose = APIRouter(prefix="/loose")
                app.include_router(other.router)

                @app.get(PATH)
                def dynamic():
                    pass

                @app.get("/files/{p:path}")
                def files(p: str):
                    pass

                @app.post("/pair/{key}")
                def pair(a: int = Body(), b: str = Body(...), data: list[int] = None):
                    pass

                @loose.get("/x")
                def x():
                    pass
            """,
        )
        // Routes with a named path or a path converter are dropped; the unmounted router's route
        // keeps its own prefix /loose.
        assertEquals(setOf("POST /pair/{key}", "GET /loose/x"), scan.routes("fastapi"))
        assertEquals(
            setOf("IMPORTED_ROUTER svc/main.py:6", "UNRESOLVED_ROUTE svc/main.py:8", "UNSUPPORTED_PATH svc/main.py:12"),
            scan.codes(),
        )
        val pair = scan.at("POST", "/pair/{key}")
        // Two Body parameters would need one object around them, so the request schema is only an
        // x-unresolved marker, yet the body is still required.
        assertEquals(mapOf("x-unresolved" to "Multiple body parameters need an enclosing object schema"), pair.requestSchema)
        assertEquals(true, pair.requestRequired)
        // A list parameter with a None default and no marker is reported as an unresolved binding
        // and is not listed as a parameter, leaving only the path key.
        assertTrue("Binding of parameter data is unresolved" in pair.unresolved)
        assertEquals(listOf("key path true"), pair.parameters.map { "${it.name} ${it.location} ${it.required}" })
        // A route on a router that is never included is still listed, with a note that the router
        // is not mounted.
        assertTrue(scan.at("GET", "/loose/x").unresolved.any { it.startsWith("Router loose is not mounted") })
    }
    @Test
    fun drfNestedRoutersMappingsAndUrlPatternForms() {
        // A nested router below posts, an action with url_name and an extra mapping, a namespace
        // given as an include tuple, and urlpatterns rebuilt with += and format_suffix_patterns.
        val scan = scan(
            drfModels, drfSerializers,
            "api/views.py" to """
                from rest_framework import viewsets, mixins
                from rest_framework.decorators import action
                from .serializers import ItemSerializer

                class PostViewSet(viewsets.ModelViewSet):
                    serializer_class = ItemSerializer

                    @action(detail=False, methods=["get"], url_name="top")
                    def best_posts(self, request):
                        pass

                    @best_posts.mapping.delete
                    def clear_best(self, request):
                        pass

                class CommentViewSet(mixins.ListModelMixin, viewsets.GenericViewSet):
                    serializer_class = ItemSerializer
            """,
            "api/urls.py" to """
                from django.urls import path, include
                from rest_framework.routers import SimpleRouter
                from rest_framework.urlpatterns import format_suffix_patterns
                from rest_framework_nested.routers import NestedSimpleRouter
                from .views import PostViewSet, CommentViewSet

                router = SimpleRouter()
                router.register("posts", PostViewSet, basename="post")
                comments = NestedSimpleRouter(router, "posts", lookup="post")
                comments.register("comments", CommentViewSet, basename="comment")

                urlpatterns = [path("", include((router.urls, "blog")))]
                urlpatterns += [path("", include(comments.urls))]
                urlpatterns = format_suffix_patterns(urlpatterns)
            """,
        )
        // The order is list, extra actions, then detail. The include tuple adds the blog namespace
        // to routes of router only; url_name top names the action while its path keeps the method
        // name, and mapping.delete adds DELETE on that path. The nested lookup post gives
        // {post_pk}, and a viewset with only ListModelMixin gets only the list route.
        assertEquals(
            listOf(
                "GET /posts/ blog:post-list", "POST /posts/ blog:post-list", "GET /posts/best_posts/ blog:post-top",
                "DELETE /posts/best_posts/ blog:post-top", "GET /posts/{pk}/ blog:post-detail", "PUT /posts/{pk}/ blog:post-detail",
                "PATCH /posts/{pk}/ blog:post-detail", "DELETE /posts/{pk}/ blog:post-detail",
                "GET /posts/{post_pk}/comments/ comment-list",
            ),
            scan.endpoints.map { "${it.method} ${it.path} ${it.name}" },
        )
        // The nested router's mount takes its variable name.
        assertEquals("comments", scan.at("GET", "/posts/{post_pk}/comments/").mount?.name)
        // Neither += nor format_suffix_patterns may raise an issue.
        assertEquals(emptySet<String>(), scan.codes())
    }

    @Test
    fun fastApiRouteFormsClassDependenciesAndModels() {
        // Covers api_route with several methods, a class dependency, an Enum query parameter, a
        // generic pydantic response model, Annotated fields and a dependency that refers to
        // itself.
        val scan = scan(
            "app/main.py" to """
                from typing import Annotated, Generic, TypeVar
                from enum import Enum
                from fastapi import FastAPI, APIRouter, Depends, Query
                from pydantic import BaseModel, Field

                T = TypeVar("T")

                class Color(str, Enum):
                    RED = "red"
                    BLUE = "blue"

                class Page(BaseModel, Generic[T]):
                    items: list[T]
                    size: Annotated[int, Field(description="Page size")] = 10
                    next: Annotated[int | None, Field(default=2)] = Field(None)

                class Paging:
                    def __init__(self, skip: int = 0, limit: Annotated[int, Query(le=100)] = 10):
                        pass

                def loop(x: str = Depends(lambda: 1), again=Depends(loop)):
                    pass

                app = FastAPI()
                api = APIRouter()
                app.include_router(api, prefix="/api", dependencies=[Depends(loop)])

                @api.api_route("/colors", methods=["GET", "post"])
                def colors(paging: Paging = Depends(), color: Color = Query(...)) -> Page[Color]:
                    pass
            """,
        )
        // api_route gives one route per method, again upper-casing the lowercase entry.
        assertEquals(setOf("GET /api/colors", "POST /api/colors"), scan.routes("fastapi"))
        val colors = scan.at("POST", "/api/colors")
        // The route's own Query parameter comes first, then skip and limit from the Paging
        // constructor; only color, a str Enum, carries an enum, and Query(...) makes it required.
        assertEquals(
            listOf("color query true [red, blue]", "skip query false null", "limit query false null"),
            colors.parameters.map { "${it.name} ${it.location} ${it.required} ${it.schema["enum"]}" },
        )
        // A Field inside Annotated supplies the description, and the plain default 10 is expected
        // as a Long.
        assertEquals(mapOf("type" to "integer", "description" to "Page size", "default" to 10L), colors.responseSchema.props()["size"])
        // next is expected only as a nullable integer, with neither of its two defaults.
        assertEquals(mapOf("type" to "integer", "nullable" to true), colors.responseSchema.props()["next"])
        // Dependencies given to include_router come before the parameter dependency; Depends()
        // with no argument takes the annotated class Paging.
        assertEquals(listOf("loop router function", "Paging parameter class"), colors.dependencies.map { "${it.name} ${it.from} ${it.kind}" })
        // A lambda has no name and stays unresolved, and loop's own Depends(loop) is reported as a
        // self-dependency rather than followed.
        assertEquals(
            listOf("lambda: 1 unresolved Dependency lambda: 1 is not a named function or class", "loop function Dependency loop depends on itself"),
            colors.dependencies[0].dependencies.map { "${it.name} ${it.kind} ${it.note}" },
        )
        // The unresolved list is compared in full and in order: the general note on error
        // responses first, then the lambda dependency.
        assertEquals(
            listOf("Error responses are not resolved", "Dependency lambda: 1 is not resolved: what it reads from the request (a header, a token) is not listed"),
            colors.unresolved,
        )
    }
}
