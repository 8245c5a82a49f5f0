package org.dorrenia.rn

import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * Test helper: https://<host>/… goes to a local plain-HTTP server on the loopback address. The URL
 * factory can be set once per JVM and Robolectric loads this class once per sandbox, so the host
 * map lives in the system properties, where every copy finds it. Unmapped https hosts fail.
 */
object LocalHosts {
  @Suppress("UNCHECKED_CAST")
  private val ports: MutableMap<String, Int> = synchronized(System.getProperties()) {
    System.getProperties()["org.dorrenia.rn.LocalHosts"] as MutableMap<String, Int>?
      ?: ConcurrentHashMap<String, Int>().also { map ->
        URL.setURLStreamHandlerFactory { if (it == "https") Https(map) else null }
        System.getProperties()["org.dorrenia.rn.LocalHosts"] = map
      }
  }

  /** Sends https://[host] to [port] on the loopback address. */
  fun map(host: String, port: Int) { ports[host] = port }

  fun unmap(host: String) { ports.remove(host) }

  private class Https(private val ports: Map<String, Int>) : URLStreamHandler() {
    override fun openConnection(url: URL): URLConnection {
      val port = ports[url.host] ?: throw UnknownHostException(url.host)
      val loopback = InetAddress.getLoopbackAddress().hostAddress
      return URL("http", loopback, port, url.file).openConnection(Proxy.NO_PROXY)
    }
  }
}
