/*
 * Keeps face descriptors for each connection scope in SecureStore. They sit in one JSON object
 * under "rostros_" plus the scope, which maps each employee id to a name and a list of vectors.
 * guardar and borrar rewrite the whole object, so a new enrolment replaces that employee's earlier
 * vectors. identificar scores every entry by Euclidean distance.
 */
package mx.com.nornelia.asistencia

import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

// Descriptores de rostro registrados en este equipo, por conexión; no se guardan fotos.
class RostrosLocales(private val store: SecureStore) {
    /**
     * A missing key gives "", which becomes an empty object.
     */
    private fun leer(scope: String) = JSONObject(store.get("rostros_$scope").ifBlank { "{}" })

    fun guardar(scope: String, empleado: JSONObject, descriptors: JSONArray) {
        require(descriptors.length() > 0) { "No se recibió el rostro" }
        val rostros = leer(scope).put(empleado.getLong("id").toString(),
            JSONObject().put("nombre", empleado.optString("nombre")).put("descriptors", descriptors))
        store.set("rostros_$scope", rostros.toString())
    }

    /**
     * The enrolled employee nearest to the captures (for each capture, the distance to that
     * employee's closest descriptor, averaged), when that distance is within UMBRAL.
     */
    fun identificar(scope: String, descriptors: JSONArray): JSONObject {
        val rostros = leer(scope)
        val capturas = vectores(descriptors)
        val mejor = rostros.keys().asSequence().map { id ->
            val guardados = vectores(rostros.getJSONObject(id).getJSONArray("descriptors"))
            // For example, captures at 0.3 and 0.5 from their nearest stored vector average to
            // 0.4, which passes UMBRAL.
            id to capturas.map { captura -> guardados.minOf { distancia(it, captura) } }.average()
        }.minByOrNull { it.second }
        // With nobody enrolled, mejor is null and fails the same way as a score above UMBRAL.
        require(mejor != null && mejor.second <= UMBRAL) { "Rostro no reconocido en este equipo. Usa tu clave o tarjeta." }
        return JSONObject().put("id", mejor.first.toLong()).put("nombre", rostros.getJSONObject(mejor.first).getString("nombre"))
    }

    fun borrar(scope: String, id: Long) {
        store.set("rostros_$scope", leer(scope).apply { remove(id.toString()) }.toString())
    }

    companion object {
        const val UMBRAL = 0.5

        fun vectores(a: JSONArray) = (0 until a.length()).map { i ->
            a.getJSONArray(i).let { v -> DoubleArray(v.length()) { v.getDouble(it) } }
        }

        /**
         * Only a's indices are summed, so b must be at least as long as a.
         */
        fun distancia(a: DoubleArray, b: DoubleArray) = sqrt(a.indices.sumOf { (a[it] - b[it]) * (a[it] - b[it]) })
    }
}
