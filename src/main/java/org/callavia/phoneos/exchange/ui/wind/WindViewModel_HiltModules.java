/*
 * Adds WindViewModel to two maps keyed by its class. One map holds the instance as a ViewModel.
 * The other holds true, so the class is recorded as injectable by the graph.
 */
package org.callavia.phoneos.exchange.ui.wind;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WindViewModel_HiltModules {
  /**
   * Only a container for the nested modules, hence the private constructor.
   */
  private WindViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WindViewModel.class)
    public abstract ViewModel binds(WindViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WindViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
