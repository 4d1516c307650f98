/*
 * Fills the baseHttpClient field of a VoiceMeetingActivity. injectMembers() pulls a client from
 * the provider and writes it through the static injectBaseHttpClient(), which callers can also use
 * directly with a client they already hold.
 */
package org.callavia.phoneos.social.meeting;

import dagger.MembersInjector;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

//为 Activity 或 Fragment 创建成员注入器（Dagger MembersInjector）。
public final class VoiceMeetingActivity_MembersInjector implements MembersInjector<VoiceMeetingActivity> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  private VoiceMeetingActivity_MembersInjector(Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public void injectMembers(VoiceMeetingActivity instance) {
    injectBaseHttpClient(instance, baseHttpClientProvider.get());
  }

  public static MembersInjector<VoiceMeetingActivity> create(
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new VoiceMeetingActivity_MembersInjector(baseHttpClientProvider);
  }

  public static void injectBaseHttpClient(VoiceMeetingActivity instance,
      OkHttpClient baseHttpClient) {
    // This is a direct field write, so the field must stay visible to this package. A null
    // instance throws NullPointerException here, and each call overwrites any earlier client.
    instance.baseHttpClient = baseHttpClient;
  }
}
