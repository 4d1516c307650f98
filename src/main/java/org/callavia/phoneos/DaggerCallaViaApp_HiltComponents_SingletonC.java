/*
 * Builds and wires the application's object graph. A root component holds one lazily built, cached
 * instance of each shared service. Child components for services, retained activity state,
 * activities, fragments, views and view models all reach back into that root. Each component keeps
 * one SwitchingProvider per binding, whose integer id selects, inside a switch, how the object is
 * constructed and which other providers it pulls from. A graph is created only through builder(),
 * which requires an ApplicationContextModule, and the root constructor fills every provider field
 * before any object can be requested. View models are built fresh for each request from 39 keyed
 * providers, while all shared state lives in SingletonCImpl.
 */
package org.callavia.phoneos;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.agent.cloud.CloudInferenceEngine;
import org.callavia.phoneos.agent.dissipative.DissipativeEngine;
import org.callavia.phoneos.agent.dissipative.DissipativeEngine_MembersInjector;
import org.callavia.phoneos.agent.local.LlamaCppBridge;
import org.callavia.phoneos.agent.local.ModelDownloadManager;
import org.callavia.phoneos.agent.orchestrator.AgentOrchestrator;
import org.callavia.phoneos.agent.provider.APIKeyManager;
import org.callavia.phoneos.announcement.AnnouncementReadTracker;
import org.callavia.phoneos.announcement.AnnouncementRepository;
import org.callavia.phoneos.announcement.AnnouncementViewModel;
import org.callavia.phoneos.announcement.AnnouncementViewModel_HiltModules;
import org.callavia.phoneos.announcement.AnnouncementViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.announcement.AnnouncementViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.blockchain.data.Web3Repository;
import org.callavia.phoneos.blockchain.service.NodeForegroundService;
import org.callavia.phoneos.blockchain.service.NodeForegroundService_MembersInjector;
import org.callavia.phoneos.core.security.KeyStoreManager;
import org.callavia.phoneos.dapp.AutoTradeService;
import org.callavia.phoneos.dapp.DAppApi;
import org.callavia.phoneos.dapp.DAppDiscoveryViewModel;
import org.callavia.phoneos.dapp.DAppDiscoveryViewModel_HiltModules;
import org.callavia.phoneos.dapp.DAppDiscoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.dapp.DAppDiscoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.dapp.DAppRepository;
import org.callavia.phoneos.dapp.DAppViewModel;
import org.callavia.phoneos.dapp.DAppViewModel_HiltModules;
import org.callavia.phoneos.dapp.DAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.dapp.DAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.dapp.walletconnect.WalletConnectManager;
import org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel;
import org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel_HiltModules;
import org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.db.AppDatabase;
import org.callavia.phoneos.db.FeedbackDao;
import org.callavia.phoneos.db.TransactionDao;
import org.callavia.phoneos.db.dao.DAppDao;
import org.callavia.phoneos.defi.ProSwapClient;
import org.callavia.phoneos.dex.AchievementsActivity;
import org.callavia.phoneos.dex.AchievementsActivity_MembersInjector;
import org.callavia.phoneos.dex.AssetCheckupActivity;
import org.callavia.phoneos.dex.AssetCheckupActivity_MembersInjector;
import org.callavia.phoneos.dex.DailyBriefActivity;
import org.callavia.phoneos.dex.DailyBriefActivity_MembersInjector;
import org.callavia.phoneos.dex.DailyCheckinActivity;
import org.callavia.phoneos.dex.DailyCheckinActivity_MembersInjector;
import org.callavia.phoneos.dex.DcaButlerActivity;
import org.callavia.phoneos.dex.DcaButlerActivity_MembersInjector;
import org.callavia.phoneos.dex.HumanPlazaActivity;
import org.callavia.phoneos.dex.HumanPlazaActivity_MembersInjector;
import org.callavia.phoneos.dex.InviteCenterActivity;
import org.callavia.phoneos.dex.InviteCenterActivity_MembersInjector;
import org.callavia.phoneos.dex.RewardsCenterActivity;
import org.callavia.phoneos.dex.RewardsCenterActivity_MembersInjector;
import org.callavia.phoneos.dex.WatchAlertActivity;
import org.callavia.phoneos.dex.WatchAlertActivity_MembersInjector;
import org.callavia.phoneos.di.AppModule_ProvideAppDatabaseFactory;
import org.callavia.phoneos.di.AppModule_ProvideDAppDaoFactory;
import org.callavia.phoneos.di.AppModule_ProvideFeedbackDaoFactory;
import org.callavia.phoneos.di.AppModule_ProvideTransactionDaoFactory;
import org.callavia.phoneos.exchange.network.AuthInterceptor;
import org.callavia.phoneos.exchange.network.AuthManager;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideBaseOkHttpClientFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideDAppApiFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideOkHttpClientFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideProAIChatApiFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideProZuulApiFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideQuantStoreApiFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideQuantStoreOkHttpFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideQuantStoreRetrofitFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideQuantTokenApiFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideRetrofitFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideVoiceOkHttpFactory;
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule_ProvideWebSocketClientFactory;
import org.callavia.phoneos.exchange.network.HostSwitchInterceptor;
import org.callavia.phoneos.exchange.network.HostSwitchManager;
import org.callavia.phoneos.exchange.network.ProZuulApi;
import org.callavia.phoneos.exchange.network.WebSocketManager;
import org.callavia.phoneos.exchange.proai.ProAIChatApi;
import org.callavia.phoneos.exchange.proai.ProAIChatRepository;
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel;
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel_HiltModules;
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.proai.ProAIChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.proai.SttRecorder;
import org.callavia.phoneos.exchange.proai.TtsPlayer;
import org.callavia.phoneos.exchange.quant.QuantStoreRepository;
import org.callavia.phoneos.exchange.quant.network.QuantStoreApi;
import org.callavia.phoneos.exchange.quant.network.QuantStoreTokenInterceptor;
import org.callavia.phoneos.exchange.quant.network.QuantTokenApi;
import org.callavia.phoneos.exchange.quant.network.QuantTokenStore;
import org.callavia.phoneos.exchange.repository.ExchangeRepository;
import org.callavia.phoneos.exchange.security.FundPasswordVault;
import org.callavia.phoneos.exchange.ui.ShkdImportConfirmActivity;
import org.callavia.phoneos.exchange.ui.ShkdImportConfirmActivity_MembersInjector;
import org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel;
import org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.C2CTransferViewModel;
import org.callavia.phoneos.exchange.ui.account.C2CTransferViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.C2CTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.C2CTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.DepositViewModel;
import org.callavia.phoneos.exchange.ui.account.DepositViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.DepositViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.DepositViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.ExchangeAccountViewModel;
import org.callavia.phoneos.exchange.ui.account.ExchangeAccountViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.ExchangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.ExchangeAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.FiatTransferViewModel;
import org.callavia.phoneos.exchange.ui.account.FiatTransferViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.FiatTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.FiatTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.InternalTransferViewModel;
import org.callavia.phoneos.exchange.ui.account.InternalTransferViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.InternalTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.InternalTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.TransactionHistoryViewModel;
import org.callavia.phoneos.exchange.ui.account.TransactionHistoryViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.TransactionHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.TransactionHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.WalletBackupViewModel;
import org.callavia.phoneos.exchange.ui.account.WalletBackupViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.WalletBackupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.WalletBackupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.WithdrawViewModel;
import org.callavia.phoneos.exchange.ui.account.WithdrawViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.account.WithdrawViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.account.WithdrawViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.binding.AddressBindingViewModel;
import org.callavia.phoneos.exchange.ui.binding.AddressBindingViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.binding.AddressBindingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.binding.AddressBindingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.binding.BindPromptViewModel;
import org.callavia.phoneos.exchange.ui.binding.BindPromptViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.binding.BindPromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.binding.BindPromptViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.binding.UnbindWalletViewModel;
import org.callavia.phoneos.exchange.ui.binding.UnbindWalletViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.binding.UnbindWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.binding.UnbindWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.earn.EarnViewModel;
import org.callavia.phoneos.exchange.ui.earn.EarnViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.earn.EarnViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.earn.EarnViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel;
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.grid.GridViewModel;
import org.callavia.phoneos.exchange.ui.grid.GridViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.grid.GridViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.grid.GridViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.kyc.KycViewModel;
import org.callavia.phoneos.exchange.ui.kyc.KycViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.kyc.KycViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.kyc.KycViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.p2p.P2PViewModel;
import org.callavia.phoneos.exchange.ui.p2p.P2PViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.p2p.P2PViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.p2p.P2PViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel;
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel;
import org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel;
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.quant.QuantViewModel;
import org.callavia.phoneos.exchange.ui.quant.QuantViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.quant.QuantViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.quant.QuantViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel;
import org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel;
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.exchange.ui.wind.WindViewModel;
import org.callavia.phoneos.exchange.ui.wind.WindViewModel_HiltModules;
import org.callavia.phoneos.exchange.ui.wind.WindViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.exchange.ui.wind.WindViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.explorer.BlockExplorerClient;
import org.callavia.phoneos.explorer.ExplorerViewModel;
import org.callavia.phoneos.explorer.ExplorerViewModel_HiltModules;
import org.callavia.phoneos.explorer.ExplorerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.explorer.ExplorerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.feedback.FeedbackRepository;
import org.callavia.phoneos.feedback.FeedbackViewModel;
import org.callavia.phoneos.feedback.FeedbackViewModel_HiltModules;
import org.callavia.phoneos.feedback.FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.feedback.FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.openclaw.service.ScreenCaptureManager;
import org.callavia.phoneos.openclaw.service.ScreenCaptureService;
import org.callavia.phoneos.openclaw.service.ScreenCaptureService_MembersInjector;
import org.callavia.phoneos.openclaw.vision.ScreenAnalyzer;
import org.callavia.phoneos.proai.cards.AiCardStore;
import org.callavia.phoneos.protocol.erc8004.AgentDiscoveryProtocol;
import org.callavia.phoneos.protocol.x402.PaymentChannel;
import org.callavia.phoneos.protocol.x402.X402PaymentService;
import org.callavia.phoneos.social.OpenIMManager;
import org.callavia.phoneos.social.SocialViewModel;
import org.callavia.phoneos.social.SocialViewModel_HiltModules;
import org.callavia.phoneos.social.SocialViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.social.SocialViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.social.meeting.VoiceMeetingActivity;
import org.callavia.phoneos.social.meeting.VoiceMeetingActivity_MembersInjector;
import org.callavia.phoneos.ui.screen.AgentViewModel;
import org.callavia.phoneos.ui.screen.AgentViewModel_HiltModules;
import org.callavia.phoneos.ui.screen.AgentViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.ui.screen.AgentViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.ui.screen.BridgeViewModel;
import org.callavia.phoneos.ui.screen.BridgeViewModel_HiltModules;
import org.callavia.phoneos.ui.screen.BridgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.ui.screen.BridgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.ui.screen.ChatViewModel;
import org.callavia.phoneos.ui.screen.ChatViewModel_HiltModules;
import org.callavia.phoneos.ui.screen.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.ui.screen.ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.ui.screen.MultiChainWalletViewModel;
import org.callavia.phoneos.ui.screen.MultiChainWalletViewModel_HiltModules;
import org.callavia.phoneos.ui.screen.MultiChainWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.ui.screen.MultiChainWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.ui.screen.SwapViewModel;
import org.callavia.phoneos.ui.screen.SwapViewModel_HiltModules;
import org.callavia.phoneos.ui.screen.SwapViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.ui.screen.SwapViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.ui.screen.WalletViewModel;
import org.callavia.phoneos.ui.screen.WalletViewModel_HiltModules;
import org.callavia.phoneos.ui.screen.WalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.ui.screen.WalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.wallet.AddressBookManager;
import org.callavia.phoneos.wallet.AssetDetailViewModel;
import org.callavia.phoneos.wallet.AssetDetailViewModel_HiltModules;
import org.callavia.phoneos.wallet.AssetDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.callavia.phoneos.wallet.AssetDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.callavia.phoneos.wallet.BitcoinTransactionSigner;
import org.callavia.phoneos.wallet.BridgeService;
import org.callavia.phoneos.wallet.DexSwapService;
import org.callavia.phoneos.wallet.FeeService;
import org.callavia.phoneos.wallet.MultichainQueryService;
import org.callavia.phoneos.wallet.PriceApiService;
import org.callavia.phoneos.wallet.SecureKeyStore;
import org.callavia.phoneos.wallet.SolanaTransactionSigner;
import org.callavia.phoneos.wallet.SwapAggregatorService;
import org.callavia.phoneos.wallet.TransactionSigner;
import org.callavia.phoneos.wallet.TronTransactionSigner;
import org.callavia.phoneos.wallet.WalletBackupManager;
import org.callavia.phoneos.wallet.WalletManager;
import org.callavia.phoneos.wallet.WalletPortfolioCache;
import org.callavia.phoneos.wallet.WalletStandardizationManager;
import org.callavia.phoneos.wallet.WalletSweepService;
import org.callavia.phoneos.wallet.WalletViewContext;
import org.callavia.phoneos.wallet.Web3jRegistry;
import org.callavia.phoneos.wallet.data.WalletRepository;
import org.callavia.phoneos.wallet.lock.WalletLockState;
import org.callavia.phoneos.wallet.nft.NftRepository;
import org.callavia.phoneos.wallet.tokenregistry.TokenRegistry;
import org.callavia.phoneos.wallet.vault.VaultAuthInterceptor;
import org.callavia.phoneos.wallet.vault.VaultClient;
import org.callavia.phoneos.wallet.vault.VaultModule_ProvideVaultClientFactory;
import org.callavia.phoneos.wallet.vault.VaultModule_ProvideVaultOkHttpFactory;
import org.callavia.phoneos.wallet.vault.VaultModule_ProvideVaultRetrofitFactory;
import org.callavia.phoneos.wallet.vault.VaultPublicKeyCache;
import org.callavia.phoneos.wallet.vault.VaultRepository;
import org.callavia.phoneos.wallet.vault.VaultTokenStore;

import retrofit2.Retrofit;

/**
 * Holds no state of its own and only acts as a namespace. The one way in is builder(). Everything
 * that creates or holds objects is in the nested component and builder classes below.
 */
public final class DaggerCallaViaApp_HiltComponents_SingletonC {
  /**
   * The private constructor keeps anyone from creating this outer class. Callers must go through
   * builder().
   */
  private DaggerCallaViaApp_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new Builder on every call. Two builders that each call build() produce two
   * independent graphs, each with its own copy of every singleton. An application should therefore
   * build the root only once.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the single required input, the ApplicationContextModule, which supplies the
   * application Context to every binding that asks for one.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws a NullPointerException at once for a null module, so the
     * mistake shows up here rather than later inside a provider. A second call replaces the first
     * value. The builder is returned so calls can be chained.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * If applicationContextModule was never set, checkBuilderRequirement throws an
     * IllegalStateException naming the missing class and no component is created. The call order
     * is therefore applicationContextModule(...) and then build(). Each successful build makes a
     * new SingletonCImpl with its own providers.
     */
    public CallaViaApp_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * The root component. Each Provider field below is one application-wide binding, and every child
   * component keeps a reference to this object to reach those bindings. Objects are built only on
   * first request, not when the component is constructed.
   */
  private static final class SingletonCImpl extends CallaViaApp_HiltComponents.SingletonC {
    /**
     * Kept so that every switch case needing a Context can call
     * ApplicationContextModule_ProvideContextFactory.provideContext on it when the object is
     * built.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * A self-reference handed to each SwitchingProvider. This lets a switch case read sibling
     * provider fields, such as authManagerProvider, at the moment it builds an object.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Holds the base HTTP client, built with no dependencies (case 4). Most network classes
     * receive this same instance directly, and the vault, exchange, web-socket, voice and quant
     * clients are all derived from it.
     */
    private Provider<OkHttpClient> provideBaseOkHttpClientProvider;

    private Provider<KeyStoreManager> keyStoreManagerProvider;

    private Provider<SecureKeyStore> secureKeyStoreProvider;

    private Provider<VaultTokenStore> vaultTokenStoreProvider;

    private Provider<VaultAuthInterceptor> vaultAuthInterceptorProvider;

    /**
     * The vault's own HTTP client (case 13), built from the base client plus VaultAuthInterceptor.
     * It is kept apart from the exchange client so that vault calls carry the vault token and not
     * the exchange auth header.
     */
    private Provider<OkHttpClient> provideVaultOkHttpProvider;

    /**
     * The vault Retrofit instance (case 12). It shares the Retrofit type with two other fields, so
     * the field, not the type, decides which instance a case receives.
     */
    private Provider<Retrofit> provideVaultRetrofitProvider;

    private Provider<VaultClient> provideVaultClientProvider;

    private Provider<VaultPublicKeyCache> vaultPublicKeyCacheProvider;

    private Provider<VaultRepository> vaultRepositoryProvider;

    private Provider<WalletManager> walletManagerProvider;

    private Provider<AuthManager> authManagerProvider;

    private Provider<AuthInterceptor> authInterceptorProvider;

    private Provider<HostSwitchManager> hostSwitchManagerProvider;

    private Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider;

    /**
     * The exchange HTTP client (case 3): the base client combined with AuthInterceptor and
     * HostSwitchInterceptor. Everything built on provideRetrofitProvider sends its requests
     * through these two interceptors.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;

    /**
     * The main Retrofit instance (case 2). ProZuulApi, ProAIChatApi, DAppApi and QuantTokenApi are
     * all created from it, so they share the exchange client and its interceptors.
     */
    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<ProZuulApi> provideProZuulApiProvider;

    /**
     * A separate client for web-socket traffic (case 20), derived from the base client only. It
     * does not pass through the auth or host-switch interceptors.
     */
    private Provider<OkHttpClient> provideWebSocketClientProvider;

    private Provider<WebSocketManager> webSocketManagerProvider;

    private Provider<ExchangeRepository> exchangeRepositoryProvider;

    private Provider<WalletRepository> walletRepositoryProvider;

    private Provider<WalletConnectManager> walletConnectManagerProvider;

    private Provider<WalletLockState> walletLockStateProvider;

    private Provider<TokenRegistry> tokenRegistryProvider;

    private Provider<FundPasswordVault> fundPasswordVaultProvider;

    private Provider<OpenIMManager> openIMManagerProvider;

    private Provider<AddressBookManager> addressBookManagerProvider;

    private Provider<FeeService> feeServiceProvider;

    private Provider<ProAIChatApi> provideProAIChatApiProvider;

    private Provider<AiCardStore> aiCardStoreProvider;

    private Provider<ProAIChatRepository> proAIChatRepositoryProvider;

    private Provider<Web3jRegistry> web3jRegistryProvider;

    private Provider<Web3Repository> web3RepositoryProvider;

    private Provider<AnnouncementRepository> announcementRepositoryProvider;

    private Provider<AnnouncementReadTracker> announcementReadTrackerProvider;

    private Provider<DAppApi> provideDAppApiProvider;

    private Provider<WalletStandardizationManager> walletStandardizationManagerProvider;

    private Provider<TronTransactionSigner> tronTransactionSignerProvider;

    private Provider<BitcoinTransactionSigner> bitcoinTransactionSignerProvider;

    private Provider<MultichainQueryService> multichainQueryServiceProvider;

    private Provider<WalletViewContext> walletViewContextProvider;

    private Provider<WalletPortfolioCache> walletPortfolioCacheProvider;

    private Provider<BridgeService> bridgeServiceProvider;

    private Provider<CloudInferenceEngine> cloudInferenceEngineProvider;

    private Provider<LlamaCppBridge> llamaCppBridgeProvider;

    private Provider<APIKeyManager> aPIKeyManagerProvider;

    private Provider<AgentOrchestrator> agentOrchestratorProvider;

    private Provider<ScreenAnalyzer> screenAnalyzerProvider;

    private Provider<ScreenCaptureManager> screenCaptureManagerProvider;

    private Provider<ModelDownloadManager> modelDownloadManagerProvider;

    private Provider<DAppRepository> dAppRepositoryProvider;

    private Provider<AppDatabase> provideAppDatabaseProvider;

    private Provider<PriceApiService> priceApiServiceProvider;

    /**
     * The explorer package's MultichainQueryService (case 55). It is a different class from the
     * wallet package's one held in multichainQueryServiceProvider (case 37). The two must not be
     * swapped, because their constructors and consumers differ.
     */
    private Provider<org.callavia.phoneos.explorer.MultichainQueryService> multichainQueryServiceProvider2;

    private Provider<BlockExplorerClient> blockExplorerClientProvider;

    private Provider<FeedbackRepository> feedbackRepositoryProvider;

    private Provider<WalletSweepService> walletSweepServiceProvider;

    private Provider<SolanaTransactionSigner> solanaTransactionSignerProvider;

    private Provider<NftRepository> nftRepositoryProvider;

    private Provider<SttRecorder> sttRecorderProvider;

    /**
     * The voice HTTP client (case 61), built from the base client and AuthManager. SttRecorder and
     * TtsPlayer share this one instance.
     */
    private Provider<OkHttpClient> provideVoiceOkHttpProvider;

    private Provider<TtsPlayer> ttsPlayerProvider;

    private Provider<QuantTokenStore> quantTokenStoreProvider;

    /**
     * The quant-store HTTP client (case 66). It adds QuantStoreTokenInterceptor and
     * HostSwitchInterceptor to the base client, but not the exchange AuthInterceptor.
     */
    private Provider<OkHttpClient> provideQuantStoreOkHttpProvider;

    private Provider<Retrofit> provideQuantStoreRetrofitProvider;

    private Provider<QuantStoreApi> provideQuantStoreApiProvider;

    private Provider<QuantTokenApi> provideQuantTokenApiProvider;

    private Provider<QuantStoreRepository> quantStoreRepositoryProvider;

    private Provider<TransactionSigner> transactionSignerProvider;

    private Provider<ProSwapClient> proSwapClientProvider;

    private Provider<DexSwapService> dexSwapServiceProvider;

    private Provider<SwapAggregatorService> swapAggregatorServiceProvider;

    private Provider<WalletBackupManager> walletBackupManagerProvider;

    private Provider<AutoTradeService> autoTradeServiceProvider;

    private Provider<AgentDiscoveryProtocol> agentDiscoveryProtocolProvider;

    private Provider<X402PaymentService> x402PaymentServiceProvider;

    private Provider<PaymentChannel> paymentChannelProvider;

    /**
     * The module is stored before any initialize call because switch cases read
     * applicationContextModule when they build an object. The four initialize methods only create
     * provider objects and never call get(). Their order therefore does not change the wiring, but
     * all four must finish before the first get(), or a case would dereference a still-null field.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);
      initialize4(applicationContextModuleParam);

    }

    /**
     * Creates the first batch of scoped providers. Each one is a SwitchingProvider wrapped by
     * DoubleCheck.provider, which builds the object on the first get(), caches it under a lock,
     * and returns that same instance from then on.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // The id passed here must equal the case label that constructs this type. Ids are not in
      // field order: this first field uses 4, the exchange repository uses 0. An id pointing at
      // another type would hand the caller a wrongly typed object and fail with a
      // ClassCastException where it is used.
      this.provideBaseOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 4));
      this.keyStoreManagerProvider = DoubleCheck.provider(new SwitchingProvider<KeyStoreManager>(singletonCImpl, 9));
      this.secureKeyStoreProvider = DoubleCheck.provider(new SwitchingProvider<SecureKeyStore>(singletonCImpl, 8));
      this.vaultTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<VaultTokenStore>(singletonCImpl, 15));
      this.vaultAuthInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<VaultAuthInterceptor>(singletonCImpl, 14));
      this.provideVaultOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 13));
      this.provideVaultRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 12));
      this.provideVaultClientProvider = DoubleCheck.provider(new SwitchingProvider<VaultClient>(singletonCImpl, 11));
      this.vaultPublicKeyCacheProvider = DoubleCheck.provider(new SwitchingProvider<VaultPublicKeyCache>(singletonCImpl, 16));
      this.vaultRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<VaultRepository>(singletonCImpl, 10));
      // Scoped like the others, so the WalletManager built while AuthManager is created (case 6)
      // is the same one later given to WalletRepository, signers and view models. Wallet state
      // held in it is shared across the whole application.
      this.walletManagerProvider = DoubleCheck.provider(new SwitchingProvider<WalletManager>(singletonCImpl, 7));
      this.authManagerProvider = DoubleCheck.provider(new SwitchingProvider<AuthManager>(singletonCImpl, 6));
      this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonCImpl, 5));
      this.hostSwitchManagerProvider = DoubleCheck.provider(new SwitchingProvider<HostSwitchManager>(singletonCImpl, 18));
      this.hostSwitchInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<HostSwitchInterceptor>(singletonCImpl, 17));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 3));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 2));
      this.provideProZuulApiProvider = DoubleCheck.provider(new SwitchingProvider<ProZuulApi>(singletonCImpl, 1));
      this.provideWebSocketClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 20));
      this.webSocketManagerProvider = DoubleCheck.provider(new SwitchingProvider<WebSocketManager>(singletonCImpl, 19));
      // Case 0 is the deepest chain in the graph. ExchangeRepository needs ProZuulApi (1), which
      // needs Retrofit (2), then the exchange client (3), which needs the base client (4) and
      // AuthInterceptor (5). That leads to AuthManager (6), WalletManager (7), SecureKeyStore (8),
      // KeyStoreManager (9) and VaultRepository (10), which in turn reaches the vault client chain
      // (11–16). A single get() here can therefore build around twenty objects.
      this.exchangeRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ExchangeRepository>(singletonCImpl, 0));
      this.walletRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<WalletRepository>(singletonCImpl, 22));
      this.walletConnectManagerProvider = DoubleCheck.provider(new SwitchingProvider<WalletConnectManager>(singletonCImpl, 21));
      this.walletLockStateProvider = DoubleCheck.provider(new SwitchingProvider<WalletLockState>(singletonCImpl, 23));
      this.tokenRegistryProvider = DoubleCheck.provider(new SwitchingProvider<TokenRegistry>(singletonCImpl, 24));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // Second batch of scoped providers. Providers are split across methods only to keep each
      // method short. Fields assigned here may be used by cases whose providers were assigned in
      // initialize, because the lookups happen at get() time.
      this.fundPasswordVaultProvider = DoubleCheck.provider(new SwitchingProvider<FundPasswordVault>(singletonCImpl, 25));
      this.openIMManagerProvider = DoubleCheck.provider(new SwitchingProvider<OpenIMManager>(singletonCImpl, 26));
      this.addressBookManagerProvider = DoubleCheck.provider(new SwitchingProvider<AddressBookManager>(singletonCImpl, 27));
      this.feeServiceProvider = DoubleCheck.provider(new SwitchingProvider<FeeService>(singletonCImpl, 28));
      this.provideProAIChatApiProvider = DoubleCheck.provider(new SwitchingProvider<ProAIChatApi>(singletonCImpl, 30));
      this.aiCardStoreProvider = DoubleCheck.provider(new SwitchingProvider<AiCardStore>(singletonCImpl, 29));
      this.proAIChatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProAIChatRepository>(singletonCImpl, 31));
      // The Web3jRegistry (case 33) is shared by Web3Repository, MultichainQueryService and
      // through them the agent and wallet screens, so all of them reuse the same registry
      // instance.
      this.web3jRegistryProvider = DoubleCheck.provider(new SwitchingProvider<Web3jRegistry>(singletonCImpl, 33));
      this.web3RepositoryProvider = DoubleCheck.provider(new SwitchingProvider<Web3Repository>(singletonCImpl, 32));
      this.announcementRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AnnouncementRepository>(singletonCImpl, 34));
      this.announcementReadTrackerProvider = DoubleCheck.provider(new SwitchingProvider<AnnouncementReadTracker>(singletonCImpl, 35));
      this.provideDAppApiProvider = DoubleCheck.provider(new SwitchingProvider<DAppApi>(singletonCImpl, 36));
      this.walletStandardizationManagerProvider = DoubleCheck.provider(new SwitchingProvider<WalletStandardizationManager>(singletonCImpl, 39));
      this.tronTransactionSignerProvider = DoubleCheck.provider(new SwitchingProvider<TronTransactionSigner>(singletonCImpl, 38));
      this.bitcoinTransactionSignerProvider = DoubleCheck.provider(new SwitchingProvider<BitcoinTransactionSigner>(singletonCImpl, 40));
      // The wallet package's MultichainQueryService (case 37). Building it first builds
      // WalletStandardizationManager (39) and both the Tron (38) and Bitcoin (40) signers, which
      // it receives together with WalletManager and Web3jRegistry.
      this.multichainQueryServiceProvider = DoubleCheck.provider(new SwitchingProvider<MultichainQueryService>(singletonCImpl, 37));
      this.walletViewContextProvider = DoubleCheck.provider(new SwitchingProvider<WalletViewContext>(singletonCImpl, 41));
      this.walletPortfolioCacheProvider = DoubleCheck.provider(new SwitchingProvider<WalletPortfolioCache>(singletonCImpl, 42));
      this.bridgeServiceProvider = DoubleCheck.provider(new SwitchingProvider<BridgeService>(singletonCImpl, 43));
      this.cloudInferenceEngineProvider = DoubleCheck.provider(new SwitchingProvider<CloudInferenceEngine>(singletonCImpl, 45));
      this.llamaCppBridgeProvider = DoubleCheck.provider(new SwitchingProvider<LlamaCppBridge>(singletonCImpl, 46));
      this.aPIKeyManagerProvider = DoubleCheck.provider(new SwitchingProvider<APIKeyManager>(singletonCImpl, 47));
      // AgentOrchestrator (case 44) pulls in the cloud engine, the local llama bridge, the API key
      // manager, Web3Repository and WalletRepository. Asking for it, as ChatViewModel does,
      // constructs all five if they do not exist yet.
      this.agentOrchestratorProvider = DoubleCheck.provider(new SwitchingProvider<AgentOrchestrator>(singletonCImpl, 44));
      this.screenAnalyzerProvider = DoubleCheck.provider(new SwitchingProvider<ScreenAnalyzer>(singletonCImpl, 48));
      this.screenCaptureManagerProvider = DoubleCheck.provider(new SwitchingProvider<ScreenCaptureManager>(singletonCImpl, 49));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      // Third batch of scoped providers, covering storage, explorer, voice, quant-store and swap
      // services.
      this.modelDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<ModelDownloadManager>(singletonCImpl, 50));
      // The single AppDatabase (case 52). Every DAO method below calls this provider, so all DAOs
      // come from one database instance.
      this.provideAppDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 52));
      this.dAppRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DAppRepository>(singletonCImpl, 51));
      this.priceApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<PriceApiService>(singletonCImpl, 53));
      this.multichainQueryServiceProvider2 = DoubleCheck.provider(new SwitchingProvider<org.callavia.phoneos.explorer.MultichainQueryService>(singletonCImpl, 55));
      this.blockExplorerClientProvider = DoubleCheck.provider(new SwitchingProvider<BlockExplorerClient>(singletonCImpl, 54));
      this.feedbackRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FeedbackRepository>(singletonCImpl, 56));
      this.walletSweepServiceProvider = DoubleCheck.provider(new SwitchingProvider<WalletSweepService>(singletonCImpl, 57));
      this.solanaTransactionSignerProvider = DoubleCheck.provider(new SwitchingProvider<SolanaTransactionSigner>(singletonCImpl, 58));
      this.nftRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<NftRepository>(singletonCImpl, 59));
      this.provideVoiceOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 61));
      this.sttRecorderProvider = DoubleCheck.provider(new SwitchingProvider<SttRecorder>(singletonCImpl, 60));
      this.ttsPlayerProvider = DoubleCheck.provider(new SwitchingProvider<TtsPlayer>(singletonCImpl, 62));
      // The quant token store (case 67) is read both by QuantStoreRepository and, through
      // quantStoreTokenInterceptor(), by the quant-store HTTP client. A token saved by one is seen
      // by the other.
      this.quantTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<QuantTokenStore>(singletonCImpl, 67));
      this.provideQuantStoreOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 66));
      this.provideQuantStoreRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 65));
      this.provideQuantStoreApiProvider = DoubleCheck.provider(new SwitchingProvider<QuantStoreApi>(singletonCImpl, 64));
      this.provideQuantTokenApiProvider = DoubleCheck.provider(new SwitchingProvider<QuantTokenApi>(singletonCImpl, 68));
      this.quantStoreRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<QuantStoreRepository>(singletonCImpl, 63));
      this.transactionSignerProvider = DoubleCheck.provider(new SwitchingProvider<TransactionSigner>(singletonCImpl, 69));
      this.proSwapClientProvider = DoubleCheck.provider(new SwitchingProvider<ProSwapClient>(singletonCImpl, 71));
      this.dexSwapServiceProvider = DoubleCheck.provider(new SwitchingProvider<DexSwapService>(singletonCImpl, 72));
      // SwapAggregatorService (case 70) combines ProSwapClient (71), which itself needs
      // TransactionSigner (69), with DexSwapService (72).
      this.swapAggregatorServiceProvider = DoubleCheck.provider(new SwitchingProvider<SwapAggregatorService>(singletonCImpl, 70));
      this.walletBackupManagerProvider = DoubleCheck.provider(new SwitchingProvider<WalletBackupManager>(singletonCImpl, 73));
      this.autoTradeServiceProvider = DoubleCheck.provider(new SwitchingProvider<AutoTradeService>(singletonCImpl, 74));
    }

    @SuppressWarnings("unchecked")
    private void initialize4(final ApplicationContextModule applicationContextModuleParam) {
      // Last batch: the agent discovery protocol, the x402 payment service and the payment
      // channel, which are consumed only by DissipativeEngine injection in ServiceCImpl.
      this.agentDiscoveryProtocolProvider = DoubleCheck.provider(new SwitchingProvider<AgentDiscoveryProtocol>(singletonCImpl, 75));
      this.x402PaymentServiceProvider = DoubleCheck.provider(new SwitchingProvider<X402PaymentService>(singletonCImpl, 77));
      // PaymentChannel (case 76) wraps the X402PaymentService built by case 77. Both are scoped,
      // so the service inside the channel is the one the x402 provider returns.
      this.paymentChannelProvider = DoubleCheck.provider(new SwitchingProvider<PaymentChannel>(singletonCImpl, 76));
    }

    /**
     * Returns an empty set, so this component contributes no value for the fragment getContext
     * setting and the library's default handling applies.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Each call creates a new ActivityRetainedCBuilder tied to this root. Every retained component
     * made from it reads singletons from this same SingletonCImpl.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Each call returns a new builder. The ServiceCImpl it builds injects services with this
     * root's singletons.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Member injection for the application object. It forwards to injectCallaViaApp2, which sets
     * every injected field.
     */
    @Override
    public void injectCallaViaApp(CallaViaApp callaViaApp) {
      injectCallaViaApp2(callaViaApp);
    }

    /**
     * Entry-point accessor. The first call anywhere triggers the full case 0 chain; later calls,
     * including those from activities, return the cached repository.
     */
    @Override
    public ExchangeRepository exchangeRepository() {
      return exchangeRepositoryProvider.get();
    }

    /**
     * Returns the shared FundPasswordVault (case 25), built with the same KeyStoreManager that
     * backs SecureKeyStore and WalletRepository.
     */
    @Override
    public FundPasswordVault fundPasswordVault() {
      return fundPasswordVaultProvider.get();
    }

    /**
     * Returns the shared OpenIMManager (case 26), which is built on the base HTTP client.
     */
    @Override
    public OpenIMManager openIMManager() {
      return openIMManagerProvider.get();
    }

    /**
     * Exposes the same base client instance that network classes receive. Configuration changed on
     * an instance derived from it does not change what this accessor returns.
     */
    @Override
    public OkHttpClient baseHttpClient() {
      return provideBaseOkHttpClientProvider.get();
    }

    /**
     * Returns the single AddressBookManager (case 27), the same one WalletViewModel receives.
     */
    @Override
    public AddressBookManager addressBook() {
      return addressBookManagerProvider.get();
    }

    /**
     * Returns the single FeeService (case 28), also passed to every WalletViewModel.
     */
    @Override
    public FeeService feeService() {
      return feeServiceProvider.get();
    }

    /**
     * Returns the single AiCardStore (case 29). Creating it first creates ProAIChatApi (case 30)
     * and therefore the main Retrofit and exchange client chain.
     */
    @Override
    public AiCardStore aiCardStore() {
      return aiCardStoreProvider.get();
    }

    /**
     * Not cached: every call asks AppModule's factory for a DAO from the single database.
     * DAppRepository (case 51) is scoped, so in practice it asks once. The first call also opens
     * the database through case 52.
     */
    private DAppDao dAppDao() {
      return AppModule_ProvideDAppDaoFactory.provideDAppDao(provideAppDatabaseProvider.get());
    }

    /**
     * Same pattern as dAppDao. The DAO is requested from the shared AppDatabase on each call, and
     * its only caller is the scoped FeedbackRepository (case 56).
     */
    private FeedbackDao feedbackDao() {
      return AppModule_ProvideFeedbackDaoFactory.provideFeedbackDao(provideAppDatabaseProvider.get());
    }

    /**
     * Builds a new QuantStoreTokenInterceptor on each call around the shared QuantTokenStore. Its
     * only caller is case 66, which is scoped, so one interceptor ends up inside the quant-store
     * client.
     */
    private QuantStoreTokenInterceptor quantStoreTokenInterceptor() {
      return new QuantStoreTokenInterceptor(quantTokenStoreProvider.get());
    }

    /**
     * Called each time a WalletViewModel is created (case 35). The DAO is therefore requested from
     * the factory per view model, while the database behind it stays the single instance from case
     * 52.
     */
    private TransactionDao transactionDao() {
      return AppModule_ProvideTransactionDaoFactory.provideTransactionDao(provideAppDatabaseProvider.get());
    }

    /**
     * Injects the application object in a fixed order. The ExchangeRepository get() comes first
     * and already builds WalletManager through AuthManager, so the later injectWalletManager call
     * receives that cached instance rather than a new one. WalletConnectManager is built before
     * the WalletRepository injection, yet both fields end up holding the same repository, since
     * case 21 pulls it from the scoped provider.
     */
    private CallaViaApp injectCallaViaApp2(CallaViaApp instance) {
      // hiltWorkerFactory() creates a new factory here. The application holds its own reference,
      // and no provider field caches it.
      CallaViaApp_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      CallaViaApp_MembersInjector.injectExchangeRepository(instance, exchangeRepositoryProvider.get());
      CallaViaApp_MembersInjector.injectWalletConnectManager(instance, walletConnectManagerProvider.get());
      CallaViaApp_MembersInjector.injectWalletRepository(instance, walletRepositoryProvider.get());
      CallaViaApp_MembersInjector.injectWalletLockState(instance, walletLockStateProvider.get());
      CallaViaApp_MembersInjector.injectWalletManager(instance, walletManagerProvider.get());
      CallaViaApp_MembersInjector.injectTokenRegistry(instance, tokenRegistryProvider.get());
      return instance;
    }

    // No assisted worker factories are bound, so the factory gets an empty map.
    private HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(ImmutableMap.of());
    }

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      /**
       * Read only inside get(), so dependencies are looked up when an object is built, not when
       * the provider is created.
       */
      private final SingletonCImpl singletonCImpl;

      /**
       * Selects the case in get(). It must match the case that builds the type T chosen when the
       * provider was created.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        // Every case reads its dependencies through the root's provider fields. It never calls
        // another case directly, so scoping and caching apply to each dependency as well.
        switch (id) {
          case 0: // org.callavia.phoneos.exchange.repository.ExchangeRepository 
          // The result depends on four scoped objects. Of these, the base HTTP client reaches
          // ExchangeRepository twice: once directly, and once as the base of the exchange client
          // inside ProZuulApi.
          return (T) new ExchangeRepository(singletonCImpl.provideProZuulApiProvider.get(), singletonCImpl.authManagerProvider.get(), singletonCImpl.webSocketManagerProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 1: // org.callavia.phoneos.exchange.network.ProZuulApi 
          return (T) ExchangeNetworkModule_ProvideProZuulApiFactory.provideProZuulApi(singletonCImpl.provideRetrofitProvider.get());

          case 2: // retrofit2.Retrofit 
          return (T) ExchangeNetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpClientProvider.get());

          case 3: // okhttp3.OkHttpClient 
          // Order of arguments to the module method: base client, then AuthInterceptor, then
          // HostSwitchInterceptor. What order the interceptors are added in is decided inside the
          // module method.
          return (T) ExchangeNetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.authInterceptorProvider.get(), singletonCImpl.hostSwitchInterceptorProvider.get());

          case 4: // okhttp3.OkHttpClient 
          // A leaf with no dependencies. Every other HTTP client in the graph is derived from this
          // one instance.
          return (T) ExchangeNetworkModule_ProvideBaseOkHttpClientFactory.provideBaseOkHttpClient();

          case 5: // org.callavia.phoneos.exchange.network.AuthInterceptor 
          // AuthInterceptor and other consumers hold the same AuthManager. Building the
          // interceptor is what first creates AuthManager, and with it the wallet and vault stack.
          return (T) new AuthInterceptor(singletonCImpl.authManagerProvider.get());

          case 6: // org.callavia.phoneos.exchange.network.AuthManager 
          // AuthManager depends on WalletManager and the base client. Any exchange call, through
          // the interceptor, therefore requires the wallet manager to exist first.
          return (T) new AuthManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletManagerProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 7: // org.callavia.phoneos.wallet.WalletManager 
          // WalletManager needs SecureKeyStore (8) and VaultRepository (10). Through them it
          // reaches KeyStoreManager and the full vault network chain.
          return (T) new WalletManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.secureKeyStoreProvider.get(), singletonCImpl.vaultRepositoryProvider.get());

          case 8: // org.callavia.phoneos.wallet.SecureKeyStore 
          return (T) new SecureKeyStore(singletonCImpl.keyStoreManagerProvider.get());

          case 9: // org.callavia.phoneos.core.security.KeyStoreManager 
          // KeyStoreManager has no dependencies. Being scoped, the one instance is shared by
          // SecureKeyStore, WalletRepository and FundPasswordVault.
          return (T) new KeyStoreManager();

          case 10: // org.callavia.phoneos.wallet.vault.VaultRepository 
          // VaultRepository, VaultPublicKeyCache and VaultAuthInterceptor all use the same
          // VaultTokenStore and VaultClient. A token or key cached by one is visible to the
          // others.
          return (T) new VaultRepository(singletonCImpl.provideVaultClientProvider.get(), singletonCImpl.vaultPublicKeyCacheProvider.get(), singletonCImpl.vaultTokenStoreProvider.get());

          case 11: // org.callavia.phoneos.wallet.vault.VaultClient 
          // VaultClient is created from the vault Retrofit (12), not the main one (2). Its
          // requests therefore skip the exchange auth and host-switch interceptors.
          return (T) VaultModule_ProvideVaultClientFactory.provideVaultClient(singletonCImpl.provideVaultRetrofitProvider.get());

          case 12: // retrofit2.Retrofit 
          return (T) VaultModule_ProvideVaultRetrofitFactory.provideVaultRetrofit(singletonCImpl.provideVaultOkHttpProvider.get());

          case 13: // okhttp3.OkHttpClient 
          // Vault client chain: base client (4) plus VaultAuthInterceptor (14), which reads
          // VaultTokenStore (15).
          return (T) VaultModule_ProvideVaultOkHttpFactory.provideVaultOkHttp(singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.vaultAuthInterceptorProvider.get());

          case 14: // org.callavia.phoneos.wallet.vault.VaultAuthInterceptor 
          return (T) new VaultAuthInterceptor(singletonCImpl.vaultTokenStoreProvider.get());

          case 15: // org.callavia.phoneos.wallet.vault.VaultTokenStore 
          return (T) new VaultTokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 16: // org.callavia.phoneos.wallet.vault.VaultPublicKeyCache 
          // The key cache talks to the vault through the same scoped VaultClient as
          // VaultRepository.
          return (T) new VaultPublicKeyCache(singletonCImpl.provideVaultClientProvider.get());

          case 17: // org.callavia.phoneos.exchange.network.HostSwitchInterceptor 
          // HostSwitchInterceptor reads the shared HostSwitchManager (case 18).
          // ExchangeAccountViewModel receives that same manager, so a host chosen there affects
          // both the exchange client (3) and the quant-store client (66), which include this
          // interceptor.
          return (T) new HostSwitchInterceptor(singletonCImpl.hostSwitchManagerProvider.get());

          case 18: // org.callavia.phoneos.exchange.network.HostSwitchManager 
          return (T) new HostSwitchManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // org.callavia.phoneos.exchange.network.WebSocketManager 
          return (T) new WebSocketManager(singletonCImpl.provideWebSocketClientProvider.get());

          case 20: // okhttp3.OkHttpClient 
          // The web-socket client is derived only from the base client, and WebSocketManager (case
          // 19) is its single user.
          return (T) ExchangeNetworkModule_ProvideWebSocketClientFactory.provideWebSocketClient(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 21: // org.callavia.phoneos.dapp.walletconnect.WalletConnectManager 
          // WalletConnectManager needs WalletRepository. Building it first builds the repository,
          // which in turn needs KeyStoreManager and WalletManager.
          return (T) new WalletConnectManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletRepositoryProvider.get());

          case 22: // org.callavia.phoneos.wallet.data.WalletRepository 
          // WalletRepository gets the same KeyStoreManager and WalletManager as the rest of the
          // graph.
          return (T) new WalletRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.keyStoreManagerProvider.get(), singletonCImpl.walletManagerProvider.get());

          case 23: // org.callavia.phoneos.wallet.lock.WalletLockState 
          // WalletLockState takes no arguments and is scoped, so MainActivity and the application
          // object see the same lock state.
          return (T) new WalletLockState();

          case 24: // org.callavia.phoneos.wallet.tokenregistry.TokenRegistry 
          return (T) new TokenRegistry(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 25: // org.callavia.phoneos.exchange.security.FundPasswordVault 
          // FundPasswordVault shares KeyStoreManager with the wallet classes.
          return (T) new FundPasswordVault(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.keyStoreManagerProvider.get());

          case 26: // org.callavia.phoneos.social.OpenIMManager 
          return (T) new OpenIMManager(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 27: // org.callavia.phoneos.wallet.AddressBookManager 
          return (T) new AddressBookManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 28: // org.callavia.phoneos.wallet.FeeService 
          return (T) new FeeService();

          case 29: // org.callavia.phoneos.proai.cards.AiCardStore 
          return (T) new AiCardStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideProAIChatApiProvider.get());

          case 30: // org.callavia.phoneos.exchange.proai.ProAIChatApi 
          // ProAIChatApi is made from the main Retrofit (2), so it uses the exchange client with
          // auth and host switching.
          return (T) ExchangeNetworkModule_ProvideProAIChatApiFactory.provideProAIChatApi(singletonCImpl.provideRetrofitProvider.get());

          case 31: // org.callavia.phoneos.exchange.proai.ProAIChatRepository 
          // ProAIChatRepository needs AuthManager as well as ProAIChatApi. The several activities
          // that inject it all share this one repository.
          return (T) new ProAIChatRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideProAIChatApiProvider.get(), singletonCImpl.authManagerProvider.get());

          case 32: // org.callavia.phoneos.blockchain.data.Web3Repository 
          // Web3Repository wraps the shared Web3jRegistry. The agent, wallet screens and node
          // service all use this one repository.
          return (T) new Web3Repository(singletonCImpl.web3jRegistryProvider.get());

          case 33: // org.callavia.phoneos.wallet.Web3jRegistry 
          return (T) new Web3jRegistry(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 34: // org.callavia.phoneos.announcement.AnnouncementRepository 
          return (T) new AnnouncementRepository(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 35: // org.callavia.phoneos.announcement.AnnouncementReadTracker 
          return (T) new AnnouncementReadTracker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 36: // org.callavia.phoneos.dapp.DAppApi 
          // DAppApi is another interface built from the main Retrofit (2), sharing the exchange
          // client's interceptors.
          return (T) ExchangeNetworkModule_ProvideDAppApiFactory.provideDAppApi(singletonCImpl.provideRetrofitProvider.get());

          case 37: // org.callavia.phoneos.wallet.MultichainQueryService 
          // Six dependencies in order: WalletManager, Tron signer, Bitcoin signer, Web3jRegistry,
          // base client and WalletStandardizationManager. The two signers each receive the same
          // WalletManager and standardization manager as this service.
          return (T) new MultichainQueryService(singletonCImpl.walletManagerProvider.get(), singletonCImpl.tronTransactionSignerProvider.get(), singletonCImpl.bitcoinTransactionSignerProvider.get(), singletonCImpl.web3jRegistryProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get());

          case 38: // org.callavia.phoneos.wallet.TronTransactionSigner 
          // The Tron signer gets WalletManager, the base client and WalletStandardizationManager.
          // The Bitcoin (40) and Solana (58) signers take the same three arguments in the same
          // order.
          return (T) new TronTransactionSigner(singletonCImpl.walletManagerProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get());

          case 39: // org.callavia.phoneos.wallet.WalletStandardizationManager 
          return (T) new WalletStandardizationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 40: // org.callavia.phoneos.wallet.BitcoinTransactionSigner 
          return (T) new BitcoinTransactionSigner(singletonCImpl.walletManagerProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get());

          case 41: // org.callavia.phoneos.wallet.WalletViewContext 
          return (T) new WalletViewContext();

          case 42: // org.callavia.phoneos.wallet.WalletPortfolioCache 
          // The portfolio cache depends on the wallet MultichainQueryService (37), WalletManager
          // and TokenRegistry. Getting it can build the whole signer set behind case 37.
          return (T) new WalletPortfolioCache(singletonCImpl.multichainQueryServiceProvider.get(), singletonCImpl.walletManagerProvider.get(), singletonCImpl.tokenRegistryProvider.get());

          case 43: // org.callavia.phoneos.wallet.BridgeService 
          return (T) new BridgeService(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 44: // org.callavia.phoneos.agent.orchestrator.AgentOrchestrator 
          // AgentOrchestrator takes cloud and local inference, API keys, Web3Repository and
          // WalletRepository. All are scoped, so ChatViewModel instances share one orchestrator.
          return (T) new AgentOrchestrator(singletonCImpl.cloudInferenceEngineProvider.get(), singletonCImpl.llamaCppBridgeProvider.get(), singletonCImpl.aPIKeyManagerProvider.get(), singletonCImpl.web3RepositoryProvider.get(), singletonCImpl.walletRepositoryProvider.get());

          case 45: // org.callavia.phoneos.agent.cloud.CloudInferenceEngine 
          return (T) new CloudInferenceEngine(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 46: // org.callavia.phoneos.agent.local.LlamaCppBridge 
          return (T) new LlamaCppBridge(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 47: // org.callavia.phoneos.agent.provider.APIKeyManager 
          return (T) new APIKeyManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 48: // org.callavia.phoneos.openclaw.vision.ScreenAnalyzer 
          return (T) new ScreenAnalyzer(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 49: // org.callavia.phoneos.openclaw.service.ScreenCaptureManager 
          // ScreenCaptureManager needs only the Context. The same instance goes to every
          // ChatViewModel (case 8) and to ScreenCaptureService.
          return (T) new ScreenCaptureManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 50: // org.callavia.phoneos.agent.local.ModelDownloadManager 
          // ModelDownloadManager uses the Context and the base client. ChatViewModel is its only
          // consumer in this graph.
          return (T) new ModelDownloadManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 51: // org.callavia.phoneos.dapp.DAppRepository 
          // DAppRepository gets its DAO through dAppDao(), which goes through the database
          // provider rather than a cached DAO field.
          return (T) new DAppRepository(singletonCImpl.dAppDao());

          case 52: // org.callavia.phoneos.db.AppDatabase 
          // The database is built from the application Context alone. Its scope keeps a second
          // database instance from being opened within this graph.
          return (T) AppModule_ProvideAppDatabaseFactory.provideAppDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 53: // org.callavia.phoneos.wallet.PriceApiService 
          return (T) new PriceApiService(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 54: // org.callavia.phoneos.explorer.BlockExplorerClient 
          // BlockExplorerClient is given the explorer package's MultichainQueryService (55), not
          // the wallet one (37). ExplorerViewModel receives that same explorer service.
          return (T) new BlockExplorerClient(singletonCImpl.multichainQueryServiceProvider2.get(), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 55: // org.callavia.phoneos.explorer.MultichainQueryService 
          return (T) new org.callavia.phoneos.explorer.MultichainQueryService(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 56: // org.callavia.phoneos.feedback.FeedbackRepository 
          // FeedbackRepository combines a local DAO with the base client.
          return (T) new FeedbackRepository(singletonCImpl.feedbackDao(), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 57: // org.callavia.phoneos.wallet.WalletSweepService 
          // WalletSweepService receives the Bitcoin signer before the Tron signer. This argument
          // order is the reverse of case 37 and must match the constructor's order.
          return (T) new WalletSweepService(singletonCImpl.walletManagerProvider.get(), singletonCImpl.bitcoinTransactionSignerProvider.get(), singletonCImpl.tronTransactionSignerProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get());

          case 58: // org.callavia.phoneos.wallet.SolanaTransactionSigner 
          return (T) new SolanaTransactionSigner(singletonCImpl.walletManagerProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get());

          case 59: // org.callavia.phoneos.wallet.nft.NftRepository 
          return (T) new NftRepository(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 60: // org.callavia.phoneos.exchange.proai.SttRecorder 
          return (T) new SttRecorder(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideVoiceOkHttpProvider.get());

          case 61: // okhttp3.OkHttpClient 
          // The voice client wraps the base client with AuthManager. Voice requests can therefore
          // depend on the exchange login state held by that shared manager.
          return (T) ExchangeNetworkModule_ProvideVoiceOkHttpFactory.provideVoiceOkHttp(singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.authManagerProvider.get());

          case 62: // org.callavia.phoneos.exchange.proai.TtsPlayer 
          // TtsPlayer shares the voice client with SttRecorder (case 60).
          return (T) new TtsPlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideVoiceOkHttpProvider.get());

          case 63: // org.callavia.phoneos.exchange.quant.QuantStoreRepository 
          // QuantStoreRepository takes QuantStoreApi from the quant-store Retrofit (65),
          // QuantTokenApi from the main Retrofit (2), and the shared token store. Token calls and
          // store calls therefore travel through different HTTP clients.
          return (T) new QuantStoreRepository(singletonCImpl.provideQuantStoreApiProvider.get(), singletonCImpl.provideQuantTokenApiProvider.get(), singletonCImpl.quantTokenStoreProvider.get());

          case 64: // org.callavia.phoneos.exchange.quant.network.QuantStoreApi 
          return (T) ExchangeNetworkModule_ProvideQuantStoreApiFactory.provideQuantStoreApi(singletonCImpl.provideQuantStoreRetrofitProvider.get());

          case 65: // retrofit2.Retrofit 
          // The quant-store Retrofit is built on the quant-store client (66), whose own chain is
          // the base client, a token interceptor over QuantTokenStore, and the host-switch
          // interceptor.
          return (T) ExchangeNetworkModule_ProvideQuantStoreRetrofitFactory.provideQuantStoreRetrofit(singletonCImpl.provideQuantStoreOkHttpProvider.get());

          case 66: // okhttp3.OkHttpClient 
          // quantStoreTokenInterceptor() is called here, not read from a provider field. Because
          // this case is scoped, it runs once per root component.
          return (T) ExchangeNetworkModule_ProvideQuantStoreOkHttpFactory.provideQuantStoreOkHttp(singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.quantStoreTokenInterceptor(), singletonCImpl.hostSwitchInterceptorProvider.get());

          case 67: // org.callavia.phoneos.exchange.quant.network.QuantTokenStore 
          return (T) new QuantTokenStore();

          case 68: // org.callavia.phoneos.exchange.quant.network.QuantTokenApi 
          // The token API is created from the main Retrofit (2), unlike QuantStoreApi, so
          // obtaining a quant token passes through the exchange client's interceptors.
          return (T) ExchangeNetworkModule_ProvideQuantTokenApiFactory.provideQuantTokenApi(singletonCImpl.provideRetrofitProvider.get());

          case 69: // org.callavia.phoneos.wallet.TransactionSigner 
          // TransactionSigner takes no arguments. The scope makes ProSwapClient, AutoTradeService,
          // SocialViewModel and DissipativeEngine share one signer.
          return (T) new TransactionSigner();

          case 70: // org.callavia.phoneos.wallet.SwapAggregatorService 
          // SwapAggregatorService gets ProSwapClient (71) and DexSwapService (72). Only the former
          // brings in the shared TransactionSigner.
          return (T) new SwapAggregatorService(singletonCImpl.proSwapClientProvider.get(), singletonCImpl.dexSwapServiceProvider.get());

          case 71: // org.callavia.phoneos.defi.ProSwapClient 
          return (T) new ProSwapClient(singletonCImpl.transactionSignerProvider.get());

          case 72: // org.callavia.phoneos.wallet.DexSwapService 
          return (T) new DexSwapService(singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 73: // org.callavia.phoneos.wallet.WalletBackupManager 
          // WalletBackupManager uses the Context and the shared WalletManager.
          // WalletBackupViewModel reaches wallet data only through this manager.
          return (T) new WalletBackupManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletManagerProvider.get());

          case 74: // org.callavia.phoneos.dapp.AutoTradeService 
          // AutoTradeService uses WalletManager and the shared TransactionSigner, the same pair
          // DissipativeEngine is injected with.
          return (T) new AutoTradeService(singletonCImpl.walletManagerProvider.get(), singletonCImpl.transactionSignerProvider.get());

          case 75: // org.callavia.phoneos.protocol.erc8004.AgentDiscoveryProtocol 
          return (T) new AgentDiscoveryProtocol();

          case 76: // org.callavia.phoneos.protocol.x402.PaymentChannel 
          // PaymentChannel wraps the scoped X402PaymentService, so DissipativeEngine and any
          // future user of the channel share the same payment service.
          return (T) new PaymentChannel(singletonCImpl.x402PaymentServiceProvider.get());

          case 77: // org.callavia.phoneos.protocol.x402.X402PaymentService 
          return (T) new X402PaymentService();

          // Reached only for an id with no case. The AssertionError carries the bad id, for
          // example 78, which points straight at a mismatched provider field.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Collects the Service for one ServiceCImpl. A new builder comes from serviceComponentBuilder()
   * on each call.
   */
  private static final class ServiceCBuilder implements CallaViaApp_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // A null service fails here with a NullPointerException. The builder is returned for
      // chaining.
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Service-scoped component. It holds no providers of its own, and each injection method copies
   * root singletons into the service's fields.
   */
  private static final class ServiceCImpl extends CallaViaApp_HiltComponents.ServiceC {
    private final ServiceCImpl serviceCImpl = this;

    private final SingletonCImpl singletonCImpl;

    /**
     * Only the root is kept. All injected values come from root providers, so two services
     * injected from different ServiceCImpl objects still share the same singletons.
     */
    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectDissipativeEngine(DissipativeEngine dissipativeEngine) {
      injectDissipativeEngine2(dissipativeEngine);
    }

    @Override
    public void injectNodeForegroundService(NodeForegroundService nodeForegroundService) {
      injectNodeForegroundService2(nodeForegroundService);
    }

    @Override
    public void injectScreenCaptureService(ScreenCaptureService screenCaptureService) {
      injectScreenCaptureService2(screenCaptureService);
    }

    @SuppressWarnings("unchecked")
    private DissipativeEngine injectDissipativeEngine2(DissipativeEngine instance) {
      DissipativeEngine_MembersInjector.injectWeb3Repository(instance, singletonCImpl.web3RepositoryProvider.get());
      DissipativeEngine_MembersInjector.injectWalletManager(instance, singletonCImpl.walletManagerProvider.get());
      DissipativeEngine_MembersInjector.injectTransactionSigner(instance, singletonCImpl.transactionSignerProvider.get());
      DissipativeEngine_MembersInjector.injectAutoTradeService(instance, singletonCImpl.autoTradeServiceProvider.get());
      DissipativeEngine_MembersInjector.injectAgentDiscoveryProtocol(instance, singletonCImpl.agentDiscoveryProtocolProvider.get());
      DissipativeEngine_MembersInjector.injectPaymentChannel(instance, singletonCImpl.paymentChannelProvider.get());
      DissipativeEngine_MembersInjector.injectProSwapClient(instance, singletonCImpl.proSwapClientProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private NodeForegroundService injectNodeForegroundService2(NodeForegroundService instance) {
      NodeForegroundService_MembersInjector.injectWeb3Repository(instance, singletonCImpl.web3RepositoryProvider.get());
      return instance;
    }

    /**
     * Injects one field from the root's ScreenCaptureManager provider. No service-local instance
     * is created.
     */
    @SuppressWarnings("unchecked")
    private ScreenCaptureService injectScreenCaptureService2(ScreenCaptureService instance) {
      // The service hands the consent to the one ScreenCaptureManager that the chat's view model reads.
      ScreenCaptureService_MembersInjector.injectScreenCaptureManager(instance, singletonCImpl.screenCaptureManagerProvider.get());
      return instance;
    }
  }

  /**
   * Collects the SavedStateHandleHolder required to create an ActivityRetainedCImpl. The root
   * hands out a new builder on each retainedComponentBuilder() call.
   */
  private static final class ActivityRetainedCBuilder implements CallaViaApp_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder fails immediately with a NullPointerException.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Component kept across configuration changes of an activity. It owns only its
   * retained-lifecycle provider and acts as the parent for activity and view model components.
   */
  private static final class ActivityRetainedCImpl extends CallaViaApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    /**
     * Stores the root and then runs initialize, which sets up the lifecycle provider before any
     * caller can ask for it.
     */
    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Wrapped in DoubleCheck, so each retained component hands out one ActivityRetainedLifecycle
      // for its whole life. A new retained component gets a new lifecycle.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        switch (id) {
          // The only binding at this level, built by a library factory with no arguments.
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 is a wiring error and fails with an AssertionError carrying that
          // id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Collects the Activity for one ActivityCImpl. It inherits the root and retained component it
   * was created from.
   */
  private static final class ActivityCBuilder implements CallaViaApp_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Activity-level component. It injects activities, supplies view model keys and factories, and
   * creates fragment and view components that point back to it.
   */
  private static final class ActivityCImpl extends CallaViaApp_HiltComponents.ActivityC {
    private final ActivityCImpl activityCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    ActivityCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    // Marks every Hilt view model key as present for this activity.
    private ImmutableMap<String, Boolean> keySetMapOfClassOfAndBooleanBuilder() {
      // The expected size of 39 equals the number of entries. Each key is a class-name string
      // rather than a Class, so no view model class has to be loaded while the map is built.
      return ImmutableMap.<String, Boolean>builderWithExpectedSize(39)
          .put(AccountDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(AccountDetailViewModel_HiltModules.KeyModule.provide()))
          .put(AddressBindingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(AddressBindingViewModel_HiltModules.KeyModule.provide()))
          .put(AgentViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(AgentViewModel_HiltModules.KeyModule.provide()))
          .put(AnnouncementViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(AnnouncementViewModel_HiltModules.KeyModule.provide()))
          .put(AssetDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(AssetDetailViewModel_HiltModules.KeyModule.provide()))
          .put(BindPromptViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(BindPromptViewModel_HiltModules.KeyModule.provide()))
          .put(BridgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(BridgeViewModel_HiltModules.KeyModule.provide()))
          .put(C2CTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(C2CTransferViewModel_HiltModules.KeyModule.provide()))
          .put(ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(ChatViewModel_HiltModules.KeyModule.provide()))
          .put(DAppDiscoveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(DAppDiscoveryViewModel_HiltModules.KeyModule.provide()))
          .put(DAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(DAppViewModel_HiltModules.KeyModule.provide()))
          .put(DepositViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(DepositViewModel_HiltModules.KeyModule.provide()))
          .put(EarnViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(EarnViewModel_HiltModules.KeyModule.provide()))
          .put(ExchangeAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(ExchangeAccountViewModel_HiltModules.KeyModule.provide()))
          .put(ExchangeWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(ExchangeWalletViewModel_HiltModules.KeyModule.provide()))
          .put(ExplorerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(ExplorerViewModel_HiltModules.KeyModule.provide()))
          .put(FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(FeedbackViewModel_HiltModules.KeyModule.provide()))
          .put(FiatTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(FiatTransferViewModel_HiltModules.KeyModule.provide()))
          .put(FuturesTradingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(FuturesTradingViewModel_HiltModules.KeyModule.provide()))
          .put(GridViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(GridViewModel_HiltModules.KeyModule.provide()))
          .put(InternalTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(InternalTransferViewModel_HiltModules.KeyModule.provide()))
          .put(KycViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(KycViewModel_HiltModules.KeyModule.provide()))
          .put(MultiChainWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(MultiChainWalletViewModel_HiltModules.KeyModule.provide()))
          .put(P2PViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(P2PViewModel_HiltModules.KeyModule.provide()))
          .put(PredictionMarketViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(PredictionMarketViewModel_HiltModules.KeyModule.provide()))
          .put(ProAIChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(ProAIChatViewModel_HiltModules.KeyModule.provide()))
          .put(QuantDashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(QuantDashboardViewModel_HiltModules.KeyModule.provide()))
          .put(QuantViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(QuantViewModel_HiltModules.KeyModule.provide()))
          .put(SocialViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(SocialViewModel_HiltModules.KeyModule.provide()))
          .put(SpotTradingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(SpotTradingViewModel_HiltModules.KeyModule.provide()))
          .put(SwapViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(SwapViewModel_HiltModules.KeyModule.provide()))
          .put(TransactionHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(TransactionHistoryViewModel_HiltModules.KeyModule.provide()))
          .put(UnbindWalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(UnbindWalletViewModel_HiltModules.KeyModule.provide()))
          .put(WalletBackupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(WalletBackupViewModel_HiltModules.KeyModule.provide()))
          .put(WalletConnectViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(WalletConnectViewModel_HiltModules.KeyModule.provide()))
          .put(WalletViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(WalletViewModel_HiltModules.KeyModule.provide()))
          .put(WindViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(WindViewModel_HiltModules.KeyModule.provide()))
          .put(WithdrawViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(WithdrawViewModel_HiltModules.KeyModule.provide()))
          .put(WorldCupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, Boolean.valueOf(WorldCupViewModel_HiltModules.KeyModule.provide()))
          .build();
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(keySetMapOfClassOfAndBooleanBuilder());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectAchievementsActivity(AchievementsActivity achievementsActivity) {
      injectAchievementsActivity2(achievementsActivity);
    }

    @Override
    public void injectAssetCheckupActivity(AssetCheckupActivity assetCheckupActivity) {
      injectAssetCheckupActivity2(assetCheckupActivity);
    }

    @Override
    public void injectDailyBriefActivity(DailyBriefActivity dailyBriefActivity) {
      injectDailyBriefActivity2(dailyBriefActivity);
    }

    @Override
    public void injectDailyCheckinActivity(DailyCheckinActivity dailyCheckinActivity) {
      injectDailyCheckinActivity2(dailyCheckinActivity);
    }

    @Override
    public void injectDcaButlerActivity(DcaButlerActivity dcaButlerActivity) {
      injectDcaButlerActivity2(dcaButlerActivity);
    }

    @Override
    public void injectHumanPlazaActivity(HumanPlazaActivity humanPlazaActivity) {
      injectHumanPlazaActivity2(humanPlazaActivity);
    }

    @Override
    public void injectInviteCenterActivity(InviteCenterActivity inviteCenterActivity) {
      injectInviteCenterActivity2(inviteCenterActivity);
    }

    @Override
    public void injectRewardsCenterActivity(RewardsCenterActivity rewardsCenterActivity) {
      injectRewardsCenterActivity2(rewardsCenterActivity);
    }

    @Override
    public void injectWatchAlertActivity(WatchAlertActivity watchAlertActivity) {
      injectWatchAlertActivity2(watchAlertActivity);
    }

    @Override
    public void injectShkdImportConfirmActivity(
        ShkdImportConfirmActivity shkdImportConfirmActivity) {
      injectShkdImportConfirmActivity2(shkdImportConfirmActivity);
    }

    @Override
    public void injectVoiceMeetingActivity(VoiceMeetingActivity voiceMeetingActivity) {
      injectVoiceMeetingActivity2(voiceMeetingActivity);
    }

    @SuppressWarnings("unchecked")
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectWalletManager(instance, singletonCImpl.walletManagerProvider.get());
      MainActivity_MembersInjector.injectExchangeRepo(instance, singletonCImpl.exchangeRepositoryProvider.get());
      MainActivity_MembersInjector.injectWalletLockState(instance, singletonCImpl.walletLockStateProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private AchievementsActivity injectAchievementsActivity2(AchievementsActivity instance) {
      // The seven activities from AchievementsActivity through WatchAlertActivity that inject
      // ProAIChatRepository all receive the same scoped repository. Data cached in it survives
      // moving between those screens.
      AchievementsActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private AssetCheckupActivity injectAssetCheckupActivity2(AssetCheckupActivity instance) {
      // Three activities take ExchangeRepository under the field name exchangeRepo: this one,
      // DailyBriefActivity and ShkdImportConfirmActivity. All three receive the root's single
      // instance.
      AssetCheckupActivity_MembersInjector.injectExchangeRepo(instance, singletonCImpl.exchangeRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private DailyBriefActivity injectDailyBriefActivity2(DailyBriefActivity instance) {
      DailyBriefActivity_MembersInjector.injectExchangeRepo(instance, singletonCImpl.exchangeRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private DailyCheckinActivity injectDailyCheckinActivity2(DailyCheckinActivity instance) {
      DailyCheckinActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private DcaButlerActivity injectDcaButlerActivity2(DcaButlerActivity instance) {
      DcaButlerActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private HumanPlazaActivity injectHumanPlazaActivity2(HumanPlazaActivity instance) {
      HumanPlazaActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private InviteCenterActivity injectInviteCenterActivity2(InviteCenterActivity instance) {
      InviteCenterActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private RewardsCenterActivity injectRewardsCenterActivity2(RewardsCenterActivity instance) {
      RewardsCenterActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private WatchAlertActivity injectWatchAlertActivity2(WatchAlertActivity instance) {
      WatchAlertActivity_MembersInjector.injectProaiRepo(instance, singletonCImpl.proAIChatRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private ShkdImportConfirmActivity injectShkdImportConfirmActivity2(
        ShkdImportConfirmActivity instance) {
      ShkdImportConfirmActivity_MembersInjector.injectExchangeRepo(instance, singletonCImpl.exchangeRepositoryProvider.get());
      return instance;
    }

    @SuppressWarnings("unchecked")
    private VoiceMeetingActivity injectVoiceMeetingActivity2(VoiceMeetingActivity instance) {
      // VoiceMeetingActivity receives the base HTTP client, not the voice client from case 61. Its
      // requests therefore do not carry the AuthManager-based handling that client adds.
      VoiceMeetingActivity_MembersInjector.injectBaseHttpClient(instance, singletonCImpl.provideBaseOkHttpClientProvider.get());
      return instance;
    }
  }

  /**
   * Collects the Fragment for one FragmentCImpl. It carries the activity component it came from,
   * so the fragment stays tied to that activity.
   */
  private static final class FragmentCBuilder implements CallaViaApp_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.FragmentC build() {
      // Throws IllegalStateException if fragment(...) was not called.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Fragment-level component with no bindings of its own. It exists to share the activity's view
   * model factory and to parent view-with-fragment components.
   */
  private static final class FragmentCImpl extends CallaViaApp_HiltComponents.FragmentC {
    private final FragmentCImpl fragmentCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    FragmentCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Collects the View for a view that lives inside a fragment.
   */
  private static final class ViewWithFragmentCBuilder implements CallaViaApp_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.ViewWithFragmentC build() {
      // Throws IllegalStateException if view(...) was not called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Has no bindings. It only records its chain of parent components.
   */
  private static final class ViewWithFragmentCImpl extends CallaViaApp_HiltComponents.ViewWithFragmentC {
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  /**
   * Collects the View for a view attached directly to an activity, with no fragment in between.
   */
  private static final class ViewCBuilder implements CallaViaApp_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.ViewC build() {
      // Throws IllegalStateException if view(...) was not called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Activity-level view component with no bindings. It records only the root, retained and
   * activity parents.
   */
  private static final class ViewCImpl extends CallaViaApp_HiltComponents.ViewC {
    private final ViewCImpl viewCImpl = this;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  /**
   * Collects the two inputs that every view model component needs. Hilt's view model factory,
   * given the builder from ActivityCImpl, sets both before calling build().
   */
  private static final class ViewModelCBuilder implements CallaViaApp_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // A null SavedStateHandle fails at once with a NullPointerException.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public CallaViaApp_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * One ViewModelCImpl is built per view model request. It holds 39 unscoped providers whose cases
   * construct view models from root singletons.
   */
  private static final class ViewModelCImpl extends CallaViaApp_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Each of the 39 provider fields matches a case id in the order of initialize and initialize2
     * (0 to 38). It also matches one entry in getHiltViewModelMap, keyed by the same class.
     */
    private Provider<AccountDetailViewModel> accountDetailViewModelProvider;

    private Provider<AddressBindingViewModel> addressBindingViewModelProvider;

    private Provider<AgentViewModel> agentViewModelProvider;

    private Provider<AnnouncementViewModel> announcementViewModelProvider;

    private Provider<AssetDetailViewModel> assetDetailViewModelProvider;

    private Provider<BindPromptViewModel> bindPromptViewModelProvider;

    private Provider<BridgeViewModel> bridgeViewModelProvider;

    private Provider<C2CTransferViewModel> c2CTransferViewModelProvider;

    private Provider<ChatViewModel> chatViewModelProvider;

    private Provider<DAppDiscoveryViewModel> dAppDiscoveryViewModelProvider;

    private Provider<DAppViewModel> dAppViewModelProvider;

    private Provider<DepositViewModel> depositViewModelProvider;

    private Provider<EarnViewModel> earnViewModelProvider;

    private Provider<ExchangeAccountViewModel> exchangeAccountViewModelProvider;

    private Provider<ExchangeWalletViewModel> exchangeWalletViewModelProvider;

    private Provider<ExplorerViewModel> explorerViewModelProvider;

    private Provider<FeedbackViewModel> feedbackViewModelProvider;

    private Provider<FiatTransferViewModel> fiatTransferViewModelProvider;

    private Provider<FuturesTradingViewModel> futuresTradingViewModelProvider;

    private Provider<GridViewModel> gridViewModelProvider;

    private Provider<InternalTransferViewModel> internalTransferViewModelProvider;

    private Provider<KycViewModel> kycViewModelProvider;

    private Provider<MultiChainWalletViewModel> multiChainWalletViewModelProvider;

    private Provider<P2PViewModel> p2PViewModelProvider;

    private Provider<PredictionMarketViewModel> predictionMarketViewModelProvider;

    private Provider<ProAIChatViewModel> proAIChatViewModelProvider;

    private Provider<QuantDashboardViewModel> quantDashboardViewModelProvider;

    private Provider<QuantViewModel> quantViewModelProvider;

    private Provider<SocialViewModel> socialViewModelProvider;

    private Provider<SpotTradingViewModel> spotTradingViewModelProvider;

    private Provider<SwapViewModel> swapViewModelProvider;

    private Provider<TransactionHistoryViewModel> transactionHistoryViewModelProvider;

    private Provider<UnbindWalletViewModel> unbindWalletViewModelProvider;

    private Provider<WalletBackupViewModel> walletBackupViewModelProvider;

    private Provider<WalletConnectViewModel> walletConnectViewModelProvider;

    private Provider<WalletViewModel> walletViewModelProvider;

    private Provider<WindViewModel> windViewModelProvider;

    private Provider<WithdrawViewModel> withdrawViewModelProvider;

    private Provider<WorldCupViewModel> worldCupViewModelProvider;

    /**
     * Stores the parents before either initialize runs, because every SwitchingProvider created
     * there captures singletonCImpl and activityRetainedCImpl.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      initialize(savedStateHandleParam, viewModelLifecycleParam);
      initialize2(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Unlike the root's providers, these are not wrapped in DoubleCheck. Every get() builds a
      // new view model, and keeping one per owner is left to the view model store.
      this.accountDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.addressBindingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.agentViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.announcementViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.assetDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.bindPromptViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.bridgeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.c2CTransferViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.dAppDiscoveryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.dAppViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.depositViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.earnViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.exchangeAccountViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.exchangeWalletViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.explorerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.feedbackViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.fiatTransferViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.futuresTradingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.gridViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.internalTransferViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.kycViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.multiChainWalletViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
      this.p2PViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
      this.predictionMarketViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 24);
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Continues the numbering from 25 to 38. A new view model needs a field here, a case in
      // get(), and matching entries in this map and in the activity's key map.
      this.proAIChatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 25);
      this.quantDashboardViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 26);
      this.quantViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 27);
      this.socialViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 28);
      this.spotTradingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 29);
      this.swapViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 30);
      this.transactionHistoryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 31);
      this.unbindWalletViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 32);
      this.walletBackupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 33);
      this.walletConnectViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 34);
      this.walletViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 35);
      this.windViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 36);
      this.withdrawViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 37);
      this.worldCupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 38);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Maps each view model's class-name key to its provider. The raw Provider cast is needed
      // because the fields have specific view model types, while the map values must be
      // Provider<ViewModel>.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(39)
          .put(AccountDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) accountDetailViewModelProvider))
          .put(AddressBindingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) addressBindingViewModelProvider))
          .put(AgentViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) agentViewModelProvider))
          .put(AnnouncementViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) announcementViewModelProvider))
          .put(AssetDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) assetDetailViewModelProvider))
          .put(BindPromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) bindPromptViewModelProvider))
          .put(BridgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) bridgeViewModelProvider))
          .put(C2CTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) c2CTransferViewModelProvider))
          .put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider))
          .put(DAppDiscoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) dAppDiscoveryViewModelProvider))
          .put(DAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) dAppViewModelProvider))
          .put(DepositViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) depositViewModelProvider))
          .put(EarnViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) earnViewModelProvider))
          .put(ExchangeAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) exchangeAccountViewModelProvider))
          .put(ExchangeWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) exchangeWalletViewModelProvider))
          .put(ExplorerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) explorerViewModelProvider))
          .put(FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) feedbackViewModelProvider))
          .put(FiatTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) fiatTransferViewModelProvider))
          .put(FuturesTradingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) futuresTradingViewModelProvider))
          .put(GridViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) gridViewModelProvider))
          .put(InternalTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) internalTransferViewModelProvider))
          .put(KycViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) kycViewModelProvider))
          .put(MultiChainWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) multiChainWalletViewModelProvider))
          .put(P2PViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) p2PViewModelProvider))
          .put(PredictionMarketViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) predictionMarketViewModelProvider))
          .put(ProAIChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) proAIChatViewModelProvider))
          .put(QuantDashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) quantDashboardViewModelProvider))
          .put(QuantViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) quantViewModelProvider))
          .put(SocialViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) socialViewModelProvider))
          .put(SpotTradingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) spotTradingViewModelProvider))
          .put(SwapViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) swapViewModelProvider))
          .put(TransactionHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) transactionHistoryViewModelProvider))
          .put(UnbindWalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) unbindWalletViewModelProvider))
          .put(WalletBackupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) walletBackupViewModelProvider))
          .put(WalletConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) walletConnectViewModelProvider))
          .put(WalletViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) walletViewModelProvider))
          .put(WindViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) windViewModelProvider))
          .put(WithdrawViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) withdrawViewModelProvider))
          .put(WorldCupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) worldCupViewModelProvider))
          .build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        // The ids here restart from 0 and are unrelated to the root's ids. Case 0 here is
        // AccountDetailViewModel, while root case 0 is ExchangeRepository.
        switch (id) {
          case 0: // org.callavia.phoneos.exchange.ui.account.AccountDetailViewModel 
          // ExchangeRepository and AuthManager are both singletons, so every account-detail screen
          // works against the same login state.
          return (T) new AccountDetailViewModel(singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.authManagerProvider.get());

          case 1: // org.callavia.phoneos.exchange.ui.binding.AddressBindingViewModel 
          return (T) new AddressBindingViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 2: // org.callavia.phoneos.ui.screen.AgentViewModel 
          return (T) new AgentViewModel(singletonCImpl.web3RepositoryProvider.get(), singletonCImpl.walletRepositoryProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 3: // org.callavia.phoneos.announcement.AnnouncementViewModel 
          return (T) new AnnouncementViewModel(singletonCImpl.announcementRepositoryProvider.get(), singletonCImpl.announcementReadTrackerProvider.get());

          case 4: // org.callavia.phoneos.wallet.AssetDetailViewModel 
          // Takes seven arguments, including both the wallet MultichainQueryService and
          // WalletPortfolioCache. Building one instance may construct the signer set if no other
          // screen has done so yet.
          return (T) new AssetDetailViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDAppApiProvider.get(), singletonCImpl.walletRepositoryProvider.get(), singletonCImpl.multichainQueryServiceProvider.get(), singletonCImpl.walletViewContextProvider.get(), singletonCImpl.walletManagerProvider.get(), singletonCImpl.walletPortfolioCacheProvider.get());

          case 5: // org.callavia.phoneos.exchange.ui.binding.BindPromptViewModel 
          return (T) new BindPromptViewModel(singletonCImpl.authManagerProvider.get());

          case 6: // org.callavia.phoneos.ui.screen.BridgeViewModel 
          return (T) new BridgeViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletManagerProvider.get(), singletonCImpl.bridgeServiceProvider.get());

          case 7: // org.callavia.phoneos.exchange.ui.account.C2CTransferViewModel 
          return (T) new C2CTransferViewModel(singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.provideProZuulApiProvider.get(), singletonCImpl.authManagerProvider.get());

          case 8: // org.callavia.phoneos.ui.screen.ChatViewModel 
          // Each new ChatViewModel shares the root's AgentOrchestrator, ScreenAnalyzer,
          // ScreenCaptureManager, ModelDownloadManager and APIKeyManager. Only the view model
          // object itself is new.
          return (T) new ChatViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.agentOrchestratorProvider.get(), singletonCImpl.screenAnalyzerProvider.get(), singletonCImpl.screenCaptureManagerProvider.get(), singletonCImpl.modelDownloadManagerProvider.get(), singletonCImpl.aPIKeyManagerProvider.get());

          case 9: // org.callavia.phoneos.dapp.DAppDiscoveryViewModel 
          return (T) new DAppDiscoveryViewModel(singletonCImpl.provideDAppApiProvider.get(), singletonCImpl.dAppRepositoryProvider.get());

          case 10: // org.callavia.phoneos.dapp.DAppViewModel 
          return (T) new DAppViewModel(singletonCImpl.walletRepositoryProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get());

          case 11: // org.callavia.phoneos.exchange.ui.account.DepositViewModel 
          return (T) new DepositViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 12: // org.callavia.phoneos.exchange.ui.earn.EarnViewModel 
          return (T) new EarnViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 13: // org.callavia.phoneos.exchange.ui.account.ExchangeAccountViewModel 
          // This view model takes nine arguments, among them HostSwitchManager, which also steers
          // the exchange and quant-store clients through HostSwitchInterceptor.
          return (T) new ExchangeAccountViewModel(singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.authManagerProvider.get(), singletonCImpl.walletManagerProvider.get(), singletonCImpl.proAIChatRepositoryProvider.get(), singletonCImpl.fundPasswordVaultProvider.get(), singletonCImpl.hostSwitchManagerProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get(), singletonCImpl.walletPortfolioCacheProvider.get(), singletonCImpl.priceApiServiceProvider.get());

          case 14: // org.callavia.phoneos.exchange.ui.wallet.ExchangeWalletViewModel 
          return (T) new ExchangeWalletViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.exchangeRepositoryProvider.get());

          case 15: // org.callavia.phoneos.explorer.ExplorerViewModel 
          // Gets the explorer's MultichainQueryService (55), the same one already inside
          // BlockExplorerClient.
          return (T) new ExplorerViewModel(singletonCImpl.blockExplorerClientProvider.get(), singletonCImpl.multichainQueryServiceProvider2.get());

          case 16: // org.callavia.phoneos.feedback.FeedbackViewModel 
          return (T) new FeedbackViewModel(singletonCImpl.feedbackRepositoryProvider.get());

          case 17: // org.callavia.phoneos.exchange.ui.account.FiatTransferViewModel 
          return (T) new FiatTransferViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 18: // org.callavia.phoneos.exchange.ui.futures.FuturesTradingViewModel 
          return (T) new FuturesTradingViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.exchangeRepositoryProvider.get());

          case 19: // org.callavia.phoneos.exchange.ui.grid.GridViewModel 
          return (T) new GridViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 20: // org.callavia.phoneos.exchange.ui.account.InternalTransferViewModel 
          return (T) new InternalTransferViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 21: // org.callavia.phoneos.exchange.ui.kyc.KycViewModel 
          return (T) new KycViewModel(singletonCImpl.exchangeRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // org.callavia.phoneos.ui.screen.MultiChainWalletViewModel 
          // The constructor takes fourteen arguments in a fixed order. Since several share a type
          // family, such as the three chain signers, an argument order that does not match the
          // constructor would be a compile error only when the types differ.
          return (T) new MultiChainWalletViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletManagerProvider.get(), singletonCImpl.multichainQueryServiceProvider.get(), singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.tronTransactionSignerProvider.get(), singletonCImpl.priceApiServiceProvider.get(), singletonCImpl.walletSweepServiceProvider.get(), singletonCImpl.bitcoinTransactionSignerProvider.get(), singletonCImpl.walletStandardizationManagerProvider.get(), singletonCImpl.walletPortfolioCacheProvider.get(), singletonCImpl.solanaTransactionSignerProvider.get(), singletonCImpl.tokenRegistryProvider.get(), singletonCImpl.walletViewContextProvider.get(), singletonCImpl.nftRepositoryProvider.get());

          case 23: // org.callavia.phoneos.exchange.ui.p2p.P2PViewModel 
          return (T) new P2PViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 24: // org.callavia.phoneos.exchange.ui.prediction.PredictionMarketViewModel 
          return (T) new PredictionMarketViewModel(singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.authManagerProvider.get());

          case 25: // org.callavia.phoneos.exchange.proai.ProAIChatViewModel 
          // ProAIChatViewModel receives ProZuulApi as well as ExchangeRepository, so it can reach
          // the exchange API both directly and through the repository.
          return (T) new ProAIChatViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.proAIChatRepositoryProvider.get(), singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.sttRecorderProvider.get(), singletonCImpl.ttsPlayerProvider.get(), singletonCImpl.provideProZuulApiProvider.get());

          case 26: // org.callavia.phoneos.exchange.ui.quant.QuantDashboardViewModel 
          return (T) new QuantDashboardViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.authManagerProvider.get());

          case 27: // org.callavia.phoneos.exchange.ui.quant.QuantViewModel 
          // QuantViewModel is the only view model that receives QuantStoreRepository, which brings
          // in the whole quant-store network chain on first use.
          return (T) new QuantViewModel(singletonCImpl.quantStoreRepositoryProvider.get(), singletonCImpl.exchangeRepositoryProvider.get(), singletonCImpl.authManagerProvider.get());

          case 28: // org.callavia.phoneos.social.SocialViewModel 
          // SocialViewModel receives the shared TransactionSigner, the same instance used by swap
          // and auto-trade code.
          return (T) new SocialViewModel(singletonCImpl.walletRepositoryProvider.get(), singletonCImpl.transactionSignerProvider.get());

          case 29: // org.callavia.phoneos.exchange.ui.spot.SpotTradingViewModel 
          return (T) new SpotTradingViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.exchangeRepositoryProvider.get());

          case 30: // org.callavia.phoneos.ui.screen.SwapViewModel 
          // SwapViewModel gets SwapAggregatorService, which builds ProSwapClient and
          // DexSwapService on first use, plus wallet, query and price services.
          return (T) new SwapViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.swapAggregatorServiceProvider.get(), singletonCImpl.walletManagerProvider.get(), singletonCImpl.multichainQueryServiceProvider.get(), singletonCImpl.priceApiServiceProvider.get());

          case 31: // org.callavia.phoneos.exchange.ui.account.TransactionHistoryViewModel 
          return (T) new TransactionHistoryViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 32: // org.callavia.phoneos.exchange.ui.binding.UnbindWalletViewModel 
          return (T) new UnbindWalletViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 33: // org.callavia.phoneos.exchange.ui.account.WalletBackupViewModel 
          // WalletBackupViewModel gets only WalletBackupManager, which carries the shared
          // WalletManager.
          return (T) new WalletBackupViewModel(singletonCImpl.walletBackupManagerProvider.get());

          case 34: // org.callavia.phoneos.dapp.walletconnect.WalletConnectViewModel 
          return (T) new WalletConnectViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletConnectManagerProvider.get());

          case 35: // org.callavia.phoneos.ui.screen.WalletViewModel 
          // transactionDao() is called here, so each WalletViewModel requests a DAO from the
          // factory with the shared database. All other arguments are singletons.
          return (T) new WalletViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.walletRepositoryProvider.get(), singletonCImpl.web3RepositoryProvider.get(), singletonCImpl.transactionDao(), singletonCImpl.provideBaseOkHttpClientProvider.get(), singletonCImpl.addressBookManagerProvider.get(), singletonCImpl.feeServiceProvider.get());

          case 36: // org.callavia.phoneos.exchange.ui.wind.WindViewModel 
          return (T) new WindViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 37: // org.callavia.phoneos.exchange.ui.account.WithdrawViewModel 
          return (T) new WithdrawViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          case 38: // org.callavia.phoneos.exchange.ui.prediction.WorldCupViewModel 
          return (T) new WorldCupViewModel(singletonCImpl.exchangeRepositoryProvider.get());

          // Any id outside 0 to 38 throws an AssertionError carrying the id, which signals that a
          // provider field and a case number do not match.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
