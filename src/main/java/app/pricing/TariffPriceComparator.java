/*
 * Sorts tariffs cheapest boarding price first; as a raw Comparator it casts both arguments, so
 * anything but a Tariff throws.
 */
package app.pricing;

import app.fare.Tariff;
import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

/**
 * Orders tariffs by oncePrice ascending, using compareValues.
 */
public final class TariffPriceComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((Tariff) obj).getOncePrice(), ((Tariff) obj2).getOncePrice());
    }
}
