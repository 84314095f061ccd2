/*
 * Checks that each failure path of buscarEstudiantePorDNI ends in exactly one error message. The
 * failing endpoints come from three places: an in-process HttpServer on a random port, a wrong
 * path on the Python service started by the ServicioStandIn rule, and a port nobody listens on.
 * The buscar helper sets the URL as the api.url system property, then pumps Robolectric's main
 * looper until a callback arrives.
 */
package com.example.compose002

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class BuscarEstudiantePorDNITest {
    @get:Rule
    val servicio = ServicioStandIn()

    /** Calls buscarEstudiantePorDNI against url and returns every callback it received. */
    private fun buscar(url: String): List<Any> {
        // Set before the call, so every case can aim the same function at a different endpoint.
        System.setProperty("api.url", url)
        val llamadas = mutableListOf<Any>()
        // Both callbacks append to one list, so a duplicate or a mixed success-and-error result
        // shows up as extra entries.
        buscarEstudiantePorDNI("45678901", ApplicationProvider.getApplicationContext(),
            { llamadas += it }, { llamadas += it })
        // Polls for up to 10 seconds, idling the main looper each time so callbacks posted to it
        // actually run.
        val hasta = System.currentTimeMillis() + 10_000
        while (llamadas.isEmpty() && System.currentTimeMillis() < hasta) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Waits once more after the first callback so that a late second callback is still caught
        // and counted.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return llamadas
    }

    @Test
    fun cadaFalloLlegaComoUnSoloMensaje() {
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun responde(ruta: String, codigo: Int, cuerpo: String) = servidor.createContext(ruta) {
            val bytes = cuerpo.toByteArray()
            it.sendResponseHeaders(codigo, bytes.size.toLong())
            it.responseBody.use { salida -> salida.write(bytes) }
        }
        responde("/caido", 500, "Internal Server Error")
        // A success response whose datos lacks most of the record's fields, expected to surface as
        // a processing error.
        responde("/incompleto", 200, """{"success": true, "datos": {"id": 1, "nombres": "Ana"}}""")
        responde("/sin-mensaje", 200, """{"success": false}""")
        servidor.start()
        val base = "http://127.0.0.1:${servidor.address.port}"
        // Binding port 0 and closing at once yields a local port with no listener, so the request
        // fails to connect.
        val libre = ServerSocket(0).use { it.localPort }
        try {
            // Same service and port, but a path the script does not serve.
            assertEquals(listOf("Servicio no encontrado. Verifica la URL."),
                buscar(servicio.url.replace("consultar_estudiante1", "otro")))
            assertEquals(listOf("Error interno del servidor."), buscar("$base/caido"))
            assertEquals(listOf("No se encontró el estudiante."), buscar("$base/sin-mensaje"))
            // These messages end with exception text that varies, so only the count and the prefix
            // are checked.
            for ((url, inicio) in listOf(
                "$base/incompleto" to "Error al procesar los datos: ",
                "http://127.0.0.1:$libre/consultas/consultar_estudiante1.php" to "Error de conexión: "
            )) {
                val llamadas = buscar(url)
                assertEquals(url, 1, llamadas.size)
                assertTrue("$llamadas", (llamadas[0] as String).startsWith(inicio))
            }
        } finally {
            // Stopped with no delay even when an assertion fails, freeing the port.
            servidor.stop(0)
        }
    }
}
