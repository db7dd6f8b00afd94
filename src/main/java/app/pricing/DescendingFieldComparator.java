/*
 * Orders AddressAliasRule objects by priority, highest first, because the second argument goes
 * first to compareValues.
 */
package app.pricing;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class DescendingFieldComparator implements Comparator {
    @Override
    public final int compare(Object object1, Object object2) {
        return ComparisonsKt.compareValues(((AddressAliasRule) object2).getPriority(), ((AddressAliasRule) object1).getPriority());
    }
}
