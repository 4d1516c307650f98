/*
 * Supplies FundPasswordVault instances to Dagger: each get call takes an Android Context and a
 * KeyStoreManager from their providers and passes them to the vault constructor. No instance is
 * cached here, so every get builds a new vault.
 */
package org.callavia.phoneos.exchange.security;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.core.security.KeyStoreManager;

public final class FundPasswordVault_Factory implements Factory<FundPasswordVault> {
  private final Provider<Context> contextProvider;

  private final Provider<KeyStoreManager> keyStoreProvider;

  private FundPasswordVault_Factory(Provider<Context> contextProvider,
      Provider<KeyStoreManager> keyStoreProvider) {
    this.contextProvider = contextProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public FundPasswordVault get() {
    // Context is fetched before the key store, matching the constructor's parameter order.
    return newInstance(contextProvider.get(), keyStoreProvider.get());
  }

  public static FundPasswordVault_Factory create(Provider<Context> contextProvider,
      Provider<KeyStoreManager> keyStoreProvider) {
    return new FundPasswordVault_Factory(contextProvider, keyStoreProvider);
  }

  public static FundPasswordVault newInstance(Context context, KeyStoreManager keyStore) {
    return new FundPasswordVault(context, keyStore);
  }
}
