package app.transport

import java.net.URL

/**
 * The outcome of an upload: the HTTP [code], a [redirect] location, and the wait before the next one.
 */
class HttpResponse(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)
