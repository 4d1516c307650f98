/*
 * Supplies AnnouncementRepository instances built around an OkHttpClient. get() asks the provider
 * for the client on every call, and newInstance() performs the constructor call. Whether the
 * repositories share one client depends on how that provider is bound.
 */
package org.callavia.phoneos.announcement;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class AnnouncementRepository_Factory implements Factory<AnnouncementRepository> {
  private final Provider<OkHttpClient> httpClientProvider;

  private AnnouncementRepository_Factory(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public AnnouncementRepository get() {
    return newInstance(httpClientProvider.get());
  }

  public static AnnouncementRepository_Factory create(Provider<OkHttpClient> httpClientProvider) {
    return new AnnouncementRepository_Factory(httpClientProvider);
  }

  public static AnnouncementRepository newInstance(OkHttpClient httpClient) {
    return new AnnouncementRepository(httpClient);
  }
}
