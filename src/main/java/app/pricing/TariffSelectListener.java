/*
 * On a tap, reads the Pair at that position and uses its String first component as the tariff
 * class. It sets FareCalculator.defaultTariff, stores the class under "min_tariff_class" in
 * "s8_prefs", and refreshes the location summary.
 */
package app.pricing;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.fare.FareCalculator;
import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import java.util.List;
import ru.s8.price.MainActivity;

public final class TariffSelectListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final List items;

    public TariffSelectListener(List list, MainActivity activity) {
        this.items = list;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getOrNull returns null for a position outside the list, for example 5 in a three-item
        // list, so that tap is ignored.
        Pair pair = (Pair) CollectionsKt.getOrNull(this.items, position);
        if (pair == null) {
            return;
        }
        String tariffClass = (String) pair.getFirst();
        // A Pair with a null first component changes nothing.
        if (tariffClass != null) {
            FareCalculator.defaultTariff = tariffClass;
            this.activity.getSharedPreferences("s8_prefs", Context.MODE_PRIVATE).edit().putString("min_tariff_class", tariffClass).apply();
            this.activity.updateLocationSummary();
        }
    }
}
