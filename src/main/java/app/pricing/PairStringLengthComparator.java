/*
 * Orders Pairs by the length of their String first component, longest first, because the arguments
 * are swapped.
 */
package app.pricing;

import kotlin.comparisons.ComparisonsKt;
import kotlin.Pair;
import java.util.Comparator;

public final class PairStringLengthComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((String) ((Pair) obj2).getFirst()).length(), ((String) ((Pair) obj).getFirst()).length());
    }
}
