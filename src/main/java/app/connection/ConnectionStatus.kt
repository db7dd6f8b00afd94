package app.connection

/**
 * The outcome of a connection attempt; [code] 4 means sign-in is required.
 */
class ConnectionStatus(val code: Int)
