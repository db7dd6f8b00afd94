/*
 * Orders CityEntry objects by name in natural String order; compareValues places null names first.
 */
package app.pricing;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class WrapperComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((CityEntry) obj).getName(), ((CityEntry) obj2).getName());
    }
}
