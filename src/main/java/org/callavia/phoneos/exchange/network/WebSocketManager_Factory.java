/*
 * Supplies WebSocketManager objects to Dagger by pulling an OkHttpClient from the stored provider
 * and passing it to the WebSocketManager constructor through newInstance.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class WebSocketManager_Factory implements Factory<WebSocketManager> {
  private final Provider<OkHttpClient> clientProvider;

  private WebSocketManager_Factory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public WebSocketManager get() {
    // Each call fetches the client anew and builds a new manager, so this factory itself caches
    // nothing.
    return newInstance(clientProvider.get());
  }

  public static WebSocketManager_Factory create(Provider<OkHttpClient> clientProvider) {
    return new WebSocketManager_Factory(clientProvider);
  }

  public static WebSocketManager newInstance(OkHttpClient client) {
    return new WebSocketManager(client);
  }
}
