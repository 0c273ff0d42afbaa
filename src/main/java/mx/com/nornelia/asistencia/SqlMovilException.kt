/*
 * Exception for mobile SQL failures that keeps an optional cause.
 */
package mx.com.nornelia.asistencia

class SqlMovilException(message: String, cause: Throwable? = null) : Exception(message, cause)
