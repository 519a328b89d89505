package com.renlator.player

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Starts the stand-in servers of stubs/ on loopback once per test run (or uses those that .ci/run started). */
object Stubs {
    private val started = HashMap<String, String>()

    /** Base URL ("http://127.0.0.1:PORT") of stubs/<name>.py. */
    @Synchronized
    fun url(name: String): String = started.getOrPut(name) {
        System.getenv("STUB_" + name.uppercase())?.let { return@getOrPut it }
        val port = ServerSocket(0).use { it.localPort }
        val script = File("stubs/$name.py").absoluteFile
        val p = ProcessBuilder("python3", script.path, port.toString()).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            try { Socket("127.0.0.1", port).close(); break } catch (e: Exception) {
                check(p.isAlive && System.currentTimeMillis() < until) { "stub $name did not start" }
                Thread.sleep(50)
            }
        }
        "http://127.0.0.1:$port"
    }
}
