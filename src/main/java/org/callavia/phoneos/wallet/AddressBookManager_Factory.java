/*
 * Supplies AddressBookManager instances to Dagger. create() stores a Context provider, and each
 * get() reads that provider once and hands the Context to newInstance, which only calls the
 * constructor.
 */
package org.callavia.phoneos.wallet;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AddressBookManager_Factory implements Factory<AddressBookManager> {
  private final Provider<Context> contextProvider;

  private AddressBookManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AddressBookManager get() {
    return newInstance(contextProvider.get());
  }

  public static AddressBookManager_Factory create(Provider<Context> contextProvider) {
    return new AddressBookManager_Factory(contextProvider);
  }

  public static AddressBookManager newInstance(Context context) {
    return new AddressBookManager(context);
  }
}
