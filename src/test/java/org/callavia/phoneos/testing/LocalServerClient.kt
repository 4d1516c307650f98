package org.callavia.phoneos.testing

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer

/**
 * Test client for classes whose host is a fixed literal but whose OkHttpClient is injected:
 * every call is sent to this [MockWebServer] instead, and the host the app asked for is kept in
 * the `X-Original-Host` header so a test can check it.
 */
fun MockWebServer.redirectingClient(): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
        val req = chain.request()
        val local = req.url.newBuilder().scheme("http").host(hostName).port(port).build()
        chain.proceed(req.newBuilder().url(local).header("X-Original-Host", req.url.host).build())
    }
    .build()
