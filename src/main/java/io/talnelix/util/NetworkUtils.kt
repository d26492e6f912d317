/*
 * Reads network details from the device: MAC and IP addresses per interface, the active connection
 * type, a rough speed in Mbps, and whether a ping succeeds. getSpeed picks a source by the active
 * network's type, using the Wi-Fi link speed, a fixed table for mobile subtypes, or a constant for
 * ethernet. A result of 0.0 from getSpeed means no network or an unhandled type, while -1.0 means
 * the type is known but its speed is not.
 */
package io.talnelix.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

import java.io.IOException
import java.net.NetworkInterface
import java.util.Collections

/**
 * Methods for getting network info
 *
 */

object NetworkUtils {

    /**
     * Convert MAC address from ByteArray to String
     *
     * input: [0, 26, 11, 12, -16, 15]
     * output: "00:1A:0B:0C:F0:0F"
     */
    fun ByteArray.formatMACAddress(): String {
        val buffer = StringBuilder()
        for (i in this.indices)
            buffer.append(String.format("%02X:", this[i]))
        // Each byte adds two hex digits and a colon, so the trailing colon is cut; an empty array
        // returns an empty string.
        if (buffer.isNotEmpty())
            buffer.deleteCharAt(buffer.length-1)
        return buffer.toString()
    }

    /**
     * Get map of all available interface MACs
     *
     */
    fun getAllMACAddresses(): Map<String, String> {
        val nis = Collections.list(NetworkInterface.getNetworkInterfaces())
        // Interfaces with no hardware address are skipped, and each remaining interface name maps
        // to its formatted MAC.
        return nis.filter { it.hardwareAddress != null }
                  .map { it.name to it.hardwareAddress.formatMACAddress() }
                  .toMap()
    }

    /**
     * Same as getAllMacAddresses but IPs
     *
     */
    fun getAllIPAddresses(): Map<String, List<String>> {
        val nis = Collections.list(NetworkInterface.getNetworkInterfaces())
        // Loopback addresses are dropped first, then any interface left with no address is left
        // out of the map.
        return nis.map { it.name to Collections.list(it.inetAddresses)
                                               .filter { !it.isLoopbackAddress }
                                               .map { it.hostAddress } }
                  .filter { it.second.isNotEmpty() }
                  .toMap()
    }

    /**
     * Get friendly name of connection type
     *
     */
    fun getConnectivityType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives "none"; otherwise the type name is lowercased, e.g. "WIFI"
        // becomes "wifi".
        return connectivityManager.activeNetworkInfo?.typeName?.toLowerCase() ?: "none"
    }

    /**
     * Get estimate of speed in Mbps
     *
     */
    fun getSpeed(context: Context): Double {

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo

        return activeNetwork?.let {
            when (it.type) {
                // The Wi-Fi link speed is an Int in Mbps, widened here to match the mobile
                // estimates.
                ConnectivityManager.TYPE_WIFI -> getWifiSpeed(context).toDouble()
                ConnectivityManager.TYPE_MOBILE -> estimateMobileSpeed(it.subtype)
                ConnectivityManager.TYPE_ETHERNET -> getEthernetSpeed()
                else -> 0.0
            }
        } ?: 0.0

    }

    /**
     * Get speed of wifi
     *
     */
    fun getWifiSpeed(context: Context): Int {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo.linkSpeed
    }

    /**
     * Check can connect to google
     *
     */
    @Throws(IOException::class, InterruptedException::class)
    fun connectedToGoogle(): Boolean {
        // Sends one ping and blocks the calling thread until the process exits; exit code 0 means
        // a reply came back, and any other code gives false.
        val process = Runtime.getRuntime().exec("ping -i 5 -c 1 google.com")
        val exitCode = process.waitFor()
        return exitCode == 0
    }

    /**
     * Estimated speed for a mobile network subtype, -1.0 if unknown
     */
    fun estimateMobileSpeed(type: Int): Double =
        when (type) {
            // Values are Mbps and keyed by the subtype from getSpeed, e.g. LTE gives 15.0.
            TelephonyManager.NETWORK_TYPE_GPRS -> 0.1
            TelephonyManager.NETWORK_TYPE_EDGE -> 0.075
            TelephonyManager.NETWORK_TYPE_UMTS -> 3.7
            TelephonyManager.NETWORK_TYPE_CDMA -> 0.039
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> 0.7
            TelephonyManager.NETWORK_TYPE_EVDO_A -> 1.0
            TelephonyManager.NETWORK_TYPE_1xRTT -> 0.075
            TelephonyManager.NETWORK_TYPE_HSDPA -> 8.0
            TelephonyManager.NETWORK_TYPE_HSUPA -> 12.0
            TelephonyManager.NETWORK_TYPE_HSPA -> 1.2
            TelephonyManager.NETWORK_TYPE_IDEN -> 0.025
            TelephonyManager.NETWORK_TYPE_EVDO_B -> 5.0
            TelephonyManager.NETWORK_TYPE_LTE -> 15.0
            TelephonyManager.NETWORK_TYPE_EHRPD -> 1.5
            TelephonyManager.NETWORK_TYPE_HSPAP -> 15.0
            else -> -1.0
        }

    /**
     * Ethernet speed is not measured, so getSpeed reports it with the same -1.0 as an unknown
     * mobile subtype.
     */
    fun getEthernetSpeed(): Double = -1.0

}
