/*
 * Writes a settings text field into the "yareader_prefs" preferences as a float under prefKey on
 * each edit. Edits made while the activity sets fields itself are skipped. Input is trimmed and a
 * comma is read as the decimal point. When the text does not parse or is out of range, nothing is
 * written and the stored value stays as it was.
 */
package app.pricing;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import ru.s8.price.SettingsActivity;
import kotlin.text.StringsKt;

public final class FloatPrefWatcher implements TextWatcher {
    public final SettingsActivity activity;
    public final String prefKey;

    public FloatPrefWatcher(SettingsActivity activity, String prefKey) {
        this.activity = activity;
        this.prefKey = prefKey;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // While updatingFields is set, the change comes from the activity filling the field, so it
        // is not written back.
        if (this.activity.updatingFields) {
            return;
        }
        {
            String text = editable != null ? editable.toString() : null;
            // Example: " 1,5 " trims to "1,5", becomes "1.5" and parses to 1.5; empty or null text
            // gives "" and parses to null.
            Double parsed = StringsKt.toDoubleOrNull(StringsKt.replace(StringsKt.trim((CharSequence) (text == null ? "" : text)).toString(), ',', '.', false));
            Float storedValue = null;
            if (parsed != null) {
                // only finite, non-negative values that fit into a float are stored
                double value = parsed.doubleValue();
                // The Math.abs check fails for NaN and both infinities; negatives such as "-2" and
                // values above Float.MAX_VALUE such as "1e39" are dropped too.
                if (!(Math.abs(value) <= Double.MAX_VALUE) || !(value >= 0.0d) || !(value <= Float.MAX_VALUE)) {
                    parsed = null;
                }
                if (parsed != null) {
                    Float narrowed = Float.valueOf((float) parsed.doubleValue());
                    if (Math.abs(narrowed.floatValue()) <= Float.MAX_VALUE) {
                        storedValue = narrowed;
                    }
                }
            }
            if (storedValue != null) {
                // apply writes the value asynchronously, so it does not block the text field while
                // typing.
                this.activity.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit().putFloat(this.prefKey, storedValue.floatValue()).apply();
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
