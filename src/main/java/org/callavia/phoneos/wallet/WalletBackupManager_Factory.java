/*
 * Builds a WalletBackupManager from a Context and the WalletManager, both held in Dagger
 * Providers. create() stores the two providers, and get() resolves the Context before the
 * WalletManager and passes both to newInstance, which only calls the constructor. No instance is
 * cached, so each get() yields a new backup manager.
 */
package org.callavia.phoneos.wallet;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WalletBackupManager_Factory implements Factory<WalletBackupManager> {
  private final Provider<Context> contextProvider;

  private final Provider<WalletManager> walletManagerProvider;

  private WalletBackupManager_Factory(Provider<Context> contextProvider,
      Provider<WalletManager> walletManagerProvider) {
    this.contextProvider = contextProvider;
    this.walletManagerProvider = walletManagerProvider;
  }

  @Override
  public WalletBackupManager get() {
    return newInstance(contextProvider.get(), walletManagerProvider.get());
  }

  public static WalletBackupManager_Factory create(Provider<Context> contextProvider,
      Provider<WalletManager> walletManagerProvider) {
    return new WalletBackupManager_Factory(contextProvider, walletManagerProvider);
  }

  public static WalletBackupManager newInstance(Context context, WalletManager walletManager) {
    return new WalletBackupManager(context, walletManager);
  }
}
