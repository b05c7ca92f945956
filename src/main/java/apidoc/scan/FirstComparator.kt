/*
 * Orders pairs by the given comparator, breaking ties by comparing first components.
 */
package apidoc.scan

class FirstComparator<T : Comparable<T>>(private val comparator: Comparator<in Pair<T, *>>) : Comparator<Pair<T, *>> {
    override fun compare(a: Pair<T, *>, b: Pair<T, *>): Int =
        comparator.compare(a, b).takeUnless { it == 0 } ?: compareValues(a.first, b.first)
}
