package app.payload

import android.util.JsonReader
import java.io.Reader

/**
 * The upload server's answer: how long to wait before the next request.
 */
class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads `{"nextRequestWaitMillis": n}` (a number or a numeric string); a missing field gives 0. */
        @JvmStatic
        fun parse(reader: Reader): LogResponse {
            val json = JsonReader(reader)
            var wait = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") wait = json.nextString().toLong() else json.skipValue()
            }
            json.endObject()
            return LogResponse(wait)
        }
    }
}
