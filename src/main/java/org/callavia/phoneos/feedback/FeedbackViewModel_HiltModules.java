/*
 * Holds two Dagger modules that file FeedbackViewModel under a lazy class key in two maps.
 * BindsModule maps the key to the view model itself as a ViewModel, and KeyModule maps the same
 * key to a boolean.
 */
package org.callavia.phoneos.feedback;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FeedbackViewModel_HiltModules {
  private FeedbackViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    /**
     * This binds no new object; it exposes the existing FeedbackViewModel binding as a ViewModel
     * map entry.
     */
    @Binds
    @IntoMap
    @LazyClassKey(FeedbackViewModel.class)
    public abstract ViewModel binds(FeedbackViewModel vm);

    private BindsModule() {
    }
  }

  @dagger.Module
  public static final class KeyModule {
    @Provides
    @IntoMap
    @LazyClassKey(FeedbackViewModel.class)
    public static boolean provide() {
      // The value is fixed at true, so this entry carries nothing beyond the presence of its key.
      return true;
    }

    private KeyModule() {
    }
  }
}
