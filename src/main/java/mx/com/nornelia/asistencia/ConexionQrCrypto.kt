/*
 * Turns the text scanned from a connection QR into a validated ConexionMovil in two steps.
 * desencriptar Base64-decodes and decrypts the text with an AES key that is the SHA-256 digest of
 * a fixed string. interpretar then splits the resulting plain text on pipes.
 */
package mx.com.nornelia.asistencia

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Descifra e interpreta el QR de una conexión: IV de 16 bytes seguido de la carga AES-CBC.
object ConexionQrCrypto {
    fun desencriptar(texto: String): String {
        val datos = Base64.getMimeDecoder().decode(texto.trim())
        // Requires at least one block after the 16-byte IV and a whole number of blocks. For
        // example, 48 bytes passes with 32 bytes of payload, while 40 bytes fails.
        require(datos.size > 16 && (datos.size - 16) % 16 == 0) {
            "El QR no es una conexión NorneLia válida."
        }
        val cifrado = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val clave = MessageDigest.getInstance("SHA-256")
            .digest("QR_CLAVE_PLACEHOLDER".toByteArray(Charsets.UTF_8))
        cifrado.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(clave, "AES"),
            IvParameterSpec(datos.copyOfRange(0, 16))
        )
        // Throws when the padding does not check out, as happens with a different key.
        val plano = cifrado.doFinal(datos.copyOfRange(16, datos.size))
        return String(plano, Charsets.UTF_8)
    }

    fun interpretar(textoPlano: String): ConexionMovil {
        // Field order is host, database, port, user, password, then type at index 6. Index 5 is
        // not read.
        val campos = textoPlano.split('|')
        require(campos.size >= 5) { "El QR no contiene los campos del servidor." }

        // Only five fields are required, so a missing index 6 means LOCAL.
        val cloud = campos.getOrNull(6)?.trim()?.equals("NUBE", true) == true
        val tipo = if (cloud) "NUBE" else "LOCAL"
        val descripcion = if (cloud) "Nube NorneLia" else "Servidor local"
        return ConexionMovil(
            tipo = tipo,
            descripcion = descripcion,
            host = campos[0].trim(),
            puerto = campos[2].trim().toIntOrNull()?.takeIf { valor -> valor > 0 }
                ?: if (cloud) 3307 else 3306,
            usuario = campos[3].trim().ifEmpty { "root" },
            clave = campos[4],
            baseDatos = campos[1].trim()
        ).validar()
    }
}
