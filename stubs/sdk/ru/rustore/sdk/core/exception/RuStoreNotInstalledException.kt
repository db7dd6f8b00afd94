/*
 * Stand-in for the RuStore SDK core's ru.rustore.sdk.core.exception.RuStoreNotInstalledException (no
 * registry serves the SDK): the error of a store call on a device without the RuStore app.
 */
package ru.rustore.sdk.core.exception

class RuStoreNotInstalledException : RuntimeException("RuStore is not installed")
