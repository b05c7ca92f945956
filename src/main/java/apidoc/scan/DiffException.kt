package apidoc.scan

/** Runtime failure carrying a numeric [code] alongside its message. */
internal class DiffException(val code: Int, override val message: String) : RuntimeException(message)
