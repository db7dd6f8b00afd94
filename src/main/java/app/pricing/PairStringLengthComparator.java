package app.pricing;

import compare.CompareUtils;
import core.ColorPair;
import java.util.Comparator;

public final class PairStringLengthComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Longer first strings sort first, because the arguments are swapped.
        return CompareUtils.compareValues(((String) ((ColorPair) obj2).first).length(), ((String) ((ColorPair) obj).first).length());
    }
}
