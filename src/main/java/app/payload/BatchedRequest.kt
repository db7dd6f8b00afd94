package app.payload

/**
 * The events of one upload, grouped per log source, as the JSON body encodes them.
 */
class BatchedRequest(val logRequests: List<Any>)
