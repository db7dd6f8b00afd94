package app.address

/** Orders settlement candidates by score, highest first; equal scores keep their order. */
class RowComparator : Comparator<Candidate> {
    override fun compare(a: Candidate, b: Candidate): Int = b.score.compareTo(a.score)
}
