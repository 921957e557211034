package app.encoding

import org.json.JSONObject
import java.io.Reader

// Reads the backend's answer: how long to wait before the next request.
object BackendResponseParser {
    data class Parsed(val nextRequestMs: Long)

    fun parse(reader: Reader): Parsed = Parsed(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0L))
}
