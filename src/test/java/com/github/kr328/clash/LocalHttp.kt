/*
 * Test helper that runs a JDK HttpServer on a free loopback port, answers every path with the
 * given status and body, and passes block the base URL; the server is stopped even if block
 * throws.
 */
package com.github.kr328.clash

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

/** Serves body with status on a loopback port for the duration of block. */
fun serve(status: Int, body: ByteArray, block: (URL) -> Unit) {
    // Port 0 picks a free port, and a backlog of 0 uses the system default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // A length of -1 tells the server that no body follows, so an empty body is sent without
    // content; otherwise the exact length is declared.
    server.createContext("/") { exchange ->
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
        block(URL("http", server.address.hostString, server.address.port, "/"))
    } finally {
        server.stop(0)
    }
}
