/*
 * Turns a project folder into an ApiScan and the outputs built from it. Files are read in path
 * order and parsed where a grammar exists, then wrapped in a PageIndex. Every scanner then scans
 * that index. Their results are merged with sockets from SocketDetector, entries from
 * ApiEntryExtractor, and Next.js pages and server actions found under folders that hold a
 * `next.config.*` file. document, endpoints, routeMap and compare each rerun this pipeline and
 * reshape its result, and document also merges the optional resolver's descriptions by endpoint
 * id.
 */
package apidoc.scan

import com.altatix.apidoc.ApiContractResult
import com.altatix.apidoc.ApiDocResult
import com.altatix.apidoc.ApiEndpointList
import com.altatix.apidoc.ApiRoute
import com.altatix.apidoc.ApiRouteMap
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.language.go.GoAdapter
import com.altatix.apidoc.language.python.FastApiAdapter
import com.altatix.apidoc.language.typescript.NodeAdapter
import com.altatix.apidoc.language.typescript.RemixAdapter
import com.altatix.apidoc.schema.PropertyNaming
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.io.path.isDirectory

/**
 * The library's entry point: loads a project folder, runs every scanner on it and builds the results.
 * Where a [resolver] is given, its descriptions fill the endpoints before a document is built.
 */
class ApiDocs(private val resolver: ApiDocResolver? = null) {
    /**
     * Every scanner runs on every scan, in this order, and each merged list keeps this order
     * scanner by scanner.
     */
    private val scanners: List<ApiScanner> = listOf(
        SpringJavaFramework(), SpringKotlinFramework(), MicronautJavaFramework(), MicronautKotlinFramework(),
        KtorRouteScanner(), FlaskScanner(), FastApiAdapter(), DjangoEndpointScanner(), StarletteRouteScanner(),
        LitestarScanner(), SanicScanner(), TornadoScanner(), FalconScanner(), BottleScanner(), NodeAdapter(),
        KoaRouteScanner(), HonoScanner(), NestJsScanner(), RemixAdapter(), SvelteKitFramework(), NuxtFramework(),
        GoAdapter(),
    )

    /** Every endpoint, socket, entry, page and action of [folder]. */
    fun scan(folder: Path): ApiScan = scan(load(folder))

    private fun scan(index: PageIndex): ApiScan {
        val scans = scanners.map { it.scan(index) }
        val sockets = scans.flatMap { it.sockets }
        // A socket that a scanner reported is not listed again where the detector finds it.
        val places = sockets.map { it.source.file to it.source.startLine }.toSet()
        val detected = index.pages.flatMap { SocketDetector.findSockets(it) }
            .filter { (it.source.file to it.source.startLine) !in places }
        // A Next.js root is the directory of any `next.config.*` file, and a config at the top
        // level gives the empty root.
        val nextRoots = index.paths.filter { it.substringAfterLast('/').startsWith("next.config.") }
            .map { it.substringBeforeLast('/', "") }
        // Returns the deepest root containing the path: roots "" and "web" give "web" for
        // "web/app/page.tsx". It gives null when no root contains the path, which keeps that file
        // out of pages and actions.
        val nextRoot = { path: String -> nextRoots.filter { it.isEmpty() || path.startsWith("$it/") }.maxByOrNull { it.length } }
        val nextPages = index.paths.filter { NextPageResolver.isPageFile(it) }.mapNotNull { path ->
            val root = nextRoot(path) ?: return@mapNotNull null
            index.findPage(path)?.let { NextPageResolver.buildPage(it, root, index.paths) }
        }
        val scripts = index.pages.filter {
            // Only TypeScript, TSX and JavaScript files under a Next.js root are searched for
            // server actions.
            FileExtensions.languageOf(it.source.path) in setOf("typescript", "tsx", "javascript") && nextRoot(it.source.path) != null
        }
        val actions = ServerActionScanner.collectActions(index, scripts, "nextjs", nextRoot)
        return ApiScan(
            endpoints = scans.flatMap { it.endpoints },
            diagnostics = scans.flatMap { it.diagnostics },
            sockets = sockets + detected,
            entries = scans.flatMap { it.entries } + index.pages.flatMap { ApiEntryExtractor.extractEntries(it) },
            pages = scans.flatMap { it.pages } + nextPages,
            actions = scans.flatMap { it.actions } + actions,
        )
    }

    /** The OpenAPI document of [folder], beside the JSON and YAML documents the folder already holds. */
    fun document(folder: Path, title: String, version: String): ApiDocResult {
        val sources = sources(folder)
        // An endpoint's description is replaced only when the resolver returned one for its id,
        // and with no resolver every endpoint stays as it is.
        val scan = scan(load(sources)).let { scan ->
            val descriptions = resolver?.let { describe(it, scan) }.orEmpty()
            scan.copy(endpoints = scan.endpoints.map { e -> descriptions[e.id]?.let { e.copy(description = it) } ?: e })
        }
        // The sources list read once at the start serves both parsing and spec detection. A JSON
        // or YAML file counts as an existing spec only if OpenApiDocuments reads it without
        // throwing.
        val existingSpecs = sources.filter { it.path.substringAfterLast('.') in setOf("json", "yaml", "yml") }
            .filter { runCatching { OpenApiDocuments.readDocument(it.text) }.isSuccess }
            .map { it.path }
        return ApiDocResult(OpenApiDocuments.buildDocument(title, version, scan), scan.endpoints, scan.diagnostics, existingSpecs)
    }

    /** Each endpoint and socket of [folder] as a route, with the dependencies the routes share. */
    fun endpoints(folder: Path): ApiEndpointList {
        val scan = scan(folder)
        val routes = scan.endpoints.map {
            ApiRoute(
                method = it.method, path = it.path, framework = it.framework, line = it.source.startLine,
                endLine = it.source.endLine, handler = it.handler, file = it.source.file, summary = it.description,
                mount = it.mount, dependencies = it.dependencies, parameters = it.parameters, name = it.name,
            )
        } + scan.sockets.mapNotNull {
            // A socket without a path is dropped because a route needs one. Kept sockets become
            // routes with method "WS" and websocket set.
            ApiRoute(
                method = "WS", path = it.path ?: return@mapNotNull null, framework = it.framework.orEmpty(),
                line = it.source.startLine, endLine = it.source.endLine, websocket = true, handler = it.handler,
                file = it.source.file, mount = it.mount, dependencies = it.dependencies,
            )
        }
        return ApiEndpointList(routes, DependencyUsageCollector.collectDependencyUses(routes), scan.diagnostics)
    }

    /** The pages and server actions of [folder]. */
    fun routeMap(folder: Path): ApiRouteMap = scan(folder).let { ApiRouteMap(it.pages, it.actions) }

    /** How the API of [head] differs from that of [base]. */
    fun compare(base: Path, head: Path): ApiContractResult {
        val old = scan(base)
        val new = scan(head)
        // The counts cover endpoints only, while the diff receives both whole scans.
        return ApiContractResult(base.toString(), head.toString(), old.endpoints.size, new.endpoints.size, ApiContractDiff.diff(old, new))
    }

    /** [document] with [description] written on the operation at [method] and [path]. */
    fun describe(document: String, method: String, path: String, description: String): String =
        DescriptionEditor.prepareDescriptionUpdate(document, method.lowercase(), path)(description)

    /**
     * runBlocking holds the calling thread until the resolver's suspending call returns.
     */
    private fun describe(resolver: ApiDocResolver, scan: ApiScan): Map<String, String> =
        runBlocking { resolver.resolve(scan.endpoints) }

    companion object {
        /**
         * Directories with these names are skipped at any depth, but the root folder itself is
         * always entered.
         */
        private val SKIPPED = setOf(".git", "node_modules", "vendor", ".venv", "venv")

        /** The index the scanners read: every file of [folder], those with a grammar parsed. */
        fun load(folder: Path): PageIndex = load(sources(folder))

        private fun load(sources: List<ApiSource>): PageIndex {
            val modules = sources.mapNotNull(::parse)
            // When no naming strategy can be resolved from the sources, lower camel case is used.
            val naming = PropertyNamingResolver.resolveNamingStrategy(sources) ?: PropertyNaming.LOWER_CAMEL_CASE
            val texts = sources.associate { it.path to it.text }
            // texts.keys holds every file path, parsed or not. The last argument reparses a file
            // on demand from its kept text.
            return PageIndex(modules, naming, modules.flatMap { SchemaBuilder.loadDeclarations(it) }, texts.keys) { path ->
                texts[path]?.let { parse(ApiSource(path, it)) }
            }
        }

        /**
         * Gives null when SyntaxTree has no grammar for the file's language, so such files stay
         * out of modules but remain in texts.
         */
        private fun parse(source: ApiSource): SourceContext? =
            SyntaxTree.parse(source.text, FileExtensions.languageOf(source.path))?.let { SourceContext(source, it) }

        private fun sources(folder: Path): List<ApiSource> {
            val root = folder.toFile()
            // A false result from onEnter stops the walk from entering that directory. Paths are
            // made relative with '/' separators and sorted, so the output order does not depend on
            // the file system.
            return root.walkTopDown().onEnter { it == root || it.name !in SKIPPED }.filter { it.isFile }
                .map { ApiSource(it.relativeTo(root).invariantSeparatorsPath, it.readText()) }
                .sortedBy { it.path }
                .toList()
        }
    }
}

/** Prints the OpenAPI document of the folder named first, as json (the default) or yaml. */
fun main(args: Array<String>) {
    // With no argument the current directory is used. The title is the folder name, or "API" when
    // the path has no name, as for a root.
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    require(folder.isDirectory()) { "Not a folder: $folder" }
    val result = ApiDocs().document(folder, folder.fileName?.toString() ?: "API", "1.0.0")
    // The second argument selects the serialization format and defaults to "json".
    println(OpenApiDocuments.serialize(result.document, args.getOrElse(1) { "json" }))
}
