package mx.com.nornelia.asistencia

import java.net.SocketTimeoutException
import java.sql.SQLTimeoutException

class ModuloSqlMovil(private val servidor: ServidorMovilManager) {
    /**
     * Any Exception becomes an error result, so callers check error instead of catching.
     */
    fun consultarSQLEx(sql: String, p: List<Any?> = emptyList()): ResultadoConsultaMovil = try {
        ResultadoConsultaMovil(servidor.consultar(sql, p))
    } catch (e: Exception) {
        ResultadoConsultaMovil(error = error(e))
    } catch (_: LinkageError) {
        ResultadoConsultaMovil(error = SqlErrorMovil("Conexión no compatible", "El servidor utiliza un componente de conexión no disponible en Android."))
    }

    fun ejecutarSQLEx(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil = try {
        servidor.ejecutar(sql, p)
    } catch (e: Exception) {
        ResultadoEjecucionMovil(error = error(e))
    } catch (_: LinkageError) {
        ResultadoEjecucionMovil(error = SqlErrorMovil("Conexión no compatible", "El servidor utiliza un componente de conexión no disponible en Android."))
    }

    fun consultar(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>> {
        val resultado = consultarSQLEx(sql, p)
        // Only the description survives. The title and timeout flag are dropped.
        resultado.error?.let { throw SqlMovilException(it.descripcion) }
        return resultado.datos
    }

    private fun error(e: Exception): SqlErrorMovil {
        // The whole cause chain is searched, so a timeout wrapped by another exception is still
        // reported as one.
        val timeout = generateSequence<Throwable>(e) { it.cause }.any { it is SocketTimeoutException || it is SQLTimeoutException }
        return SqlErrorMovil(
            if (timeout) "Tiempo agotado" else "Error de conexión",
            if (timeout) "El servidor tardó demasiado. Comprueba la red y vuelve a intentar."
            else "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales.",
            timeout
        )
    }
}
