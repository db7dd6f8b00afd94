/*
 * Orders CityCandidates by the length of getMatchedBy, longest match first, since the arguments
 * are swapped.
 */
package app.pricing;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class ValueLengthComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((CityCandidate) obj2).getMatchedBy().length(), ((CityCandidate) obj).getMatchedBy().length());
    }
}
