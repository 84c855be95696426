// Stand-in for the Cloud Resource Manager API, on 127.0.0.1: projects.testIamPermissions answers
// the asked permissions that a JSON file ({"projects/<number>": [permissions]}) grants.
package com.google.cloud.resourcemanager.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

class CloudResourceManagerServer(private val grants: JsonObject) {
  private fun handle(exchange: HttpExchange) {
    val resource = Regex("/v3/(projects/[^/:]+):testIamPermissions").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
    if (resource == null || exchange.requestMethod != "POST") {
      exchange.sendResponseHeaders(404, -1)
      exchange.close()
      return
    }
    // Any caller gets an answer, since this stub reads no Authorization header, unlike the Cloud
    // Resource Manager API, which rejects requests without valid credentials.
    val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
    val asked = JsonParser.parseReader(body.reader()).asJsonObject.getAsJsonArray("permissions")
    val granted = grants.getAsJsonArray(resource)?.map { it.asString }.orEmpty()
    val answer = JsonObject().apply { add("permissions", JsonArray().apply { asked.filter { it.asString in granted }.forEach(::add) }) }
    val bytes = answer.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    /** Starts on a free port; its root URL is http://127.0.0.1:<port>/. */
    fun start(dataFile: File): HttpServer {
      val server = CloudResourceManagerServer(JsonParser.parseString(dataFile.readText()).asJsonObject)
      return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { server.handle(it) }
        start()
      }
    }
  }
}
