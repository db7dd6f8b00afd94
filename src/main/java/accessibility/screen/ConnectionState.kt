package accessibility.screen

/** The price service's connection as the main screen sees it. */
enum class ConnectionState {
    /** The service is bound and its heartbeat is fresh. */
    CONNECTED,
    /** A start was requested and the service has not connected yet. */
    CONNECTING,
    /** The service connected once, but its heartbeat has stopped. */
    STALE,
    /** The service is switched on in the system settings but is not bound. */
    ENABLED_DISCONNECTED,
    /** The service is switched off. */
    DISABLED,
}
