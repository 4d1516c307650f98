/*
 * Dagger factory for the VaultClient. Each get() pulls a Retrofit from its provider and hands it
 * to VaultModule.provideVaultClient, and checkNotNullFromProvides throws if the module returns
 * null.
 */
package org.callavia.phoneos.wallet.vault;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VaultModule_ProvideVaultClientFactory implements Factory<VaultClient> {
  private final Provider<Retrofit> retrofitProvider;

  private VaultModule_ProvideVaultClientFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public VaultClient get() {
    return provideVaultClient(retrofitProvider.get());
  }

  public static VaultModule_ProvideVaultClientFactory create(Provider<Retrofit> retrofitProvider) {
    return new VaultModule_ProvideVaultClientFactory(retrofitProvider);
  }

  // The static form builds the client from a Retrofit the caller already has, with the same null
  // check as get().
  public static VaultClient provideVaultClient(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(VaultModule.INSTANCE.provideVaultClient(retrofit));
  }
}
