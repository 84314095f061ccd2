/*
 * Starts a Python script as a separate process on a chosen local port and waits until it accepts
 * connections. It then publishes the script's URL in the api.url system property. As a JUnit rule,
 * before runs ahead of each test and after kills the process.
 */
package com.example.compose002

import org.junit.rules.ExternalResource
import java.net.ServerSocket
import java.net.Socket

/** Runs stubs/consultar_estudiante1.py on a free port of 127.0.0.1 for one test. */
class ServicioStandIn : ExternalResource() {
    /**
     * Chosen when the rule is constructed by binding port 0 and closing the socket, then passed to
     * the script as its only argument.
     */
    val puerto = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$puerto/consultas/consultar_estudiante1.php"
    private lateinit var proceso: Process

    override fun before() {
        proceso = ProcessBuilder("python3", "stubs/consultar_estudiante1.py", "$puerto")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val hasta = System.currentTimeMillis() + 10_000
        // Retries a connection every 50 ms. If the process has exited or 10 seconds have passed,
        // check throws IllegalStateException and the test fails before it starts.
        while (runCatching { Socket("127.0.0.1", puerto).close() }.isFailure) {
            check(proceso.isAlive && System.currentTimeMillis() < hasta) { "the stand-in did not start" }
            Thread.sleep(50)
        }
        // Set only once the port answers, so no request can be made before the service is up.
        System.setProperty("api.url", url)
    }

    override fun after() {
        proceso.destroy()
    }
}
