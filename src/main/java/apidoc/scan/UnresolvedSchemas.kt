package apidoc.scan

/**
 * Schema placeholder for a schema that cannot be resolved, carrying the [reason].
 */
fun unresolvedSchema(reason: String): Map<String, Any> = mapOf("x-unresolved" to reason)
