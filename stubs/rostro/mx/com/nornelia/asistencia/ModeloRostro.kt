package mx.com.nornelia.asistencia

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

/**
 * Stand-in for the face model, which can't be had here. The descriptor is computed from the
 * capture's own pixels: a 16x16 grid of mean grey levels, centred and scaled to length 1. It tells
 * pictures apart, not people.
 */
object ModeloRostro {
    private const val LADO = 16

    fun descriptor(foto: Bitmap): DoubleArray {
        val pixeles = IntArray(foto.width * foto.height)
        foto.getPixels(pixeles, 0, foto.width, 0, 0, foto.width, foto.height)
        val suma = DoubleArray(LADO * LADO)
        val cuenta = IntArray(LADO * LADO)
        pixeles.forEachIndexed { i, p ->
            val celda = (i / foto.width) * LADO / foto.height * LADO + (i % foto.width) * LADO / foto.width
            suma[celda] += 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p)
            cuenta[celda]++
        }
        val gris = DoubleArray(suma.size) { if (cuenta[it] == 0) 0.0 else suma[it] / cuenta[it] }
        val media = gris.average()
        val norma = sqrt(gris.sumOf { (it - media) * (it - media) }).takeIf { it > 0 } ?: 1.0
        return DoubleArray(gris.size) { (gris[it] - media) / norma }
    }
}
