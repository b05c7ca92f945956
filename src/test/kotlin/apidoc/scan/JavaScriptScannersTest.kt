/*
 * Checks the JavaScript and TypeScript scanners on small projects. It covers express, fastify, koa
 * and hono routers with their mounts and prefixes, across files too, and NestJS controllers with
 * parameters, schemas and status codes. It also covers file-based routing in React Router, Remix,
 * Next.js, SvelteKit and Nuxt, which yields pages, server actions and endpoints. Routes are
 * compared per framework as method and path strings, and diagnostics as code plus file:location,
 * counted from each snippet's first line. Path parameters in every dialect (:id, [id], $id) are
 * expected in the form {name}.
 */
package apidoc.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class JavaScriptScannersTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only stores files, for the test that reads them through ApiDocs().routeMap instead of a
     * scan.
     */
    private fun write(vararg files: Pair<String, String>) = writeProject(dir, *files)

    private fun scan(vararg files: Pair<String, String>) = scanProject(dir, *files)

    /**
     * A route registered for every method, such as koa's router.all, is expected once for each
     * entry here.
     */
    private val allMethods = listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")

    @Test
    fun expressAndFastifyRoutersMountsSchemasAndDiagnostics() {
        // users is mounted under api and api under app, so /:id gains /users and then /api, and
        // route().get().put() chains share one path. server.js:9 mounts the unknown name imported,
        // :10 is the * wildcard and :11 a variable path; none of them becomes a route.
        val scan = scan(
            "server.js" to """
                import express from 'express'
                const app = express()
                const api = express.Router()
                const users = express.Router()
                users.get('/:id', show)
                users.route('/:id/posts').get(list).put(replace)
                api.use('/users', users)
                app.use('/api', api)
                app.use(imported)
                app.get('/files/*', files)
                app.get(somePath, other)
            """,
            "fast.ts" to """
                import Fastify from 'fastify'
                const server = Fastify()
                server.route({ method: ['GET', 'POST'], url: '/items', schema: { body: { type: 'object', required: ['name'] } }, handler: h })
                server.post('/orders', { schema: { body: { ${'$'}ref: 'Order#' } } }, h)
                server.register(async (instance) => {
                    server.get('/inner', h)
                })
            """,
        )
        assertEquals(setOf("GET /api/users/{id}", "GET /api/users/{id}/posts", "PUT /api/users/{id}/posts"), scan.routes("express"))
        // A method array in server.route gives one route per method. An inline body schema is kept
        // as written, while a $ref body only gets a note. Routes inside server.register's callback
        // are left out: fast.ts:5 reports the plugin, and :6 reports the route on the outer
        // server, whose prefix is unknown there.
        assertEquals(setOf("GET /items", "POST /items", "POST /orders"), scan.routes("fastify"))
        val bodies = scan.endpoints.filter { it.framework == "fastify" }.associate { "${it.method} ${it.path}" to it.requestSchema }
        assertEquals(mapOf("type" to "object", "required" to listOf("name")), bodies["POST /items"])
        assertEquals(mapOf("x-unresolved" to "Fastify schema references require resolution"), bodies["POST /orders"])
        assertEquals(
            setOf(
                "IMPORTED_ROUTER server.js:9", "UNSUPPORTED_PATH server.js:10", "UNRESOLVED_ROUTE server.js:11",
                "PLUGIN_PREFIX fast.ts:6", "PLUGIN_ROUTES fast.ts:5",
            ),
            scan.codes(),
        )
    }

    @Test
    fun koaRoutersNestAcrossFiles() {
        // The users router carries the prefix /users and is mounted at /v1 under api, whose prefix
        // /api comes from api.prefix, giving /api/v1/users. In router.get('user', ...) the first
        // string is a route name, not a path. del means DELETE, and all expands to every method.
        val scan = scan(
            "routes/users.js" to """
                const Router = require('koa-router')
                const router = new Router({ prefix: '/users' })
                router.get('user', '/:id', show)
                router.del('/:id', remove)
                router.all('/any', any)
                module.exports = router
            """,
            "app.ts" to """
                import Koa from 'koa'
                import Router from '@koa/router'
                import users from './routes/users'
                const app = new Koa()
                const api = new Router()
                api.prefix('/api')
                api.use('/v1', users.routes(), users.allowedMethods())
                api.get(dynamic, h)
                app.use(api.routes())
            """,
        )
        assertEquals(
            setOf("GET /api/v1/users/{id}", "DELETE /api/v1/users/{id}") + allMethods.map { "$it /api/v1/users/any" },
            scan.routes("koa"),
        )
        assertEquals("user", scan.endpoints.single { it.method == "GET" && it.path == "/api/v1/users/{id}" }.name)
        assertEquals(setOf("UNRESOLVED_ROUTE app.ts:8"), scan.codes())
    }

    @Test
    fun routerGraphNamedExportsRepeatedMountsCyclesAndBadPaths() {
        // v2.ts exports its router under one name, and main.ts imports it under another. root
        // mounts it twice, so its route appears under both prefixes. a and b mount each other, so
        // /loop is expected nowhere, and the scan must still finish. main.ts:11 is a
        // template-literal path, and :12 is an optional :name? segment.
        val scan = scan(
            "v2.ts" to """
                import Router from '@koa/router'
                const router = new Router()
                router.put('/items/:id', h)
                export { router as api }
            """,
            "main.ts" to """
                import Router from '@koa/router'
                import { api as v2 } from './v2'
                const root = new Router()
                root.use('/v2', v2.routes())
                root.use('/latest', v2.routes())
                const a = new Router()
                const b = new Router()
                a.use('/x', b.routes())
                b.use('/y', a.routes())
                a.get('/loop', h)
                root.get(`/t/${'$'}{x}`, h)
                root.get('/files/:name?', h)
            """,
        )
        assertEquals(setOf("PUT /v2/items/{id}", "PUT /latest/items/{id}"), scan.routes("koa"))
        assertEquals(setOf("UNRESOLVED_ROUTE main.ts:11", "UNSUPPORTED_PATH main.ts:12"), scan.codes())
    }

    @Test
    fun honoBasePathsChainsAndMountsAcrossFiles() {
        // basePath gives a router with the base added, whether it is kept in a variable, chained
        // inline or stacked as in users.ts. A chained .post with no path reuses /a. app.on with
        // method and path arrays gives their cross product of four routes, and app.on with a
        // variable method is app.ts:6. users.ts is found even though Hono is imported as H, and
        // app.route mounts it under /users.
        val scan = scan(
            "app.ts" to """
                import { Hono } from 'hono'
                import users from './users'
                const app = new Hono().basePath('/api')
                app.get('/a', (c) => c.text('a')).post((c) => c.text('b'))
                app.on(['PUT', 'PATCH'], ['/b', '/c'], h)
                app.on(method, '/d', h)
                const v1 = app.basePath('/v1')
                v1.get('/x', h)
                app.basePath('/inline').get('/y', h)
                app.route('/users', users)
            """,
            "users.ts" to """
                import { Hono as H } from 'hono'
                const users = new H().basePath('/u').basePath('/v')
                users.get('/:id', h)
                export default users
            """,
        )
        assertEquals(
            setOf(
                "GET /api/a", "POST /api/a", "PUT /api/b", "PATCH /api/b", "PUT /api/c", "PATCH /api/c",
                "GET /api/v1/x", "GET /api/inline/y", "GET /api/users/u/v/{id}",
            ),
            scan.routes("hono"),
        )
        assertEquals(setOf("UNRESOLVED_ROUTE app.ts:6"), scan.codes())
    }

    @Test
    fun nestControllersParametersSchemasAndStatus() {
        val scan = scan(
            "src/cats.controller.ts" to """
                import { Controller, Get, Post, Delete, Param, Query, Headers, Body, HttpCode } from '@nestjs/common'

                class CreateCat { @ApiProperty({ required: false }) age?: number; name: string }
                export interface Cat { id: string; nick?: string }

                @Controller(['cats', 'kittens'])
                export class CatsController {
                    @Get(':id')
                    find(@Param('id') id: string, @Query('q') q: string, @Headers('x-token') token: string): Promise<Cat> {}

                    @Post()
                    create(@Body() dto: CreateCat): Cat {}

                    @HttpCode(204)
                    @Delete(':id')
                    remove(@Param() params: any) {}

                    @Get(path)
                    dynamic() {}

                    @Get('files/*')
                    files() {}
                }
            """,
        )
        val endpoints = scan.endpoints.filter { it.framework == "nestjs" }.associateBy { "${it.method} ${it.path}" }
        assertEquals(
            setOf("GET /cats/{id}", "GET /kittens/{id}", "POST /cats", "POST /kittens", "DELETE /cats/{id}", "DELETE /kittens/{id}"),
            endpoints.keys,
        )
        val find = endpoints.getValue("GET /cats/{id}")
        // Parameters come from @Param, @Query and @Headers in argument order. The Promise<Cat>
        // return unwraps to the Cat interface, where nick? is optional. Schemas carry an x-source
        // entry, which is removed before comparing.
        assertEquals(listOf("id path", "q query", "x-token header"), find.parameters.map { "${it.name} ${it.location}" })
        assertEquals(mapOf("type" to "object", "properties" to mapOf("id" to mapOf("type" to "string"), "nick" to mapOf("type" to "string")), "required" to listOf("id")), find.responseSchema?.minus("x-source"))
        // age is optional through @ApiProperty({ required: false }), while name, with no marker,
        // is required.
        val create = endpoints.getValue("POST /cats")
        assertEquals(
            mapOf(
                "type" to "object",
                "properties" to mapOf("name" to mapOf("type" to "string"), "age" to mapOf("type" to "number")),
                "required" to listOf("name"),
            ),
            create.requestSchema?.minus("x-source"),
        )
        // GET gives 200 and POST gives 201, and @HttpCode(204) sets the DELETE status.
        assertEquals(listOf("200", "201", "204"), listOf(find, create, endpoints.getValue("DELETE /cats/{id}")).map { it.status })
        assertEquals(true, "Whole-object Param binding needs review" in endpoints.getValue("DELETE /cats/{id}").unresolved)
        assertEquals(
            setOf("UNRESOLVED_MAPPING src/cats.controller.ts:19", "UNSUPPORTED_PATH src/cats.controller.ts:22"),
            scan.codes(),
        )
    }

    @Test
    fun remixRoutesFileAndFlatRoutes() {
        // web/app/routes.ts is a React Router config, and site/app/routes is a Remix flat-routes
        // folder. A module with a default export becomes a page. items.ts and api.items.ts have
        // none, so their loader and action become GET and POST endpoints instead. routes.ts:11 is
        // the other() call.
        val scan = scan(
            "web/app/root.tsx" to "export default function App() {}",
            "web/app/routes.ts" to """
                import { type RouteConfig, route, index, layout, prefix } from '@react-router/dev/routes'
                export default [
                    index('home.tsx'),
                    layout('layouts/main.tsx', [
                        route('about', 'about.tsx'),
                    ]),
                    ...prefix('api', [
                        route('items/:id?', 'items.ts'),
                    ]),
                    route('docs/*', 'docs.tsx'),
                    other(),
                ] satisfies RouteConfig
            """,
            "web/app/home.tsx" to "export async function loader() {}\nexport default function Home() {}",
            "web/app/layouts/main.tsx" to "export default function Main() {}",
            "web/app/about.tsx" to "export default function About() {}",
            "web/app/docs.tsx" to "export default function Docs() {}",
            "web/app/items.ts" to "export const loader = async () => {}\nexport async function action() {}",
            "site/app/root.tsx" to "export default function App() {}",
            "site/app/routes/_index.tsx" to "export default function Index() {}",
            "site/app/routes/posts.tsx" to "export default function Posts() {}",
            "site/app/routes/posts.\$id.tsx" to "export const loader = () => {}\nexport default function Post() {}",
            "site/app/routes/api.items.ts" to "export function loader() {}",
        )
        val pages = scan.pages.associate { "${it.framework} ${it.path}" to it }
        assertEquals(
            setOf(
                "react-router /", "react-router /about", "react-router /docs/{splat}",
                "remix /", "remix /posts", "remix /posts/{id}",
            ),
            pages.keys,
        )
        assertEquals("Home", pages.getValue("react-router /").component)
        assertEquals(1, pages.getValue("react-router /").loader?.startLine)
        // Layouts run from root.tsx inward. In routes.ts that means the layout() wrapper; in flat
        // routes, the posts.tsx module encloses posts.$id.
        assertEquals(listOf("web/app/root.tsx", "web/app/layouts/main.tsx"), pages.getValue("react-router /about").layouts.map { it.file })
        assertEquals(listOf("site/app/root.tsx", "site/app/routes/posts.tsx"), pages.getValue("remix /posts/{id}").layouts.map { it.file })
        // items/:id? becomes {id}, and the endpoints get a note that the segment is optional.
        assertEquals(setOf("GET /api/items/{id}", "POST /api/items/{id}"), scan.routes("react-router"))
        assertEquals(setOf("GET /api/items"), scan.routes("remix"))
        assertEquals(
            true,
            "A segment is optional: the route also answers without it" in scan.endpoints.first { it.framework == "react-router" }.unresolved,
        )
        assertEquals(setOf("UNRESOLVED_ROUTE web/app/routes.ts:11"), scan.codes())
    }

    @Test
    fun nextPagesAndServerActions() {
        // Groups like (shop) and slots like @modal leave the URL, though the group's layout still
        // applies. Private _ folders and pages/_app.tsx give no page, and pages/api files are not
        // pages. [[...slug]] becomes {slug} with a note.
        write(
            "next.config.js" to "module.exports = {}",
            "app/layout.tsx" to "export default function Root() {}",
            "app/(shop)/layout.tsx" to "export default function Shop() {}",
            "app/(shop)/products/[id]/page.tsx" to "export default function Product() {}",
            "app/@modal/login/page.tsx" to "export default function Login() {}",
            "app/docs/[[...slug]]/page.tsx" to "export default function Docs() {}",
            "app/_private/page.tsx" to "export default function Hidden() {}",
            "pages/_app.tsx" to "export default function MyApp() {}",
            "pages/blog/[id].tsx" to "export default function Post() {}",
            "pages/api/hello.ts" to "export default function handler() {}",
            "app/actions.ts" to """
                'use server'
                export async function createPost(data: FormData) {}
                const remove = async (id: string) => {}
                export { remove as deletePost }
            """,
            "app/posts/page.tsx" to """
                import { createPost, deletePost } from '../actions'
                import * as actions from '@/app/actions'
                export default function Posts() {
                    async function save() {
                        'use server'
                    }
                    return <form action={createPost}>
                        <button formAction={save} onClick={() => deletePost('1')} />
                        <Child cb={actions.createPost} />
                    </form>
                }
            """,
        )
        val map = ApiDocs().routeMap(dir)
        val pages = map.pages.filter { it.framework == "nextjs" }.associateBy { it.path }
        assertEquals(setOf("/products/{id}", "/login", "/docs/{slug}", "/blog/{id}", "/posts"), pages.keys)
        val product = pages.getValue("/products/{id}")
        assertEquals("Product", product.component)
        assertEquals(listOf("app/layout.tsx", "app/(shop)/layout.tsx"), product.layouts.map { it.file })
        assertEquals(listOf("Shown in the @modal slot of its layout, beside the page at the same URL"), pages.getValue("/login").notes)
        assertEquals(listOf("The last segment is an optional catch-all: the page also shows without it"), pages.getValue("/docs/{slug}").notes)
        assertEquals(listOf("pages/_app.tsx"), pages.getValue("/blog/{id}").layouts.map { it.file })
        // Actions are keyed by file#exported name, so remove is found as deletePost, and save
        // counts through its own 'use server'. The form action is at page.tsx:7. The formAction
        // and the onClick call share :8. actions.createPost, reached through the @/ import, is a
        // reference at :9.
        assertEquals(
            mapOf(
                "app/actions.ts#createPost" to listOf("form app/posts/page.tsx:7", "reference app/posts/page.tsx:9"),
                "app/actions.ts#deletePost" to listOf("call app/posts/page.tsx:8"),
                "app/posts/page.tsx#save" to listOf("form app/posts/page.tsx:8"),
            ),
            map.actions.associate { action -> action.id to action.uses.map { "${it.kind} ${it.source.file}:${it.source.startLine}" } },
        )
        assertEquals(setOf("nextjs"), map.actions.map { it.framework }.toSet())
    }

    @Test
    fun svelteKitServerEndpoints() {
        // [id=integer] drops its matcher, (app) leaves the URL and [...rest] becomes {rest}.
        // Methods come from exported names, whether a function, a const or an export { handler as
        // POST } alias. v[id] mixes text and a parameter in one segment and is reported.
        // empty/+server.ts exports no method name and gets NO_HANDLER. Both diagnostics point at
        // the file's first line.
        val scan = scan(
            "svelte.config.js" to "export default {}",
            "src/routes/api/users/[id=integer]/+server.ts" to "export async function GET() {}\nexport const DELETE = async () => {}",
            "src/routes/(app)/files/[...rest]/+server.ts" to "function handler() {}\nexport { handler as POST }",
            "src/routes/[[lang]]/about/+server.js" to "export function GET() {}",
            "src/routes/v[id]/+server.ts" to "export function GET() {}",
            "src/routes/empty/+server.ts" to "export function helper() {}",
        )
        assertEquals(
            setOf("GET /api/users/{id}", "DELETE /api/users/{id}", "POST /files/{rest}", "GET /{lang}/about"),
            scan.routes("sveltekit"),
        )
        assertEquals(
            listOf("A [[parameter]] may be left out: the route also answers without it"),
            scan.endpoints.single { it.path == "/{lang}/about" }.unresolved.takeLast(1),
        )
        assertEquals(setOf("UNRESOLVED_ROUTE src/routes/v[id]/+server.ts:1", "NO_HANDLER src/routes/empty/+server.ts:1"), scan.codes())
    }

    @Test
    fun nuxtServerRoutes() {
        // A .get or .post suffix sets the method, and index.ts maps to its folder. server/routes
        // files get no /api prefix. A file with no method suffix, like feed.ts, is listed as GET
        // with a note. broken.ts has no default handler export, so it gets NO_HANDLER.
        val scan = scan(
            "nuxt.config.ts" to "export default defineNuxtConfig({})",
            "server/api/users/[id].get.ts" to "export default defineEventHandler(() => ({}))",
            "server/api/files/[...path].post.ts" to "export default defineEventHandler(() => ({}))",
            "server/api/items/index.ts" to "export default defineEventHandler(() => ({}))",
            "server/routes/feed.ts" to "export default defineEventHandler(() => ({}))",
            "server/api/broken.ts" to "export const x = 1",
        )
        assertEquals(
            setOf("GET /api/users/{id}", "POST /api/files/{path}", "GET /api/items", "GET /feed"),
            scan.routes("nuxt"),
        )
        assertEquals(
            "The file names no method (users.get.ts), so the handler answers every method",
            scan.endpoints.single { it.path == "/feed" }.unresolved.last(),
        )
        assertEquals(setOf("NO_HANDLER server/api/broken.ts:1"), scan.codes())
    }
}
