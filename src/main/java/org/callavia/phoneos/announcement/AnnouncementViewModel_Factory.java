/*
 * Constructs AnnouncementViewModel from an announcement repository and a read tracker. create()
 * stores the two providers, and get() resolves both and hands them to newInstance(), which calls
 * the constructor. Each call produces a fresh view model.
 */
package org.callavia.phoneos.announcement;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AnnouncementViewModel_Factory implements Factory<AnnouncementViewModel> {
  private final Provider<AnnouncementRepository> repoProvider;

  private final Provider<AnnouncementReadTracker> readTrackerProvider;

  private AnnouncementViewModel_Factory(Provider<AnnouncementRepository> repoProvider,
      Provider<AnnouncementReadTracker> readTrackerProvider) {
    this.repoProvider = repoProvider;
    this.readTrackerProvider = readTrackerProvider;
  }

  @Override
  public AnnouncementViewModel get() {
    // The repository is resolved before the read tracker, matching the constructor's parameter
    // order. If a provider throws, the view model is not built.
    return newInstance(repoProvider.get(), readTrackerProvider.get());
  }

  public static AnnouncementViewModel_Factory create(Provider<AnnouncementRepository> repoProvider,
      Provider<AnnouncementReadTracker> readTrackerProvider) {
    return new AnnouncementViewModel_Factory(repoProvider, readTrackerProvider);
  }

  public static AnnouncementViewModel newInstance(AnnouncementRepository repo,
      AnnouncementReadTracker readTracker) {
    return new AnnouncementViewModel(repo, readTracker);
  }
}
