package app.pricing;

import compare.CompareUtils;
import java.util.Comparator;

/**
 * Orders CityEntry values by name, ascending.
 */
public final class WrapperComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return CompareUtils.compareValues(((CityEntry) obj).name, ((CityEntry) obj2).name);
    }
}
