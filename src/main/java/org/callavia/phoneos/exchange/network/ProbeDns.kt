/*
 * Resolves hostnames for OkHttp by trying the platform resolver first and then two DNS-over-HTTPS
 * resolvers in turn, returning the first non-empty address list. Both DoH resolvers share one
 * small OkHttp client and reach their servers through fixed bootstrap addresses, so they can still
 * work when system DNS cannot. If every tier fails or comes back empty, lookup throws
 * UnknownHostException.
 */
package org.callavia.phoneos.exchange.network

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Tiered DNS resolver.
 *
 * Tier order:
 *   1. Android system DNS
 *   2. AliDNS (https://dns.alidns.com/dns-query) — bootstrap via 223.5.5.5/223.6.6.6
 *   3. Cloudflare (https://cloudflare-dns.com/dns-query) — bootstrap via 1.1.1.1/1.0.0.1
 */
class ProbeDns : Dns {

    /**
     * Shared by both DoH resolvers; the 5-second connect and read limits bound how long each DoH
     * tier can stall a lookup.
     */
    private val bootstrapClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * With IPv6 excluded, addresses from this tier and the next are IPv4 only.
     */
    private val aliDoh: DnsOverHttps = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url("https://dns.alidns.com/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("223.5.5.5"),
            InetAddress.getByName("223.6.6.6"),
        )
        .includeIPv6(false)
        .build()

    private val cfDoh: DnsOverHttps = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("1.1.1.1"),
            InetAddress.getByName("1.0.0.1"),
        )
        .includeIPv6(false)
        .build()

    override fun lookup(hostname: String): List<InetAddress> {
        // Only UnknownHostException is caught here, so any other exception from the system
        // resolver escapes lookup without trying DoH; an empty list falls through to DoH.
        try {
            val sys = Dns.SYSTEM.lookup(hostname)
            if (sys.isNotEmpty()) {
                return sys
            }
        } catch (e: UnknownHostException) {
            Log.w(TAG, "system DNS failed for $hostname, trying DoH: ${e.message}")
        }
        try {
            val r = aliDoh.lookup(hostname)
            if (r.isNotEmpty()) {
                Log.i(TAG, "resolved $hostname via AliDNS DoH (${r.size} addr)")
                return r
            }
        } catch (e: Exception) {
            Log.w(TAG, "AliDNS DoH failed for $hostname: ${e.message}")
        }
        try {
            val r = cfDoh.lookup(hostname)
            if (r.isNotEmpty()) {
                Log.i(TAG, "resolved $hostname via Cloudflare DoH (${r.size} addr)")
                return r
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cloudflare DoH failed for $hostname: ${e.message}")
        }
        throw UnknownHostException("system + AliDNS + Cloudflare DoH all failed for $hostname")
    }

    companion object {
        private const val TAG = "ProbeDns"
    }
}
