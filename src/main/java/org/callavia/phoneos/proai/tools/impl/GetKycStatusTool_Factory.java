/*
 * Supplies GetKycStatusTool instances to Dagger. create stores an AuthManager provider, and each
 * get takes an AuthManager from it and passes it to newInstance to build the tool.
 */
package org.callavia.phoneos.proai.tools.impl;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;

public final class GetKycStatusTool_Factory implements Factory<GetKycStatusTool> {
  private final Provider<AuthManager> authManagerProvider;

  private GetKycStatusTool_Factory(Provider<AuthManager> authManagerProvider) {
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public GetKycStatusTool get() {
    // The AuthManager is fetched on every call, so its sharing follows the scope of its provider.
    return newInstance(authManagerProvider.get());
  }

  public static GetKycStatusTool_Factory create(Provider<AuthManager> authManagerProvider) {
    return new GetKycStatusTool_Factory(authManagerProvider);
  }

  public static GetKycStatusTool newInstance(AuthManager authManager) {
    return new GetKycStatusTool(authManager);
  }
}
