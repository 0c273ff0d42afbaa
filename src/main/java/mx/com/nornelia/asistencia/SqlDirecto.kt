/*
 * Direct SQL client contract; cerrar defaults to a no-op for implementations that hold no
 * resources.
 */
package mx.com.nornelia.asistencia

interface SqlDirecto {
    fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>>
    fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil
    fun cerrar() {}
}
