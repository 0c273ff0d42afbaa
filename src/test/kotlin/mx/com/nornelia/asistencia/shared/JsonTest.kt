/*
 * Checks that the shared Json parser and stringifier and the Base64Codec make exact round trips:
 * numbers keep their source text, escapes and nesting survive, and malformed or non-object input
 * throws.
 */
package mx.com.nornelia.asistencia.shared

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test fun idaYVueltaConservaNumerosTextosYEstructura() {
        val texto = """{"id":12345678901234567890,"monto":-2.50,"exp":1e3,"nombre":"Beto \"B\" Pérez\\\n\u0001","ok":true,"no":false,"nada":null,"lista":[{},[]]}"""
        val m = Json.obj(texto)
        // A 20-digit integer too large for a Long comes back as a Json.Number that holds its text.
        assertEquals(Json.Number("12345678901234567890"), m["id"])
        assertEquals("-2.50", m.text("monto"))
        assertEquals("Beto \"B\" Pérez\\\n\u0001", m["nombre"])
        assertEquals(listOf(emptyMap<String, Any?>(), emptyList<Any?>()), m["lista"])
        // Stringifying again must give the input exactly, so key order, -2.50 and 1e3 stay as
        // written.
        assertEquals(texto, Json.stringify(m))
        assertEquals("""{"n":7,"x":1.5,"s":"a"}""", Json.stringify(mapOf("n" to 7L, "x" to 1.5, "s" to "a")))
        assertEquals("\u00e9", Json.parse("\"\\u00e9\""))
        assertThrows(Exception::class.java) { Json.obj("[1]") }
        assertThrows(Exception::class.java) { Json.parse("{\"a\":1") }
    }

    @Test fun base64IdaYVuelta() {
        val bytes = ByteArray(256) { it.toByte() }
        assertArrayEquals(bytes, Base64Codec.decode(Base64Codec.encode(bytes)))
        assertEquals("TWFu", Base64Codec.encode("Man".encodeToByteArray()))
        assertEquals("TQ==", Base64Codec.encode("M".encodeToByteArray()))
    }
}
