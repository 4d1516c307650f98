/*
 * Places ExplorerViewModel in two maps keyed by its class. One maps to the instance as a
 * ViewModel. The other maps to true, marking the class as one the graph can build.
 */
package org.callavia.phoneos.explorer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ExplorerViewModel_HiltModules {
  /**
   * Serves only as a container for the nested modules, so it is never instantiated.
   */
  private ExplorerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ExplorerViewModel.class)
    public abstract ViewModel binds(ExplorerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ExplorerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
