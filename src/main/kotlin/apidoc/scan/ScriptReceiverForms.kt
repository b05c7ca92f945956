/*
 * Receiver-style wrappers over the free functions for import aliases, module graphs, call chains,
 * package folders and exports, so a caller writes `context.collectCallChains()`. Each wrapper
 * forwards its arguments as they are.
 */
package apidoc.scan

import com.altatix.apidoc.language.typescript.RouterGraph

// Receiver forms of the functions of ImportAnalysis and EsmExports.kt, each with its first
// parameter as receiver.

fun SourceContext.hasImportAliases(sourcePredicate: (String) -> Boolean): Boolean = hasImportAliases(this, sourcePredicate)
fun SourceContext.collectImportAliases(sourcePredicate: (String) -> Boolean): Map<String, String> = collectImportAliases(this, sourcePredicate)
/**
 * Feeds this file's imports and exports into a RouterGraph Scope through its ModuleBindings
 * interface.
 */
fun SourceContext.populateModuleGraph(graph: RouterGraph.ModuleBindings) = populateModuleGraph(this, graph)
fun SourceContext.collectBindingChains(): List<Pair<String, CallChain>> = collectBindingChains(this)
fun SourceContext.collectCallChains(): List<CallChain> = collectCallChains(this)
fun SourceContext.extractCallChain(node: SyntaxNode): CallChain = extractCallChain(this, node)
internal fun PageIndex.dirsOfPackage(packageName: String): List<String> = dirsOfPackage(this, packageName)
/**
 * The receiver is the string being matched, and [prefixes] is the list searched.
 */
internal fun String.longestPrefix(prefixes: List<String>): String? = longestPrefix(this, prefixes)
internal fun SourceContext.exportedDeclarations(): List<Pair<String, SyntaxNode>> = exportedDeclarations(this)

/** The project-relative path of the file. */
val SourceContext.path: String get() = source.path
