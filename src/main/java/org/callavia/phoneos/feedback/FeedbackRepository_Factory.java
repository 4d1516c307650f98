/*
 * Supplies FeedbackRepository instances to Dagger from two providers, one for the FeedbackDao and
 * one for the base OkHttpClient. The graph calls create once with both providers, then calls get
 * whenever a repository is needed. get pulls one value from each provider and passes them to
 * newInstance, which runs the constructor.
 */
package org.callavia.phoneos.feedback;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.db.FeedbackDao;

public final class FeedbackRepository_Factory implements Factory<FeedbackRepository> {
  private final Provider<FeedbackDao> feedbackDaoProvider;

  private final Provider<OkHttpClient> baseHttpClientProvider;

  private FeedbackRepository_Factory(Provider<FeedbackDao> feedbackDaoProvider,
      Provider<OkHttpClient> baseHttpClientProvider) {
    this.feedbackDaoProvider = feedbackDaoProvider;
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public FeedbackRepository get() {
    // Each call asks both providers again, so any sharing of the DAO, the client or the repository
    // depends on how those providers are scoped. Arguments go in constructor order: the DAO first,
    // then the client.
    return newInstance(feedbackDaoProvider.get(), baseHttpClientProvider.get());
  }

  public static FeedbackRepository_Factory create(Provider<FeedbackDao> feedbackDaoProvider,
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new FeedbackRepository_Factory(feedbackDaoProvider, baseHttpClientProvider);
  }

  /**
   * This is a plain constructor call with no provider involved, so code that already holds both
   * dependencies can build a repository directly.
   */
  public static FeedbackRepository newInstance(FeedbackDao feedbackDao,
      OkHttpClient baseHttpClient) {
    return new FeedbackRepository(feedbackDao, baseHttpClient);
  }
}
