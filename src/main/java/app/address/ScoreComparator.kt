package app.address

/** Orders scored catalog rows by score, highest first; equal scores keep their order. */
internal class ScoreComparator : Comparator<Pair<CatalogRow, Int>> {
    override fun compare(a: Pair<CatalogRow, Int>, b: Pair<CatalogRow, Int>): Int = b.second.compareTo(a.second)
}
