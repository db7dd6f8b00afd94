package app.transport

import app.payload.BatchedRequest
import java.net.URL

/**
 * One upload: where it goes, the API key if any, and the events.
 */
class HttpRequest(val url: URL, val body: BatchedRequest, val apiKey: String?)
