/*
 * Orders pairs by the natural order of their second components.
 */
package apidoc.scan

class SecondComparator<T : Comparable<T>> : Comparator<Pair<*, T>> {
    override fun compare(a: Pair<*, T>, b: Pair<*, T>): Int = compareValues(a.second, b.second)
}
