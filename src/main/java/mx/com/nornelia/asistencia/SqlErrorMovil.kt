/*
 * Holds an SQL error's title and description, with isTimeout false unless set.
 */
package mx.com.nornelia.asistencia

data class SqlErrorMovil(
    val titulo: String,
    val descripcion: String,
    val isTimeout: Boolean = false
)
