/*
 * Hands out FeedbackDao objects by passing the provided AppDatabase to
 * AppModule.INSTANCE.provideFeedbackDao. The factory itself holds only the database provider.
 */
package org.callavia.phoneos.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.callavia.phoneos.db.AppDatabase;
import org.callavia.phoneos.db.FeedbackDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ProvideFeedbackDaoFactory implements Factory<FeedbackDao> {
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideFeedbackDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FeedbackDao get() {
    // Each call resolves the provider afresh; any reuse of one DAO across calls must come from
    // outside this class.
    return provideFeedbackDao(databaseProvider.get());
  }

  public static AppModule_ProvideFeedbackDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideFeedbackDaoFactory(databaseProvider);
  }

  public static FeedbackDao provideFeedbackDao(AppDatabase database) {
    // checkNotNullFromProvides throws NullPointerException on a null module result rather than
    // letting the null reach the point of use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFeedbackDao(database));
  }
}
