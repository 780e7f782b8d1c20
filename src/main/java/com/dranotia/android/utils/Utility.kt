/*
 * Collects stateless helpers used across the app: picking an Environment from a token's first
 * character, hex encoding and decoding, simple string checks, a UTC timestamp, proxy handling, a
 * connectivity check and decimal rounding. The proxy helpers form a chain: getProxyInfo reads JVM
 * system properties into a ProxyInfo, isValidForProxy decides whether a given host should use that
 * proxy, and getProxy builds the java.net.Proxy. Call getProxy only after isValidForProxy has
 * returned true, since it does no checks of its own. The object holds no mutable state; the hex
 * lookup tables are read-only.
 */
package com.dranotia.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.dranotia.android.domain.model.websocket.ProxyInfo
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.initialChar
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.lang.Math.rint

object Utility {
  /**
   * Lookup tables indexed by a 4-bit nibble value from 0 to 15, giving the matching hex digit.
   */
  private val hexArray = "0123456789ABCDEF".toCharArray()
  private val hexArrayLowerCase = "0123456789abcdef".toCharArray()

  fun getEnvironment(token: String): Environment? {
    // Only the first character selects the environment, and the match is case-sensitive ('G' and
    // 'g' are different). Returns null for an unknown character or an empty token.
    return Environment.entries.find { it.initialChar() == token.firstOrNull() }
  }

  fun String.getOrgNamespace(): String {
    // The length test runs before hyphens are removed. All hyphens are then dropped and the first
    // 20 characters kept, so a 36-character UUID with 4 hyphens becomes 32 characters, of which 20
    // are returned. Shorter input logs an error and returns an empty string.
    return if (this.length >= 23) this.replace("-", "").substring(0, 20) else {
      MistLogger.error("Invalid Org Id")
      ""
    }
  }

  fun ByteArray.bytesToHex(): String {
    val hexChars = CharArray(this.size * 2)

    for (i in this.indices) {
      // Masking with 0xFF turns the signed byte range -128..127 into 0..255, so that ushr 4 gives
      // the high nibble. For example, byte -1 becomes 255 and prints "FF", and 0x3C prints "3C".
      val v: Int = this[i].toInt() and 0xFF
      hexChars[i * 2] = hexArray[v ushr 4]
      hexChars[i * 2 + 1] = hexArray[v and 0x0F]
    }

    return String(hexChars)
  }

  /**
   * Same as bytesToHex except that it emits lowercase digits, so 0x3C gives "3c".
   */
  fun ByteArray.bytesToHexLC(): String {
    val hexChars = CharArray(this.size * 2)

    for (i in this.indices) {
      val v: Int = this[i].toInt() and 0xFF
      hexChars[i * 2] = hexArrayLowerCase[v ushr 4]
      hexChars[i * 2 + 1] = hexArrayLowerCase[v and 0x0F]
    }

    return String(hexChars)
  }

  fun String.hexToBytes(): ByteArray {
    // An odd length throws IllegalStateException. Each pair is parsed in base 16, so "ff" gives
    // 255, which toByte wraps to -1. A non-hex pair throws NumberFormatException, and an empty
    // string gives an empty array.
    check(length % 2 == 0) { "Must have an even length" }

    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  }

  fun isAlphaNumeric(chars: String): Boolean {
    // isLetterOrDigit is Unicode-aware, so non-ASCII letters pass. An empty string returns true
    // because all() holds vacuously.
    return chars.all { it.isLetterOrDigit() }
  }

  fun isHexString(chars: String): Boolean {
    // matches() must cover the whole string, and '+' needs at least one character, so an empty
    // string returns false.
    return Regex("[0-9a-fA-F]+").matches(chars)
  }

  fun utf8Charset(): Charset {
    return Charset.forName("UTF8")
  }

  fun getDateString(): String {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The four
    // S letters pad milliseconds to four digits, so 45 ms prints "0045". The literal 'Z' is
    // accurate only because the time zone is set to UTC.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }
    return sdf.format(Date())
  }

  /**
   * **isValidForProxy**<br></br>
   * api to check proxy Host and proxy Port is valid or not,
   * and that the host is not in the non proxy host list
   */
  fun isValidForProxy(host: String, proxyInfo: ProxyInfo): Boolean {
    // Both host and port must be non-null to get past these lets; otherwise control reaches the
    // final return false. A non-numeric port makes toInt throw NumberFormatException, which this
    // method does not catch.
    proxyInfo.proxyHost?.let { proxyHost ->
      proxyInfo.proxyPort?.let { proxyPort ->
        if (proxyHost.isEmpty() || proxyPort.isEmpty() || proxyPort.toInt() <= -1) {
          return false
        } else {
          val nonProxyHosts = proxyInfo.nonProxyHosts
          if (!nonProxyHosts.isNullOrEmpty()) {
            // Entries are split on '|'. In each entry '*' matches any characters, as in
            // "*.example", and every other character is matched literally.
            val nonProxyHostList = nonProxyHosts.split(Regex("\\|")).dropLastWhile { it.isEmpty() }
            for (nonProxyHost in nonProxyHostList) {
              try {
                // For example, "*.example" splits into "" and ".example". Each piece is escaped so
                // that '.' stays literal, and the pieces are rejoined with ".*". The resulting
                // regex must match the whole host, case-sensitively, so it matches "api.example".
                val regex = nonProxyHost.split("*").joinToString(".*") { Regex.escape(it) }.toRegex()
                if (regex.matches(host)) {
                  return false
                }
              } catch (e: Exception) {
                Log.d(
                  "ProxyUtil",
                  " error while matching non proxy host list" + e.message,
                )
              }
            }
          }
          return true
        }
      }
    }
    return false
  }

  /**
   * **getProxyInfo**<br></br>
   * api to get proxy info from application proxy setting
   */
  fun getProxyInfo(): ProxyInfo {
    // Host and port come from the https properties, but the bypass list comes from the http
    // property. Any of the three values may be null.
    val proxyHost = System.getProperty("https.proxyHost")
    val proxyPort = System.getProperty("https.proxyPort")
    val nonProxyHost = System.getProperty("http.nonProxyHosts")
    return ProxyInfo(proxyHost, proxyPort, nonProxyHost)
  }

  /**
   * **getProxy**<br></br>
   * get proxy tcp class
   */
  fun getProxy(proxyInfo: ProxyInfo): Proxy {
    // Always builds an HTTP-type proxy. A null port becomes -1, which InetSocketAddress rejects
    // with IllegalArgumentException.
    return Proxy(
      Proxy.Type.HTTP,
      InetSocketAddress(proxyInfo.proxyHost, proxyInfo.proxyPort?.toInt() ?: -1),
    )
  }

  fun isNetworkAvailable(context: Context?): Boolean {
    // A null context skips straight to the final false.
    context?.let {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // On Android Q and later, transports are tested in order: cellular, then Wi-Fi, then
      // Ethernet. Any other transport returns false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        cm.activeNetwork?.let { network ->
          val actNetwork = cm.getNetworkCapabilities(network)
          actNetwork?.let { networkCapabilities ->
            return when {
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                MistLogger.info("network reachable = connectedViaCellular")
                true
              }

              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                MistLogger.info("network reachable = connectedViaWiFi")
                true
              }

              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                MistLogger.info("network reachable = connectedViaEthernet")
                true
              }

              else -> {
                MistLogger.info("network reachable = notConnected")
                false
              }
            }
          }
        }
      } else {
        // On older versions the deprecated activeNetworkInfo and its isConnected flag are used
        // instead.
        cm.activeNetworkInfo?.let {
          if (it.isConnected) {
            MistLogger.info("network reachable = Connected")
            return true
          }
        }
      }
    }
    // Reached when the context is null, there is no active network, capabilities are null, or,
    // before Q, the network is not connected.
    MistLogger.info("network reachable = notConnected")
    return false
  }

  fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    // Builds 10^decimals by repeated multiplication. A negative decimals value runs zero times,
    // leaving 1.0, so the result is rounded to a whole number.
    repeat(decimals) { multiplier *= 10 }
    // rint rounds halves to the even neighbour. For example, 0.125.round(2) scales to 12.5, rint
    // gives 12, and the result is 0.12.
    return rint(this * multiplier) / multiplier
  }
}
