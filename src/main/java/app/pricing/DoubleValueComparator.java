/*
 * Orders Pairs ascending by their Double first component; compareValues puts a null first
 * component before any number.
 */
package app.pricing;

import kotlin.comparisons.ComparisonsKt;
import kotlin.Pair;
import java.util.Comparator;

public final class DoubleValueComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues((Double) ((Pair) obj).getFirst(), (Double) ((Pair) obj2).getFirst());
    }
}
