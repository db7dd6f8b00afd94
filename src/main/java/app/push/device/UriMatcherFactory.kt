package app.push.device

import android.content.UriMatcher

internal typealias UriMatcherFactory = () -> UriMatcher

/**
 * Each call builds a new empty UriMatcher whose root code is NO_MATCH.
 */
internal val DEFAULT_URI_MATCHER: UriMatcherFactory = { UriMatcher(UriMatcher.NO_MATCH) }
