package mx.com.nornelia.asistencia

// Nombre del servidor al que se conecta y si pertenece a la nube NorneLia.
object RutaServidor {
    private const val DOMINIO_NUBE = "nube.example"

    /**
     * Trimmed host, without the brackets of an IPv6 literal: " [::1] " gives "::1".
     */
    fun host(h: String): String = h.trim().removeSurrounding("[", "]")

    fun esNorneLiaCloud(h: String): Boolean =
        host(h).lowercase().trimEnd('.').let { it == DOMINIO_NUBE || it.endsWith(".$DOMINIO_NUBE") }
}
