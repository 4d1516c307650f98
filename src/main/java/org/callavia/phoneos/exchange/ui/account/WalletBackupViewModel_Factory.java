/*
 * Builds WalletBackupViewModel objects for Dagger: create stores a provider of
 * WalletBackupManager, and each get call takes a manager from that provider and hands it to
 * newInstance, which runs the constructor.
 */
package org.callavia.phoneos.exchange.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.wallet.WalletBackupManager;

public final class WalletBackupViewModel_Factory implements Factory<WalletBackupViewModel> {
  private final Provider<WalletBackupManager> backupManagerProvider;

  private WalletBackupViewModel_Factory(Provider<WalletBackupManager> backupManagerProvider) {
    this.backupManagerProvider = backupManagerProvider;
  }

  @Override
  public WalletBackupViewModel get() {
    // Makes a new view model on every call; whether the backup manager is shared is decided by the
    // provider.
    return newInstance(backupManagerProvider.get());
  }

  public static WalletBackupViewModel_Factory create(
      Provider<WalletBackupManager> backupManagerProvider) {
    return new WalletBackupViewModel_Factory(backupManagerProvider);
  }

  public static WalletBackupViewModel newInstance(WalletBackupManager backupManager) {
    return new WalletBackupViewModel(backupManager);
  }
}
