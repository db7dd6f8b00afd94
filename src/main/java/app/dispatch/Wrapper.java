/*
 * Event object that carries one EventSource in a public final field.
 */
package app.dispatch;

import events.EventBase;

public final class Wrapper extends EventBase {

    public final EventSource source;

    public Wrapper(EventSource source) {
        this.source = source;
    }
}
