/*
 * Adds WorldCupViewModel to two Dagger map multibindings under its LazyClassKey. BindsModule maps
 * the class to the view model as a ViewModel, and KeyModule maps it to a Boolean.
 */
package org.callavia.phoneos.exchange.ui.prediction;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WorldCupViewModel_HiltModules {
  private WorldCupViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract with no body: Dagger reuses the WorldCupViewModel binding as the value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(WorldCupViewModel.class)
    public abstract ViewModel binds(WorldCupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WorldCupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
