package mx.com.nornelia.asistencia

/**
 * Rows affected and the generated id of a write; error is set instead of throwing by ModuloSqlMovil.
 */
data class ResultadoEjecucionMovil(
    val filas: Int = 0,
    val insertId: Long = 0L,
    val error: SqlErrorMovil? = null
)
