package mx.com.nornelia.asistencia

import org.json.JSONObject

// Transporte HTTP que devuelve respuestas JSON.
interface HttpJson {
    /**
     * Default timeouts are 8 s for GET and 30 s for POST.
     */
    fun get(url: String, timeoutMs: Int = 8000): JSONObject
    fun post(url: String, payload: JSONObject, timeoutMs: Int = 30000): JSONObject
}
