/*
 * Dagger factory for the vault Retrofit. get() fetches an OkHttpClient from its provider and
 * builds the Retrofit through VaultModule.provideVaultRetrofit, rejecting a null result.
 */
package org.callavia.phoneos.wallet.vault;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VaultModule_ProvideVaultRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private VaultModule_ProvideVaultRetrofitFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    return provideVaultRetrofit(clientProvider.get());
  }

  // create only stores the provider; no client is fetched until get() runs.
  public static VaultModule_ProvideVaultRetrofitFactory create(Provider<OkHttpClient> clientProvider) {
    return new VaultModule_ProvideVaultRetrofitFactory(clientProvider);
  }

  public static Retrofit provideVaultRetrofit(OkHttpClient client) {
    return Preconditions.checkNotNullFromProvides(VaultModule.INSTANCE.provideVaultRetrofit(client));
  }
}
