package app.pricing;

import enums.EnumEntries;
import enums.EnumEntriesList;

public enum Priority {
    HIGH,
    MEDIUM,
    LOW;

    /**
     * Entries snapshot of values(), in declaration order: HIGH, MEDIUM, LOW.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    Priority() {
    }
}
