package app.pricing;

import compare.CompareUtils;
import core.ColorPair;
import java.util.Comparator;

/**
 * Orders pairs by their Double first value, ascending.
 */
public final class DoubleValueComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return CompareUtils.compareValues((Double) ((ColorPair) obj).first, (Double) ((ColorPair) obj2).first);
    }
}
