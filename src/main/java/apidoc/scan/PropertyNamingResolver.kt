package apidoc.scan

import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.schema.PropertyNaming
import io.swagger.v3.core.util.Yaml
import java.io.StringReader
import java.util.Properties

/**
 * Resolves the property naming strategy (snake_case, kebab-case, ...) used by the scanned
 * project from its application/bootstrap configuration files.
 *
 * Recognised config keys (matched after normalising `-`, `_` and case):
 * - Spring Boot: `spring.jackson.property-naming-strategy`, `jackson.property-naming-strategy`
 * - Micronaut: `micronaut.serde.property-naming-strategy`,
 *   `micronaut.openapi.property.naming.strategy`
 *
 * Default placeholders (e.g. `${KEY:Default}`) are reduced to their default value.
 */
object PropertyNamingResolver {
  /**
   * Config-file paths scanned for their naming strategy. Matches
   * `application[-profile].{yml,yaml,properties}` and `bootstrap[-profile].{yml,yaml,properties}`;
   * group 1 holds the profile suffix, if any.
   */
  val configFilePattern: Regex = Regex("""(?:^|/)(?:application|bootstrap)(-[\w.-]+)?\.(?:ya?ml|properties)$""")

  /** Normalized (case/-/_-insensitive) keys that carry the naming strategy. */
  private val namingKeys = listOf(
    "jackson.propertynamingstrategy",
    "spring.jackson.propertynamingstrategy",
    "micronaut.serde.propertynamingstrategy",
    "micronaut.openapi.property.naming.strategy",
  )

  /**
   * Collects the property naming strategy from the given config files. Base (no-profile)
   * configs are checked before profile configs; otherwise the given order is kept.
   * Null if none declared.
   */
  fun resolveNamingStrategy(sources: List<ApiSource>): PropertyNaming? {
    // The sort is stable and `true` sorts first, so base configs come before profile configs and
    // each group keeps its input order.
    val explicit = sources
      .mapNotNull { s ->
        configFilePattern.find(s.path)?.let { s to it.groupValues[1].isEmpty() }
      }
      .sortedWith(compareByDescending<Pair<ApiSource, Boolean>> { it.second })

    for ((source, _) in explicit) {
      // A file that matches the pattern but fails to parse gives an empty or partial map and is
      // skipped, not treated as an error.
      val props = loadProperties(source)
      // Within one file, key order sets priority: `jackson.*` beats `spring.jackson.*`. The first
      // file with any matching key wins.
      for (key in namingKeys) {
        val value = props[key] ?: continue
        return PropertyNaming.fromName(value)
      }
    }
    return null
  }

  /**
   * Loads a config source into a map of normalized-dotted-key -> value.
   * Yaml keys are flattened (e.g. `spring.jackson.propertynamingstrategy`).
   */
  private fun loadProperties(source: ApiSource): Map<String, String> {
    val result = mutableMapOf<String, String>()
    if (source.path.endsWith(".properties")) {
      val props = Properties()
      runCatching { props.load(StringReader(source.text)) }
      for (name in props.stringPropertyNames()) {
        result[normalizeKey(name)] = props.getProperty(name)
      }
    } else {
      // Multi-document YAML (`---`) goes into one map, so the first document that sets a key wins.
      runCatching {
        val mapper = Yaml.mapper()
        val values = mapper
          .readerFor(Any::class.java)
          .readValues<Any>(source.text)
        values.use {
          while (it.hasNext()) {
            flattenInto(it.next(), prefix = "", out = result)
          }
        }
      }
    }
    // Framework default placeholders like `${KEY:DefaultValue}` -> keep the built-in default.
    return result.mapValues { (_, value) ->
      Regex("""^\$\{[^:}]+:([^}]*)}$""").find(value.trim())?.groupValues?.get(1) ?: value.trim()
    }
  }

  private fun flattenInto(node: Any?, prefix: String, out: MutableMap<String, String>) {
    when (node) {
      // Null YAML values add no entry, so an empty key never shadows a later document's value.
      null -> {}
      is Map<*, *> -> for ((k, v) in node) {
        // Each segment is normalised on its own, e.g. `spring: jackson: property-naming-strategy:
        // X` becomes `spring.jackson.propertynamingstrategy`.
        val key = if (prefix.isEmpty()) normalizeKey(k.toString()) else "$prefix.${normalizeKey(k.toString())}"
        flattenInto(v, key, out)
      }
      else -> out.putIfAbsent(prefix, node.toString()) // the first value for a key wins
    }
  }

  /** Normalize yaml/properties key style so `naming-strategy` matches `namingStrategy`. */
  private fun normalizeKey(key: String): String =
    key.replace("-", "").replace("_", "").lowercase()
}
