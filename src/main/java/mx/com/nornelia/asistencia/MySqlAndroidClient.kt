/*
 * Speaks the MySQL client protocol over a byte channel that Plataforma exposes through named
 * calls, with JSON arguments and bytes carried as base64. executeBatch stores its plan in loteRuta
 * and delegates to execute. On first use, execute performs the handshake and login. It then either
 * runs the plan inside a transaction or sends one text query, decoding the OK packet or text
 * result set into JSON. packet and send frame every exchange and share the sequence counter, which
 * is reset to 0 before each command. Any failure in execute calls cerrar, so the next call reopens
 * and re-authenticates.
 */
package mx.com.nornelia.asistencia

import mx.com.nornelia.asistencia.shared.Base64Codec
import mx.com.nornelia.asistencia.shared.Json
import mx.com.nornelia.asistencia.shared.Plataforma
import mx.com.nornelia.asistencia.shared.bool
import mx.com.nornelia.asistencia.shared.int
import mx.com.nornelia.asistencia.shared.rows
import mx.com.nornelia.asistencia.shared.text

// Cliente MySQL mínimo. La plataforma aporta la conexión (abrir, leer, escribir,
// TLS y digest); aquí vive el protocolo: handshake, plugins de autenticación,
// consultas de texto con parámetros literales y lotes dentro de una transacción.
//
// La primera llamada a executeBatch o execute abre la conexión y negocia las
// credenciales; las siguientes reutilizan la sesión ya autenticada.
class MySqlAndroidClient(private val platform: Plataforma) {
  /**
   * Gates the handshake in execute; it becomes true only after login and SET NAMES succeed, and
   * cerrar resets it.
   */
  private var autenticado = false
  // Solo se asigna mientras corre executeBatch(); null en cualquier otro uso.
  private var loteRuta: List<Map<String, Any?>>? = null
  /**
   * Sequence id for the next outgoing packet: packet() sets it to the received id plus one (mod
   * 256), and send() increments it once per packet written.
   */
  private var sequence = 0

  /**
   * The flag is cleared before closing, so even if mysqlClose fails (its error is swallowed) the
   * next execute starts a fresh connection.
   */
  fun cerrar() {
    autenticado = false
    runCatching { call("mysqlClose") }
  }

  /**
   * Every platform operation goes through here, and the reply must be a JSON object.
   */
  private fun call(op: String, p: Map<String, Any?> = emptyMap()): Map<String, Any?> = Json.obj(platform.call(op, Json.stringify(p)))
  /**
   * A reply shorter than n bytes is treated as a broken connection rather than retried.
   */
  private fun read(n: Int) = Base64Codec.decode(call("mysqlRead", mapOf("count" to n)).text("data")).also {
    require(it.size == n) { "La conexión SQL se interrumpió" }
  }
  private fun write(bytes: ByteArray) {
    call("mysqlWrite", mapOf("data" to Base64Codec.encode(bytes)))
  }
  /**
   * Each header holds a 3-byte little-endian length plus a sequence byte; e.g. 05 00 00 02 gives a
   * 5-byte payload and sets sequence to 3. A length of 0xffffff means the payload continues in the
   * next packet, so chunks are concatenated up to a 64 MiB total.
   */
  private fun packet(): ByteArray {
    val out = mutableListOf<Byte>()
    do {
      val h = read(4)
      val len = (h[0].toInt() and 255) or ((h[1].toInt() and 255) shl 8) or ((h[2].toInt() and 255) shl 16)
      sequence = ((h[3].toInt() and 255) + 1) and 255
      require(out.size + len <= 64 * 1024 * 1024) { "La respuesta SQL supera el límite de memoria" }
      out += read(len).toList()
    } while (len >= 0xffffff)
    return out.toByteArray()
  }
  /**
   * Splits data into chunks of at most 0xffffff bytes, each stamped with the current sequence.
   * Empty data still sends one header-only packet because the loop body runs once with len 0.
   */
  private fun send(data: ByteArray) {
    var offset = 0
    while (true) {
      val len = minOf(0xffffff, data.size - offset)
      val header = byteArrayOf((len and 255).toByte(), (len shr 8).toByte(), (len shr 16).toByte(), (sequence++).toByte())
      write(header + data.copyOfRange(offset, offset + len))
      offset += len
      if (offset >= data.size) break
    }
    // Un payload alineado a 16777215 debe cerrarse con un paquete vacío.
    if (data.isNotEmpty() && data.size % 0xffffff == 0) write(byteArrayOf(0, 0, 0, (sequence++).toByte()))
  }
  /**
   * Returns silently unless the packet starts with 0xff, so callers can pass every packet through
   * it; the error code is the next two bytes, little-endian.
   */
  private fun error(p: ByteArray) {
    if (p.isEmpty() || (p[0].toInt() and 255) != 0xff) return
    val code = if (p.size > 2) (p[1].toInt() and 255) or ((p[2].toInt() and 255) shl 8) else 0
    throw IllegalStateException(when (code) {
      1045 -> "Acceso denegado por MySQL. Revisa usuario y contraseña."
      1049 -> "La base de datos no existe."
      else -> "MySQL no pudo completar la operación (código $code)."
    })
  }
  private fun digest(algorithm: String, bytes: ByteArray): ByteArray =
    Base64Codec.decode(call("digest", mapOf("algorithm" to algorithm, "data" to Base64Codec.encode(bytes))).text("data"))
  /**
   * Empty passwords send an empty response. caching_sha2_password sends SHA256(pw) XOR
   * SHA256(SHA256(SHA256(pw)) + seed); an empty name or mysql_native_password sends SHA1(pw) XOR
   * SHA1(seed + SHA1(SHA1(pw))). The platform computes the digests; any other plugin fails.
   */
  private fun auth(plugin: String, password: String, seed: ByteArray): ByteArray {
    if (password.isEmpty()) return byteArrayOf()
    val bytes = password.encodeToByteArray()
    if (plugin == "caching_sha2_password") {
      val s1 = digest("SHA-256", bytes)
      val s2 = digest("SHA-256", digest("SHA-256", s1) + seed)
      return ByteArray(s1.size) { (s1[it].toInt() xor s2[it].toInt()).toByte() }
    }
    if (plugin == "" || plugin == "mysql_native_password") {
      val s1 = digest("SHA-1", bytes)
      val s2 = digest("SHA-1", seed + digest("SHA-1", s1))
      return ByteArray(s1.size) { (s1[it].toInt() xor s2[it].toInt()).toByte() }
    }
    throw IllegalStateException("El servidor requiere un método de autenticación SQL no compatible: $plugin")
  }

  /**
   * Each plan row supplies "sql", optional "parametros" and an "error" label. An empty plan is
   * rejected, and loteRuta is cleared in finally even when execute throws.
   */
  fun executeBatch(configJson: String, planJson: String): String {
    val plan = Json.parse(planJson).rows()
    require(plan.isNotEmpty())
    loteRuta = plan
    try {
      return execute(configJson, "", "[]", write = true)
    } finally {
      loteRuta = null
    }
  }

  fun execute(configJson: String, sql: String, parametersJson: String, write: Boolean): String {
    val config = Json.obj(configJson)
    // The parameters must be a JSON array; anything else goes to the standard-library
    // error(String), not the packet checker.
    val parameters = Json.parse(parametersJson) as? List<*> ?: error("Parámetros SQL inválidos")
    try {
      if (!autenticado) {
        call("mysqlOpen", mapOf("host" to config.text("host"), "port" to config.int("puerto", 3306)))
        var p = packet()
        error(p)
        // Handshake layout read here: protocol byte 10, NUL-terminated server version, 4 skipped
        // bytes, 8 seed bytes, a filler byte, then the low capability half.
        val c = Cursor(p)
        require(c.u8() == 10) { "Versión de protocolo MySQL incompatible" }
        c.zero(); c.skip(4)
        val seed1 = c.bytes(8); c.skip(1)
        val capsLow = c.u16(); require(c.remaining > 0) { "MySQL requiere un servidor moderno" }
        c.u8(); c.skip(2); val caps2 = capsLow or (c.u16() shl 16)
        val authLen = c.u8(); c.skip(10)
        // Takes max(13, authLen - 8) bytes, capped by what remains; e.g. authLen 21 yields 13
        // bytes, and take(20) then trims the 21-byte seed to 20.
        val seed2 = if (c.remaining > 0) c.bytes(minOf(c.remaining, maxOf(13, authLen - 8))) else byteArrayOf()
        val seed = (seed1 + seed2).take(20).toByteArray()
        val clientPlugin = if (c.remaining > 0) c.zero() else "mysql_native_password"
        val useTls = config.bool("tls")
        var caps = 557577
        // TLS is only attempted when the server advertises bit 0x0800, and the same bit is then
        // added to the client capabilities.
        if (useTls) {
          require((caps2 and 0x0800) != 0) { "El servidor MySQL no ofrece TLS" }
          caps = caps or 0x0800
        }
        // Capabilities, a fixed 4-byte max-packet value, one charset byte and 23 zero bytes; the
        // TLS request and the full login both begin with it.
        fun prefix() = little(caps.toLong(), 4) + little(67108864, 4) +
          byteArrayOf(45) + ByteArray(23)
        // With TLS, the bare prefix is sent first, then the platform upgrades the channel; the
        // login below continues the same sequence over TLS.
        if (useTls) {
          send(prefix())
          call("mysqlTls", mapOf("host" to config.text("host")))
        }
        val password = config.text("clave")
        val encoded = auth(clientPlugin, password, seed)
        // Login payload: NUL-terminated user, a one-byte length and the auth response,
        // NUL-terminated database name and plugin name.
        send(prefix() + config.text("usuario").encodeToByteArray() + byteArrayOf(0, encoded.size.toByte()) + encoded + config.text("baseDatos").encodeToByteArray() + byteArrayOf(0) + clientPlugin.encodeToByteArray() + byteArrayOf(0))
        p = packet()
        error(p)
        // A 0xfe reply switches plugin: it carries the plugin name and a new nonce, whose trailing
        // NUL is dropped before hashing.
        if (p.firstOrNull()?.toInt()?.and(255) == 0xfe) {
          val authSwitch = Cursor(p); authSwitch.u8()
          val plugin = authSwitch.zero()
          val nonce = authSwitch.bytes(authSwitch.remaining)
          val cleanNonce = if (nonce.lastOrNull() == 0.toByte()) nonce.dropLast(1).toByteArray() else nonce
          send(auth(plugin, password, cleanNonce))
          p = packet(); error(p)
        }
        // 0x01 0x03 means the cached fast path succeeded and an OK follows. 0x01 0x04 asks for the
        // password in clear, NUL-terminated, which is only sent over TLS. Any other 0x01 reply is
        // rejected.
        if (p.firstOrNull()?.toInt() == 1 && (p.getOrNull(1)?.toInt() ?: -1) == 3) {
          p = packet(); error(p)
        } else if (p.firstOrNull()?.toInt() == 1 && p.getOrNull(1)?.toInt() == 4) {
          require(useTls) { "El servidor exige TLS para completar la autenticación de este usuario." }
          send(password.encodeToByteArray() + byteArrayOf(0))
          p = packet(); error(p)
        } else if (p.firstOrNull()?.toInt() == 1) error("Respuesta de autenticación SQL no compatible")
        require(p.firstOrNull()?.let { it.toInt() and 255 } == 0) { "No se confirmó el acceso SQL" }
        // Byte 3 prefixes every query command in this class, and each command restarts the
        // sequence at 0.
        sequence = 0
        send(byteArrayOf(3) + "SET NAMES utf8mb4".encodeToByteArray())
        error(packet())
        autenticado = true
        call("mysqlAuthenticated")
      }
      loteRuta?.let { batch ->
        fun command(sql: String) {
          sequence = 0
          send(byteArrayOf(3) + sql.encodeToByteArray())
          val response = packet()
          error(response)
          require(response.firstOrNull()?.toInt() == 0) { "El lote devolvió una respuesta inesperada" }
        }
        command("START TRANSACTION")
        try {
          // A failing statement is rethrown with its "error" label. Any failure, including on
          // COMMIT, attempts ROLLBACK and rethrows, and the outer catch then closes the
          // connection.
          for (operation in batch) {
            try {
              command(bind(operation.text("sql"), operation["parametros"] as? List<*> ?: emptyList<Any?>()))
            } catch (e: Exception) {
              throw IllegalStateException("${operation.text("error")}: ${e.message ?: "No se confirmó"}")
            }
          }
          command("COMMIT")
          return """{"filas":0,"insertID":0}"""
        } catch (caught: Exception) {
          runCatching { command("ROLLBACK") }
          throw caught
        }
      }
      sequence = 0
      send(byteArrayOf(3) + bind(sql, parameters).encodeToByteArray())
      val first = packet()
      error(first)
      // An OK packet carries affected rows and the insert id as length-encoded integers; reads
      // that get one return an empty list.
      if (first.firstOrNull()?.toInt() == 0) {
        val ok = Cursor(first)
        ok.u8(); val affected = ok.length(); val insertId = ok.length()
        return Json.stringify(if (write) mapOf("filas" to affected, "insertID" to insertId) else emptyList<Any?>())
      }
      require(!write) { "La operación SQL no devolvió una confirmación de escritura" }
      // Otherwise this is a result set, whose first packet holds the column count, accepted only
      // within 1..2048.
      val count = Cursor(first).length().toInt(); require(count in 1..2048)
      data class Column(val name: String, val binary: Boolean)
      val cols = List(count) {
        val definition = packet(); error(definition)
        val c = Cursor(definition)
        // Skips four length-encoded strings before the name, then one more string and a
        // length-encoded integer before the charset, column length and type.
        repeat(4) { c.lengthBytes() }
        val name = c.lengthBytes()!!.decodeToString()
        c.lengthBytes(); c.length()
        val charset = c.u16(); c.skip(4); val type = c.u8()
        // Columns with charset 63 and one of these types are returned base64-encoded; the rest are
        // decoded as UTF-8.
        Column(name, charset == 63 && type in listOf(0x0f, 0x10, 0xf9, 0xfa, 0xfb, 0xfc, 0xfd, 0xfe))
      }
      // The packet after the definitions is read and checked only for an error.
      val eof = packet(); error(eof)
      val output = mutableListOf<Map<String, String?>>()
      while (true) {
        val row = packet(); error(row)
        // Un paquete EOF (0xfe) de menos de 9 bytes cierra el resultado.
        val eofMatch = row.size < 9 && row.firstOrNull()?.let { it.toInt() and 255 } == 0xfe
        if (eofMatch) break
        val c = Cursor(row)
        output += cols.associate { col ->
          val raw = c.lengthBytes()
          col.name to when {
            raw == null -> null
            col.binary -> Base64Codec.encode(raw)
            else -> raw.decodeToString()
          }
        }
      }
      return Json.stringify(output)
    } catch (caught: Throwable) {
      cerrar()
      throw caught
    }
  }

  companion object {
    /**
     * Emits the low `bytes` bytes of n, least significant first; e.g. little(0x0102, 2) gives [02,
     * 01].
     */
    private fun little(n: Long, bytes: Int) = ByteArray(bytes) { (n shr (8 * it)).toByte() }

    // Sustituye cada ? o %s por un literal, sin tocar comillas ni comentarios.
    internal fun bind(sql: String, params: List<*>): String {
      // Text values are sent as hex inside CONVERT, so their characters never appear in the SQL
      // text; e.g. "ab" becomes CONVERT(0x6162 USING utf8mb4), and an empty string becomes ''.
      fun literal(value: Any?): String = when (value) {
        null -> "NULL"
        is Boolean -> if (value) "1" else "0"
        is Json.Number -> value.text
        is Number -> value.toString()
        else -> {
          val hex = value.toString().encodeToByteArray().joinToString("") { (it.toInt() and 255).toString(16).padStart(2, '0') }
          if (hex.isEmpty()) "''" else "CONVERT(0x$hex USING utf8mb4)"
        }
      }
      val out = StringBuilder()
      var i = 0
      var used = 0
      // 0: sin comentario, 1: comentario de línea, 2: comentario de bloque
      var comment = 0
      // Holds the opening quote character while inside a quoted span; placeholders there are
      // copied literally.
      var quote: Char? = null
      while (i < sql.length) {
        val ch = sql[i]
        val next = sql.getOrNull(i + 1)
        when {
          comment == 1 -> {
            out.append(ch)
            if (ch == '\n') comment = 0
          }
          comment == 2 -> {
            out.append(ch)
            if (ch == '*' && next == '/') {
              out.append('/')
              i += 2
              comment = 0
              continue
            }
          }
          quote != null -> {
            out.append(ch)
            // A backslash copies the following character verbatim, and a doubled quote character
            // stays inside the span.
            if (ch == '\\' && next != null) {
              out.append(next)
              i += 2
              continue
            }
            if (ch == quote) {
              if (next == quote) {
                out.append(next)
                i += 2
                continue
              }
              quote = null
            }
          }
          ch in "'\"`" -> {
            quote = ch
            out.append(ch)
          }
          ch == '#' -> {
            out.append(ch)
            comment = 1
          }
          // "--" starts a line comment only when followed by whitespace, so a--b is left as is.
          ch == '-' && next == '-' && sql.getOrNull(i + 2)?.isWhitespace() == true -> {
            out.append(ch)
            comment = 1
          }
          ch == '/' && next == '*' -> {
            out.append("/*")
            i += 2
            comment = 2
            continue
          }
          // Consumes a parameter just like ?, e.g. bind("a=? and b=%s", [1, "x"]) gives "a=1 and
          // b=CONVERT(0x78 USING utf8mb4)".
          ch == '%' && next == 's' -> {
            require(used < params.size) { "Faltan parámetros SQL" }
            out.append(literal(params[used]))
            i += 2
            used++
            continue
          }
          ch == '?' -> {
            require(used < params.size)
            out.append(literal(params[used]))
            used++
          }
          else -> out.append(ch)
        }
        i++
      }
      // Missing parameters fail at the placeholder; leftover ones fail here.
      require(used == params.size) { "Sobran parámetros SQL" }
      return out.toString()
    }
  }

  /**
   * Reads forward through a single packet, and every read goes through bytes(), which throws when
   * too few bytes remain.
   */
  private class Cursor(val data: ByteArray) {
    var i = 0
    val remaining get() = data.size - i
    fun bytes(n: Int): ByteArray {
      require(n in 0..remaining) { "Paquete MySQL incompleto" }
      return data.copyOfRange(i, i + n).also { i += n }
    }
    fun skip(n: Int) { bytes(n) }
    fun u8() = bytes(1)[0].toInt() and 255
    fun u16() = u8() or (u8() shl 8)
    /**
     * Reads up to a NUL or the end of data and consumes the NUL only if one is present.
     */
    fun zero(): String {
      val start = i
      while (i < data.size && data[i] != 0.toByte()) i++
      return data.copyOfRange(start, i).decodeToString().also { if (i < data.size) i++ }
    }
    /**
     * A head below 251 is the value itself, 251 is the null marker (-1), and 252, 253 and 254 are
     * followed by 2, 3 or 8 little-endian bytes; e.g. FC 10 27 gives 10000.
     */
    fun length(): Long {
      val head = u8()
      return when (head) {
        251 -> -1
        252 -> u16().toLong()
        253 -> (u16() or (u8() shl 16)).toLong()
        254 -> (0 until 8).fold(0L) { value, shift -> value or (u8().toLong() shl (shift * 8)) }
        else -> head.toLong()
      }
    }
    fun lengthBytes(): ByteArray? = length().takeIf { it >= 0 }?.let { require(it <= Int.MAX_VALUE); bytes(it.toInt()) }
  }
}
