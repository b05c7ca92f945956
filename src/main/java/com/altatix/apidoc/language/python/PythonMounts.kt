package com.altatix.apidoc.language.python

import apidoc.scan.joinPath

/**
 * Sub-application mounts. A root maps a name straight to its path; an edge says that `child` is
 * mounted into `parent` under `prefix`. Edges without a prefix add no path of their own.
 *
 * Paths are resolved transitively: a child's paths are its parents' paths joined with the
 * prefixes it is mounted under. Cycles are guarded against with a seen-set and a depth cap.
 */
class PythonMounts internal constructor(
    private val roots: Map<String, String>,
    private val edges: List<Edge>,
) {
    data class Edge(val parent: String, val child: String, val prefix: String?)

    /** True when [name] is a root or the child of some edge. */
    fun isMounted(name: String): Boolean = name in roots || edges.any { it.child == name }

    /** The absolute paths under which [name] ends up, resolved through its parents' mounts. */
    fun resolveMounts(name: String, seen: Set<String> = emptySet()): List<String> {
        // A name already on the resolution chain, or a chain 32 names deep, yields no paths, so a
        // mount cycle adds nothing instead of recursing forever.
        if (name in seen || seen.size >= 32) return emptyList()
        // A root returns only its own path, even if some edge also names it as a child.
        roots[name]?.let { return listOf(it) }
        val parentEdges = edges.filter { it.child == name && it.prefix != null }
        // Each parent is resolved once, however many edges mount this child under it.
        return parentEdges.groupBy { it.parent }.flatMap { (parent, group) ->
            val parentPaths = resolveMounts(parent, seen + name)
            val prefixes = group.map { it.prefix!! }.distinct()
            prefixes.flatMap { prefix ->
                parentPaths.map { parentPath -> joinPath(listOf(parentPath, prefix)) }
            }
        }.distinct()
    }
}
