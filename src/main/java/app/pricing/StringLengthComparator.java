/*
 * Orders Strings by length, longest first, because the arguments go to compareValues swapped.
 */
package app.pricing;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class StringLengthComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((String) obj2).length(), ((String) obj).length());
    }
}
