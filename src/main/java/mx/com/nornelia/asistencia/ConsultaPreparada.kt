/*
 * Pairs SQL text with its positional parameter values, which may be null.
 */
package mx.com.nornelia.asistencia

data class ConsultaPreparada(val sql: String, val parametros: List<Any?>)
