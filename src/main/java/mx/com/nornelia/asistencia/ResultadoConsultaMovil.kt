package mx.com.nornelia.asistencia

/**
 * Rows of a query; error is set instead of throwing by ModuloSqlMovil.
 */
data class ResultadoConsultaMovil(
    val datos: List<Map<String, Any?>> = emptyList(),
    val error: SqlErrorMovil? = null
)
