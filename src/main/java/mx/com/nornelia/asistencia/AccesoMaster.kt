package mx.com.nornelia.asistencia

// Clave de acceso maestro.
private object AccesoMaster {
    /**
     * Private to this file, so only code in AccesoMaster.kt can read it.
     */
    const val clave = "CLAVE_MAESTRA_PLACEHOLDER"
}
