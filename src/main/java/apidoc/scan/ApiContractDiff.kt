/*
 * Compares two scans and reports which endpoints were removed, changed or added. Each scan becomes
 * a map keyed by upper-cased method plus a path whose parameter names are blanked, with sockets
 * folded in as "WS" endpoints. Keys only in the old map become removals, keys only in the new map
 * become additions, and matched pairs go through diffEndpoint. diffEndpoint compares the path
 * text, parameters, request and response schemas, status and flattened dependency names. Schemas
 * are mostly compared through the short labels from schemaName, and the result is sorted by kind,
 * then path, then method.
 */
package apidoc.scan

import com.altatix.apidoc.ApiContractChange
import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan

/**
 * Diffs two [ApiScan]s into [ApiContractChange]s.
 */
object ApiContractDiff {

    /** Matches `{...}` path parameter segments so differently named parameters compare equal. */
    private val pathParamRegex = Regex("""\{[^/{}]+}""")

    fun diff(old: ApiScan, new: ApiScan): List<ApiContractChange> {
        val oldByKey = old.endpointsByKey()
        val newByKey = new.endpointsByKey()
        val changes = mutableListOf<ApiContractChange>()

        for ((key, oldEndpoint) in oldByKey) {
            val newEndpoint = newByKey[key]
            if (newEndpoint == null) {
                changes += ApiContractChange(
                    kind = "removed",
                    method = oldEndpoint.method,
                    path = oldEndpoint.path,
                    framework = oldEndpoint.framework,
                    source = oldEndpoint.source,
                )
                continue
            }

            // Paths that differ only in parameter names share a key, so a rename such as
            // /users/{id} to /users/{userId} shows up here as a "Path" detail rather than as a
            // removal plus an addition.
            val details = diffEndpoint(oldEndpoint, newEndpoint)
            if (details.isNotEmpty()) {
                changes += ApiContractChange(
                    kind = "changed",
                    method = newEndpoint.method,
                    path = newEndpoint.path,
                    framework = newEndpoint.framework,
                    source = newEndpoint.source,
                    changes = details,
                )
            }
        }

        // Added entries carry no details, because there is no old endpoint to compare against.
        for ((key, newEndpoint) in newByKey) {
            if (!oldByKey.containsKey(key)) {
                changes += ApiContractChange(
                    kind = "added",
                    method = newEndpoint.method,
                    path = newEndpoint.path,
                    framework = newEndpoint.framework,
                    source = newEndpoint.source,
                )
            }
        }

        // Ranks removed before changed before added, and breaks ties by path and then by method
        // text.
        return changes.sortedWith(compareBy({ kindOrder(it) }, { it.path }, { it.method }))
    }

    /** Endpoints plus sockets (which share the path-op shape), keyed by method + normalized path. */
    private fun ApiScan.endpointsByKey(): Map<String, ApiEndpoint> {
        // Sockets lacking a path or framework are dropped, which is what keeps the `!!` below from
        // throwing.
        val socketEndpoints = sockets.filter { it.path != null && it.framework != null }.map { socket ->
            ApiEndpoint(
                id = "${socket.source.file}:${socket.source.startLine}:WS:${socket.path}",
                method = "WS",
                path = socket.path!!,
                framework = socket.framework!!,
                source = socket.source,
                dependencies = socket.dependencies,
            )
        }
        val map = LinkedHashMap<String, ApiEndpoint>()
        for (endpoint in endpoints + socketEndpoints) {
            // Example: "get" with "/users/{id}" gives the key "GET /users/{}". The regex excludes
            // slashes and braces, so each parameter segment is replaced separately.
            val key = "${endpoint.method.uppercase()} ${pathParamRegex.replace(endpoint.path, "{}")}"
            // When two entries share a key, the first one is kept and later ones are ignored;
            // regular endpoints are listed before sockets.
            map.putIfAbsent(key, endpoint)
        }
        return map
    }

    private fun diffEndpoint(old: ApiEndpoint, new: ApiEndpoint): List<String> {
        val details = mutableListOf<String>()

        if (old.path != new.path) {
            details += "Path ${old.path} → ${new.path}"
        }

        // Parameters are matched on the (location, name) pair; if a pair repeats, associateBy
        // keeps the last one.
        val oldParams = old.parameters.associateBy { it.location to it.name }
        val newParams = new.parameters.associateBy { it.location to it.name }

        for ((paramKey, newParam) in newParams) {
            val oldParam = oldParams[paramKey]
            val label = "Parameter `${newParam.name}` (${newParam.location})"
            if (oldParam == null) {
                details += "$label added" + if (newParam.required) ", required" else ""
                continue
            }
            // A required flag change and a type change on the same parameter are both reported.
            if (oldParam.required != newParam.required) {
                details += "$label is now " + if (newParam.required) "required" else "optional"
            }
            // Types are compared only through schemaName labels, so schemas with the same label
            // but other differences are not reported.
            val oldType = schemaName(oldParam.schema)
            val newType = schemaName(newParam.schema)
            if (oldType != newType) details += "$label: $oldType → $newType"
        }
        for ((paramKey, oldParam) in oldParams) {
            if (!newParams.containsKey(paramKey)) {
                details += "Parameter `${oldParam.name}` (${oldParam.location}) removed"
            }
        }

        details += diffSchema("Request body", old.requestSchema, new.requestSchema)
        details += diffSchema("Response", old.responseSchema, new.responseSchema)

        // A status is reported only when both sides know it, so a status appearing or disappearing
        // goes unnoticed.
        if (old.status != new.status && old.status != null && new.status != null) {
            details += "Status ${old.status} → ${new.status}"
        }

        // Names are flattened across nested dependencies and compared as sets, so order and
        // repeats do not matter.
        val oldDeps = dependencyNames(old.dependencies)
        val newDeps = dependencyNames(new.dependencies)
        for (dep in newDeps - oldDeps) details += "Dependency `$dep` added"
        for (dep in oldDeps - newDeps) details += "Dependency `$dep` removed"

        return details
    }

    private fun diffSchema(
        label: String,
        old: Map<String, Any?>?,
        new: Map<String, Any?>?,
    ): List<String> {
        // Map equality is structural; two null schemas also return here. That makes new non-null
        // on the next line whenever old is null.
        if (old == new) return emptyList()
        if (old == null) return listOf("$label added: ${schemaName(new!!)}")
        if (new == null) return listOf("$label removed")

        val oldProps = propertiesOf(old)
        val newProps = propertiesOf(new)
        // A field-by-field diff is done only when both schemas have a properties map; otherwise
        // the comparison falls back to the type labels below.
        if (oldProps != null && newProps != null) {
            val newRequired = requiredNames(new)
            val oldRequired = requiredNames(old)
            val details = mutableListOf<String>()
            for ((name, newProp) in newProps) {
                val oldProp = oldProps[name]
                if (oldProp == null) {
                    details += "$label field `$name` added" + if (name in newRequired) ", required" else ""
                    continue
                }
                val oldType = schemaName(oldProp)
                val newType = schemaName(newProp)
                if (oldType != newType) {
                    details += "$label field `$name`: $oldType → $newType"
                } else if ((name in newRequired) != (name in oldRequired)) {
                    details += "$label field `$name` is now " + if (name in newRequired) "required" else "optional"
                }
            }
            for (name in oldProps.keys) {
                if (!newProps.containsKey(name)) details += "$label field `$name` removed"
            }
            // Equal properties with other differences, for example in the title, still yield one
            // generic entry.
            return details.ifEmpty { listOf("$label schema changed") }
        }

        val oldType = schemaName(old)
        val newType = schemaName(new)
        return if (oldType != newType) listOf("$label: $oldType → $newType") else listOf("$label schema changed")
    }

    /** The schema's `properties`, each non-map property replaced by an empty schema; null when absent. */
    @Suppress("UNCHECKED_CAST")
    private fun propertiesOf(schema: Map<String, Any?>): Map<String, Map<String, Any?>>? {
        // A properties value that is not a map is treated as absent.
        val properties = schema["properties"] as? Map<String, Any?> ?: return null
        return properties.mapValues { entry -> (entry.value as? Map<String, Any?>) ?: emptyMap() }
    }

    /**
     * Entries are stringified, and a missing or non-list `required` gives an empty set.
     */
    private fun requiredNames(schema: Map<String, Any?>): Set<String> =
        (schema["required"] as? List<*>)?.map { it.toString() }?.toSet().orEmpty()

    /** Compact schema identity used to compare two schemas. */
    @Suppress("UNCHECKED_CAST")
    private fun schemaName(schema: Map<String, Any?>): String {
        (schema["\$ref"] as? String)?.let { return it.substringAfterLast('/') }
        (schema["title"] as? String)?.let { if (schema["type"] == "object") return it }
        // This check runs after a $ref, which yields its last path segment, and after a titled
        // object, which yields its title.
        if (schema.containsKey("x-unresolved")) return "unresolved"
        schema["type"]?.let { type ->
            val typeText = type.toString()
            if (typeText == "array") {
                // A missing items schema becomes an empty map, which labels as "object"; a $ref
                // ending in /User gives "list of User".
                val items = (schema["items"] as? Map<String, Any?>).orEmpty()
                return "list of ${schemaName(items)}"
            }
            // Example: type string with format date-time gives "string (date-time)".
            return if (schema["format"] != null) "$typeText (${schema["format"]})" else typeText
        }
        // A schema with no type, ref, object title or marker is labelled "object".
        return "object"
    }

    private fun dependencyNames(dependencies: List<ApiDependency>): Set<String> =
        dependencies.flatMap { listOf(it.name) + dependencyNames(it.dependencies) }.toSet()

    private val CHANGE_KINDS = listOf("removed", "changed", "added")
    /**
     * Any kind not in the list gets -1 and sorts before removals.
     */
    private fun kindOrder(change: ApiContractChange): Int = CHANGE_KINDS.indexOf(change.kind)
}
