/*
 * Three priority levels with ordinals HIGH 0, MEDIUM 1 and LOW 2.
 */
package app.pricing;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Priority {
    HIGH,
    MEDIUM,
    LOW;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    Priority() {
    }
}
