/*
 * Runs one SQL statement against a MySQL server per call. It speaks the classic wire protocol
 * itself, while the platform handles the socket, the TLS upgrade and hashing through calls that
 * take and return JSON. execute drives the whole exchange: it opens the connection, parses the
 * greeting, optionally upgrades to TLS, authenticates, sets the character set, sends the statement
 * with parameters inlined by bind, and turns the reply into JSON. packet and send frame every
 * exchange and share the sequence counter, so reads and writes must follow protocol order; Cursor
 * reads one packet from start to end.
 */
package mx.com.nornelia.asistencia.shared

/**
 * Cliente mínimo del protocolo clásico de MySQL. La plataforma abre el socket,
 * realiza el handshake TLS cuando se solicita, calcula los resúmenes
 * criptográficos y transporta los bytes; el protocolo y el formateo del SQL se
 * resuelven aquí.
 */
class MySqlClient(private val platform: Plataforma) {
    /**
     * Sequence id for the next frame to write: packet sets it to the received id plus one, and
     * send increments it for each frame it writes.
     */
    private var sequence = 0

    private fun call(op: String, p: Map<String, Any?> = emptyMap()) : Map<String, Any?> =
        Json.obj(platform.call(op, Json.stringify(p)))

    private fun read(n: Int) : ByteArray {
        // The platform returns Base64 text, and a short read is treated as a dropped connection
        // rather than a partial packet.
        val bytes = Base64Codec.decode(call("mysqlRead", mapOf("count" to n)).text("data"))
        require(bytes.size == n) { "La conexión SQL se interrumpió" }
        return bytes
    }

    private fun write(bytes: ByteArray) {
        call("mysqlWrite", mapOf("data" to Base64Codec.encode(bytes)))
    }

    private fun packet() : ByteArray {
        val out = mutableListOf<Byte>()
        do {
            val header = read(4)
            // The first three header bytes are a little-endian length and the fourth is the
            // sequence id, so header 05 00 00 02 gives a 5-byte body and sets sequence to 3.
            val length = (header[0].toInt() and 0xff) or
                ((header[1].toInt() and 0xff) shl 8) or
                ((header[2].toInt() and 0xff) shl 16)
            sequence = ((header[3].toInt() and 0xff) + 1) and 0xff
            // The limit applies to the total of all joined fragments, not to each fragment.
            require(out.size + length <= 64 * 1024 * 1024) { "La respuesta SQL supera el límite de memoria" }
            out += read(length).toList()
        } while (length >= 0xffffff)
        return out.toByteArray()
    }

    private fun send(data: ByteArray) {
        var offset = 0
        do {
            val size = minOf(0xffffff, data.size - offset)
            // Each frame has a 3-byte little-endian length, then the current sequence byte, then
            // up to 0xffffff bytes of payload.
            write(byteArrayOf(size.toByte(), (size shr 8).toByte(), (size shr 16).toByte(), sequence++.toByte()) + data.copyOfRange(offset, offset + size))
            offset += size
        } while (offset < data.size)
        if (data.isNotEmpty() && data.size % 0xffffff == 0) {
            // Finaliza el paquete multiparte cuando su longitud coincide exactamente con el límite.
            write(byteArrayOf(0, 0, 0, sequence++.toByte()))
        }
    }

    private fun error(p: ByteArray) {
        // ERR packets start with 0xff and carry a little-endian code, so bytes 15 04 give 1045;
        // any other packet passes through unchanged.
        if (p.isNotEmpty() && (p[0].toInt() and 0xff) == 0xff) {
            val code = if (p.size > 2) (p[1].toInt() and 0xff) or ((p[2].toInt() and 0xff) shl 8) else 0
            // The argument is a String, so this calls Kotlin's standard error, which throws
            // IllegalStateException, not this ByteArray overload.
            error(when (code) {
                1045 -> "Acceso denegado por MySQL. Revisa usuario y contraseña."
                1049 -> "La base de datos no existe."
                else -> "MySQL no pudo completar la operación (código $code)."
            })
        }
    }

    private fun digest(algorithm: String, bytes: ByteArray) : ByteArray =
        Base64Codec.decode(call("digest", mapOf(
            "algorithm" to algorithm,
            "data" to Base64Codec.encode(bytes)
        )).text("data"))

    private fun auth(plugin: String, password: String, seed: ByteArray) : ByteArray {
        // An empty password produces an empty token, so no digest calls are made.
        if (password.isEmpty()) return ByteArray(0)
        val secret = password.encodeToByteArray()
        return when (plugin) {
            "caching_sha2_password" -> {
                val hash = digest("SHA-256", secret)
                // Token is SHA-256(password) XOR SHA-256(SHA-256(SHA-256(password)) + seed),
                // computed byte by byte over 32 bytes.
                digest("SHA-256", digest("SHA-256", hash) + seed).mapIndexed { i, b ->
                    (b.toInt() xor hash[i].toInt()).toByte()
                }.toByteArray()
            }
            "mysql_native_password", "" -> {
                val hash = digest("SHA-1", secret)
                // Token is SHA-1(password) XOR SHA-1(seed + SHA-1(SHA-1(password))); an empty
                // plugin name is handled like this one.
                digest("SHA-1", seed + digest("SHA-1", hash)).mapIndexed { i, b ->
                    (b.toInt() xor hash[i].toInt()).toByte()
                }.toByteArray()
            }
            else -> error("El servidor requiere un método de autenticación SQL no compatible: $plugin")
        }
    }

    /**
     * Returns {filas, insertID} for a confirmed write, an empty list for a read that returns only
     * OK, or a list of rows keyed by column name.
     */
    fun execute(configJson: String, sql: String, parametersJson: String, write: Boolean) : String {
        val config = Json.obj(configJson)
        val parameters = Json.parse(parametersJson) as? List<Any?> ?: error("Parámetros SQL inválidos")
        // The port defaults to 3306 when the config omits puerto.
        call("mysqlOpen", mapOf("host" to config.text("host"), "port" to config.int("puerto", 3306)))
        return try {
            var initial = packet(); error(initial)
            val cursor = Cursor(initial)
            require(cursor.u8() == 10) { "Versión de protocolo MySQL incompatible" }
            cursor.zero(); cursor.skip(4)
            val seed = cursor.bytes(8); cursor.skip(1)
            // Only the low 16 capability bits are here; the high 16 are read two fields later and
            // joined by shifting them left 16 bits.
            var capabilities = cursor.u16(); require(cursor.remaining > 0) { "MySQL requiere un servidor moderno" }
            cursor.u8(); cursor.skip(2); capabilities = capabilities or (cursor.u16() shl 16)
            val authLength = cursor.u8(); cursor.skip(10)
            // Takes max(13, authLength − 8) bytes, limited to what remains. With authLength 21
            // that is 13 bytes; with the first 8 bytes of seed this makes 21, and take(20) drops
            // the trailing NUL.
            val rest = if (cursor.remaining > 0) cursor.bytes(minOf(cursor.remaining, maxOf(13, authLength - 8))) else ByteArray(0)
            val authSeed = (seed + rest).take(20).toByteArray()
            var plugin = "mysql_native_password"
            if (cursor.remaining > 0) plugin = cursor.zero()

            val ssl = config.bool("tls")
            var client = 0x00088209 // LONG_PASSWORD, CONNECT_WITH_DB, PROTOCOL_41, SECURE_CONNECTION, PLUGIN_AUTH
            if (ssl) {
                // Capability bit 0x800 must be offered by the server and set by the client before
                // a TLS request.
                require(capabilities and 0x00000800 != 0) { "El servidor MySQL no ofrece TLS" }
                client = client or 0x00000800
            }
            if (ssl) {
                // Sends only the 32-byte prefix as the TLS request; the full handshake response
                // then goes over the upgraded channel with the next sequence id.
                send(executePrefix(client))
                call("mysqlTls", mapOf("host" to config.text("host")))
            }
            val password = config.text("clave")
            val token = auth(plugin, password, authSeed)
            // Username and database are NUL-terminated; the token is preceded by a single length
            // byte.
            send(executePrefix(client) +
                config.text("usuario").encodeToByteArray() + byteArrayOf(0,
                token.size.toByte()) + token +
                config.text("baseDatos").encodeToByteArray() + byteArrayOf(0) +
                plugin.encodeToByteArray() + byteArrayOf(0))

            initial = packet(); error(initial)
            // A 0xfe reply is an auth switch: a NUL-terminated plugin name followed by a new
            // challenge whose trailing NUL is removed before hashing.
            if (initial.firstOrNull()?.toInt()?.and(0xff) == 0xfe) {
                val sw = Cursor(initial); sw.u8(); val switchedPlugin = sw.zero()
                val challenge = sw.bytes(sw.remaining)
                val switched = auth(switchedPlugin, password, if (challenge.lastOrNull() == 0.toByte()) challenge.dropLast(1).toByteArray() else challenge)
                send(switched); initial = packet(); error(initial)
            }
            val status = initial.firstOrNull()?.toInt()
            // A status packet starting with 1: second byte 3 means one more packet follows; 4
            // means the server wants the password in clear, which this code sends only over TLS.
            if (status == 1) {
                when (initial.getOrNull(1)?.toInt()) {
                3 -> { initial = packet(); error(initial) }
                4 -> {
                    require(ssl) { "El servidor exige TLS para completar la autenticación de este usuario." }
                    send(password.encodeToByteArray() + byteArrayOf(0))
                    initial = packet(); error(initial)
                }
                else -> error("Respuesta de autenticación SQL no compatible")
                }
            }
            require(initial.firstOrNull() == 0.toByte()) { "No se confirmó el acceso SQL" }

            // Each new command restarts the sequence at 0.
            sequence = 0
            send(byteArrayOf(3) +
                "SET NAMES utf8mb4".encodeToByteArray())
            error(packet())
            sequence = 0
            // Ejecuta el texto SQL con los parámetros ya incrustados como literales.
            send(byteArrayOf(3) + bind(sql, parameters).encodeToByteArray())
            val result = packet(); error(result)
            if (result.firstOrNull()?.toInt() == 0) {
                // An OK packet holds the affected-row count and then the insert id, both
                // length-encoded.
                val c = Cursor(result); c.u8(); val affected = c.length(); val id = c.length()
                return Json.stringify(if (write) mapOf("filas" to affected, "insertID" to id) else emptyList<Any?>())
            }
            require(!write) { "La operación SQL no devolvió una confirmación de escritura" }
            val columns = Cursor(result).length().toInt()
            require(columns in 1..2048)
            data class Column(val name: String, val binary: Boolean)
            // Skips catalog, schema, table and original table, reads the column name, then skips
            // the original name and the fixed-field length to reach charset, a 4-byte column
            // length and type. Only some charset/type pairs mark the column as binary.
            val schema = List(columns) { val f = Cursor(packet()); error(f.data); f.lengthBytes(); f.lengthBytes(); f.lengthBytes(); f.lengthBytes(); val name = f.lengthBytes()!!.decodeToString(); f.lengthBytes(); f.length(); val charset = f.u16(); f.skip(4); val type = f.u8(); Column(name, charset == 63 && type in setOf(15, 16, 249, 250, 251, 252, 253, 254)) }
            // Reads the packet that ends the column definitions.
            error(packet())
            val rows = mutableListOf<Map<String, String?>>()
            while (true) {
                val p = packet(); error(p)
                // A packet shorter than 9 bytes that starts with 0xfe ends the rows; a longer row
                // cannot be mistaken for it.
                if (p.size < 9 && p.firstOrNull()?.toInt()?.and(0xff) == 0xfe) break
                val c = Cursor(p)
                rows += schema.associate { column ->
                    val bytes = c.lengthBytes()
                    // A length byte of 251 (SQL NULL) becomes null; binary columns become Base64
                    // and all others UTF-8 text.
                    column.name to bytes?.let {
                        if (column.binary) Base64Codec.encode(it) else it.decodeToString()
                    }
                }
            }
            Json.stringify(rows)
        } finally {
            // Closes in every outcome, and runCatching keeps a failed close from replacing the
            // result or the original exception.
            runCatching { call("mysqlClose") }
        }
    }

    private class Cursor(val data: ByteArray) {
        var i = 0
        fun bytes(n: Int) : ByteArray {
            // Bounds check for every read, so a truncated packet fails with a message instead of
            // an index error.
            require(n in 0..remaining) { "Paquete MySQL incompleto" }
            return data.copyOfRange(i, i + n).also { i += n }
        }
        fun skip(n: Int) { bytes(n) }
        fun u8() = bytes(1)[0].toInt() and 0xff
        fun u16() = u8() or (u8() shl 8)
        /**
         * Reads up to a NUL byte and moves past it if there is one; without a NUL it reads to the
         * end.
         */
        fun zero() : String {
            val start = i
            while (i < data.size && data[i] != 0.toByte()) i++
            val value = data.copyOfRange(start, i).decodeToString()
            if (i < data.size) i++
            return value
        }

        val remaining get() = data.size - i

        /**
         * Length-encoded integer: a value below 251 is the value itself, 251 means NULL (−1), and
         * 252, 253 and 254 are followed by 2, 3 or 8 little-endian bytes, so FC 10 00 gives 16.
         */
        fun length() : Long {
            val first = u8()
            return when (first) {
                251 -> -1L
                252 -> u16().toLong()
                253 -> (u8() or (u8() shl 8) or (u8() shl 16)).toLong()
                254 -> (0 until 8).fold(0L) { acc, n -> acc or (u8().toLong() shl (8 * n)) }
                else -> first.toLong()
            }
        }

        fun lengthBytes() : ByteArray? = length().let { if (it < 0) null else {
            require(it <= Int.MAX_VALUE)
            bytes(it.toInt())
        } }
    }

    companion object {
        private fun little(value: Long, size: Int) : ByteArray =
            ByteArray(size) { (value shr (8 * it)).toByte() }

        private fun executePrefix(capabilities: Int) : ByteArray =
            little(capabilities.toLong(), 4) + little(0x04000000L, 4) + byteArrayOf(45) + ByteArray(23)

        private fun bindLiteral(value: Any?) : String {
            // Las cadenas se envían como literal hexadecimal UTF-8, de modo que su
            // contenido no puede alterar la estructura de la consulta.
            return when (value) {
            null -> "NULL"
            is Boolean -> if (value) "1" else "0"
            is Json.Number -> value.text
            is Number -> value.toString()
            else -> value.toString().encodeToByteArray().joinToString("") {
                it.toInt().and(0xff).toString(16).padStart(2, '0')
            }.let { if (it.isEmpty()) "''" else "CONVERT(0x$it USING utf8mb4)" }
            }
        }

        /**
         * Sustituye los marcadores `?` y `%s` que forman parte del SQL y conserva
         * literalmente comillas, comentarios, backticks e identificadores. Las cadenas
         * introducidas como parámetros no se reanalizan, de modo que su contenido,
         * incluidos `?` o `%s`, se trata siempre como valor opaco.
         */
        internal fun bind(sql: String, params: List<Any?>) : String {
            val out = StringBuilder()
            var index = 0
            var quote: Char? = null
            var lineComment = false
            var blockComment = false
            var i = 0
            // Only one state is active at a time, and markers are replaced only outside quotes and
            // comments. For example, "SELECT ? WHERE a='?'" with ["x"] gives "SELECT CONVERT(0x78
            // USING utf8mb4) WHERE a='?'".
            while (i < sql.length) {
                val c = sql[i]; val next = sql.getOrNull(i + 1)
                when {
                    lineComment -> { out.append(c); if (c == '\n') lineComment = false }
                    blockComment -> { out.append(c); if (c == '*' && next == '/') { out.append('/'); blockComment = false; i++ } }
                    quote != null -> {
                        out.append(c)
                        // A backslash copies the next character as well, so an escaped quote does
                        // not close the literal.
                        if (c == '\\' && next != null) { out.append(next); i++ }
                        else if (c == quote) {
                            // A doubled quote stays inside the literal, as in 'it''s'.
                            if (next == quote) { out.append(quote); i++ }
                            else quote = null
                        }
                    }
                    c in setOf('\'', '"', '`') -> { quote = c; out.append(c) }
                    c == '#' -> { out.append(c); lineComment = true }
                    // "--" starts a comment only when whitespace follows, so 1--1 is copied as an
                    // expression.
                    c == '-' && next == '-' && sql.getOrNull(i + 2)?.isWhitespace() == true -> { out.append(c); lineComment = true }
                    c == '/' && next == '*' -> { out.append("/*"); blockComment = true; i++ }
                    c == '%' && next == 's' -> {
                        // Marcador alternativo `%s`.
                        require(index < params.size) { "Faltan parámetros SQL" }
                        out.append(bindLiteral(params[index++])); i++
                    }
                    c == '?' -> {
                        require(index < params.size)
                        out.append(bindLiteral(params[index++]))
                    }
                    else -> out.append(c)
                }
                i++
            }
            // Placeholders and parameters must match exactly; too few fails at the placeholder and
            // too many fails here.
            require(index == params.size) { "Sobran parámetros SQL" }
            return out.toString()
        }
    }
}
