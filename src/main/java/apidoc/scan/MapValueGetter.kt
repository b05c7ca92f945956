/*
 * Looks up a key's value; getValue throws NoSuchElementException when absent.
 */
package apidoc.scan

private class MapValueGetter(private val map: Map<String, String>) : (String) -> String {
    override fun invoke(key: String): String = map.getValue(key)
}
