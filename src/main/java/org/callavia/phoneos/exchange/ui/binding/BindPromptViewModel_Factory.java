/*
 * Builds BindPromptViewModel for Dagger: create wraps an AuthManager provider, and each get call
 * asks that provider for an AuthManager and hands it to newInstance, which calls the constructor.
 */
package org.callavia.phoneos.exchange.ui.binding;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.exchange.network.AuthManager;

public final class BindPromptViewModel_Factory implements Factory<BindPromptViewModel> {
  private final Provider<AuthManager> authManagerProvider;

  private BindPromptViewModel_Factory(Provider<AuthManager> authManagerProvider) {
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public BindPromptViewModel get() {
    // The provider is called on every get, so whether the AuthManager is shared is set by its own
    // binding.
    return newInstance(authManagerProvider.get());
  }

  public static BindPromptViewModel_Factory create(Provider<AuthManager> authManagerProvider) {
    return new BindPromptViewModel_Factory(authManagerProvider);
  }

  public static BindPromptViewModel newInstance(AuthManager authManager) {
    return new BindPromptViewModel(authManager);
  }
}
