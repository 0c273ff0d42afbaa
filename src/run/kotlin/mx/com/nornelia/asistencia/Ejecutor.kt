package mx.com.nornelia.asistencia

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: `mvn test -Dtest=Ejecutor -Dguion=FILE` creates MainActivity under Robolectric,
 * prints the first page, then each line of FILE (see Terminal.linea) with the page it leads to.
 * Empty lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class Ejecutor {
    @Test fun ejecutar() {
        val terminal = Terminal()
        println(terminal.salida())
        System.getProperty("guion")?.let { File(it).readLines() }.orEmpty().map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { println("\n> $it\n" + terminal.linea(it)) }
    }
}
