/*
 * Registers SocialViewModel in two maps under the same class key. BindsModule files the view model
 * itself as a ViewModel entry, and KeyModule files a true entry, so the class shows up in both
 * maps together.
 */
package org.callavia.phoneos.social;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SocialViewModel_HiltModules {
  private SocialViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SocialViewModel.class)
    public abstract ViewModel binds(SocialViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SocialViewModel.class)
    public static boolean provide() {
      // The value is always true, so the entry matters for its key and not its value.
      return true;
    }
  }
}
