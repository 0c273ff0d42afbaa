/*
 * Sends HTTPS requests and turns each successful response body into a JSONObject. form posts
 * URL-encoded fields and fails on any non-2xx status. post and get both go through enviar, which
 * sends an optional JSON body with a caller-chosen read timeout and wraps failures in
 * SqlMovilException. Every path rejects non-HTTPS URLs before connecting, does not follow
 * redirects, and disconnects in a finally block so the connection is released on success or error.
 */
package mx.com.nornelia.asistencia

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class HttpJsonUrl : HttpJson {
    fun form(url: String, fields: JSONObject): JSONObject {
        require(URL(url).protocol == "https")
        // Each key and value are percent-encoded separately and joined with &, so {"a":"x y"}
        // becomes a=x+y.
        val body = fields.keys().asSequence().joinToString("&") {
            URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(fields.optString(it), "UTF-8")
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        // With redirects off, a 3xx reply reaches the status checks below and is treated as a
        // failure.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        try {
            connection.outputStream.use {
                it.write(body.toByteArray(Charsets.UTF_8))
            }
            // A non-2xx status throws IllegalArgumentException carrying the code, before any body
            // is read.
            require(connection.responseCode in 200..299) {
                "El servidor de suscripciones respondió HTTP ${connection.responseCode}"
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    override fun post(url: String, payload: JSONObject, timeoutMs: Int): JSONObject =
        enviar(url, payload, timeoutMs)

    override fun get(url: String, timeoutMs: Int): JSONObject =
        enviar(url, null, timeoutMs)

    private fun enviar(url: String, payload: JSONObject?, timeoutMs: Int): JSONObject {
        require(URL(url).protocol == "https") { "Las API remotas requieren HTTPS." }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = if (payload == null) "GET" else "POST"
        connection.connectTimeout = 10_000
        // Only the read timeout comes from the caller; connecting is always capped at 10 seconds.
        connection.readTimeout = timeoutMs
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "AsistenciaMovil/2.0 (+Android; Kotlin)")
        try {
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use {
                    it.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val code = connection.responseCode
            // Reading responseCode sends the request; on an error status the error stream is only
            // closed, so its body never reaches the caller.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            if (code !in 200..299) {
                stream?.close()
                throw SqlMovilException("El servidor respondió HTTP $code.")
            }
            if (stream == null) throw SqlMovilException("Respuesta vacía del servidor.")

            val body = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return try {
                // Se descartan el BOM y los espacios iniciales antes de interpretar el JSON.
                JSONObject(body.trimStart('\uFEFF', ' ', '\r', '\n', '\t'))
            } catch (e: Exception) {
                throw SqlMovilException("La respuesta del servidor no es JSON válido.", e)
            }
        } finally {
            connection.disconnect()
        }
    }
}
