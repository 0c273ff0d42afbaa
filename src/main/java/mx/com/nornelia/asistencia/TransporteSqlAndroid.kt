/*
 * Answers Plataforma.call requests by operation name over a single socket. It can open a TCP
 * connection, read an exact number of bytes, write bytes, upgrade the socket to TLS, close it, or
 * compute a digest, and binary data always travels as Base64 in JSON. The etapa field moves from
 * opening, to the server greeting, to confirming access on the first write, and finally to
 * querying on mysqlAuthenticated. Timeout messages name that stage. mysqlOpen must come before
 * read, write or TLS, which otherwise fail with "Conexión SQL cerrada".
 */
package mx.com.nornelia.asistencia

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import mx.com.nornelia.asistencia.shared.Plataforma
import org.json.JSONObject

internal class TransporteSqlAndroid : Plataforma {
    private var socket: Socket? = null
    // Etapa actual de la conexión, usada en los mensajes de error.
    private var etapa = "abrir la conexión TCP"

    /**
     * SqlDirectoNativo checks this to decide whether to close and reset its client.
     */
    val abierto: Boolean
        get() {
            val conectado = socket
            return conectado != null && conectado.isConnected && !conectado.isClosed
        }

    override fun call(operation: String, payload: String): String {
        val peticion = JSONObject(payload)
        return try {
            when (operation) {
                "mysqlOpen" -> {
                    // Any earlier socket is closed first, and errors from that close are ignored.
                    socket?.runCatching { close() }
                    socket = null
                    etapa = "abrir la conexión TCP"
                    Socket().also { conectado ->
                        socket = conectado
                        conectado.tcpNoDelay = true
                        conectado.keepAlive = true
                        // Connecting may take 10 s, and each later read may block for up to 30 s.
                        conectado.connect(InetSocketAddress(peticion.getString("host"), peticion.getInt("port")), 10_000)
                        conectado.soTimeout = 30_000
                        etapa = "recibir el saludo de MySQL"
                    }; "{}"
                }
                "mysqlRead" -> {
                    val cantidad = peticion.getInt("count")
                    // Counts outside 0 to 16,777,215 throw IllegalArgumentException before any
                    // buffer is allocated.
                    require(cantidad in 0..(16 * 1024 * 1024 - 1))
                    val destino = ByteArray(cantidad)
                    var leidos = 0
                    val entrada = socket?.getInputStream() ?: error("Conexión SQL cerrada")
                    // A single read may return fewer bytes than asked, for example 4 then 6 for a
                    // count of 10. The loop ends only when the buffer is full, and end of stream
                    // fails with the current stage in the message.
                    while (leidos < cantidad) {
                        val n = entrada.read(destino, leidos, cantidad - leidos)
                        check(n > 0) { "MySQL cerró la conexión durante $etapa" }
                        leidos += n
                    }
                    JSONObject().put("data", Base64.getEncoder().encodeToString(destino)).toString()
                }
                "mysqlWrite" -> {
                    if (etapa == "recibir el saludo de MySQL") etapa = "confirmar el acceso a MySQL"
                    val datos = Base64.getDecoder().decode(peticion.getString("data"))
                    socket?.getOutputStream()?.apply {
                        write(datos)
                        flush()
                    } ?: error("Conexión SQL cerrada")
                    "{}"
                }
                "mysqlTls" -> {
                    val base = socket ?: error("Conexión SQL cerrada")
                    val seguro = SSLSocketFactory.getDefault() as SSLSocketFactory
                    (seguro.createSocket(base, peticion.getString("host"), base.port, true) as SSLSocket).also {
                        val parametros = it.sslParameters
                        parametros.endpointIdentificationAlgorithm = "HTTPS"
                        it.sslParameters = parametros
                        it.soTimeout = 30_000
                        // The socket is replaced before the handshake, so later reads and writes
                        // use TLS, and a timed-out handshake gets closed by the catch block.
                        socket = it
                        it.startHandshake()
                    }
                    "{}"
                }
                "mysqlAuthenticated" -> { etapa = "consultar la base de datos"; "{}" }
                "mysqlClose" -> {
                    socket?.runCatching { close() }
                    socket = null
                    "{}"
                }
                "digest" -> JSONObject()
                    .put("data", Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance(peticion.getString("algorithm"))
                            .digest(Base64.getDecoder().decode(peticion.getString("data")))
                    )).toString()
                else -> error("Operación de transporte SQL desconocida")
            }
        } catch (error: SocketTimeoutException) {
            // Only timeouts are caught here. The socket is dropped so abierto turns false, and the
            // rethrown exception names the stage that stalled. Other errors propagate with the
            // socket left as it was.
            runCatching { socket?.close() }
            socket = null
            throw SocketTimeoutException("El servidor no respondió al $etapa.")
        }
    }
}
