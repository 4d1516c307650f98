/*
 * Builds ChatViewModel objects from six dependencies: a Context, an AgentOrchestrator, a
 * ScreenAnalyzer, a ScreenCaptureManager, a ModelDownloadManager and an APIKeyManager. create()
 * captures one provider for each, get() resolves all six, and newInstance() passes them to the
 * constructor.
 */
package org.callavia.phoneos.ui.screen;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.agent.local.ModelDownloadManager;
import org.callavia.phoneos.agent.orchestrator.AgentOrchestrator;
import org.callavia.phoneos.agent.provider.APIKeyManager;
import org.callavia.phoneos.openclaw.service.ScreenCaptureManager;
import org.callavia.phoneos.openclaw.vision.ScreenAnalyzer;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Only providers are held, so the factory itself keeps no Context, orchestrator or manager alive
   * between calls.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AgentOrchestrator> orchestratorProvider;

  private final Provider<ScreenAnalyzer> screenAnalyzerProvider;

  private final Provider<ScreenCaptureManager> screenCaptureManagerProvider;

  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<APIKeyManager> apiKeyManagerProvider;

  /**
   * The constructor is private, so factories come only through create(). The parameter order here,
   * in create(), in get() and in newInstance() must match the view-model constructor, so changing
   * that constructor means changing all four together.
   */
  private ChatViewModel_Factory(Provider<Context> contextProvider,
      Provider<AgentOrchestrator> orchestratorProvider,
      Provider<ScreenAnalyzer> screenAnalyzerProvider,
      Provider<ScreenCaptureManager> screenCaptureManagerProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<APIKeyManager> apiKeyManagerProvider) {
    this.contextProvider = contextProvider;
    this.orchestratorProvider = orchestratorProvider;
    this.screenAnalyzerProvider = screenAnalyzerProvider;
    this.screenCaptureManagerProvider = screenCaptureManagerProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.apiKeyManagerProvider = apiKeyManagerProvider;
  }

  @Override
  public ChatViewModel get() {
    // All six providers are read on each call in constructor order, and nothing is cached between
    // calls. If any provider throws, the exception propagates and no view model is built.
    return newInstance(contextProvider.get(), orchestratorProvider.get(), screenAnalyzerProvider.get(), screenCaptureManagerProvider.get(), modelDownloadManagerProvider.get(), apiKeyManagerProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AgentOrchestrator> orchestratorProvider,
      Provider<ScreenAnalyzer> screenAnalyzerProvider,
      Provider<ScreenCaptureManager> screenCaptureManagerProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<APIKeyManager> apiKeyManagerProvider) {
    return new ChatViewModel_Factory(contextProvider, orchestratorProvider, screenAnalyzerProvider, screenCaptureManagerProvider, modelDownloadManagerProvider, apiKeyManagerProvider);
  }

  /**
   * Callers that already hold the six objects can use this directly, without going through the
   * providers.
   */
  public static ChatViewModel newInstance(Context context, AgentOrchestrator orchestrator,
      ScreenAnalyzer screenAnalyzer, ScreenCaptureManager screenCaptureManager,
      ModelDownloadManager modelDownloadManager, APIKeyManager apiKeyManager) {
    return new ChatViewModel(context, orchestrator, screenAnalyzer, screenCaptureManager, modelDownloadManager, apiKeyManager);
  }
}
