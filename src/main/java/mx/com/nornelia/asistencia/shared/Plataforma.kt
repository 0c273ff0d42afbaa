/*
 * Host bridge: runs a named operation on a text payload and returns text.
 */
package mx.com.nornelia.asistencia.shared

interface Plataforma { @Throws(Exception::class) fun call(operation: String, payload: String): String }
