/*
 * Supplies SecureKeyStore with a KeyStoreManager from the core security package. create() stores
 * the provider, and get() resolves it and builds a new SecureKeyStore through newInstance. Nothing
 * here caches either object, so any sharing of one key store has to come from outside this class.
 */
package org.callavia.phoneos.wallet;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.core.security.KeyStoreManager;

public final class SecureKeyStore_Factory implements Factory<SecureKeyStore> {
  private final Provider<KeyStoreManager> keyStoreManagerProvider;

  private SecureKeyStore_Factory(Provider<KeyStoreManager> keyStoreManagerProvider) {
    this.keyStoreManagerProvider = keyStoreManagerProvider;
  }

  @Override
  public SecureKeyStore get() {
    return newInstance(keyStoreManagerProvider.get());
  }

  public static SecureKeyStore_Factory create(
      Provider<KeyStoreManager> keyStoreManagerProvider) {
    return new SecureKeyStore_Factory(keyStoreManagerProvider);
  }

  public static SecureKeyStore newInstance(KeyStoreManager keyStoreManager) {
    return new SecureKeyStore(keyStoreManager);
  }
}
