/*
 * Holds the fixed values shared across the app: network endpoints, chain parameters, contract
 * addresses, scoring weights, timing intervals, storage and preference names, and the agent's
 * system prompt. A few values are built from others at compile time: the faucet and swap URLs are
 * templates on PHONE_BACKEND_BASE, and AGENT_SYSTEM_PROMPT embeds the chain name, chain id, RPC
 * URL, explorer URL and epoch length. Editing any of those source constants also changes every
 * value built from it.
 */
package org.callavia.phoneos.core

object Constants {

    // ---- App Version ----
    val APP_VERSION_NAME: String = "4.17.15"
    /**
     * CrashReporter takes the app version from PackageManager, not from these two values, so crash
     * reports show the installed package's version even when these differ from it.
     */
    val APP_VERSION_CODE: Int = 89
    val UPDATE_CHECK_URL: String =
        "https://cdn.example/apk/phone-version.json"

    // ---- Chain ----
    const val RPC_URL = "https://explorer.example/chain/rydberg-rpc"
    const val CHAIN_ID = 8004L
    const val CHAIN_NAME = "Rydberg Testnet"
    const val NATIVE_TOKEN_SYMBOL = "PROBE"
    const val BLOCK_EXPLORER_URL = "https://explorer.example/rydberg"
    const val FAUCET_URL = "https://explorer.example/rydberg/faucet"

    // ---- AI Agent ----
    const val INVITE_API_URL = "https://rpc.backend.example/verify-invite"
    const val DEFAULT_AI_API_URL = "https://api.openai.com/v1"
    const val LEGACY_PHONE_API_BASE = "https://api.backend.example/v1"
    const val DEFAULT_AI_MODEL = "gpt-4o"

    // ---- Phone Backend ----
    const val ANNOUNCEMENT_URL = "https://cdn.example/apk/phone-announcement.json"
    const val PHONE_BACKEND_BASE = "https://rpc.backend.example"
    /**
     * These three URLs are joined at compile time, so changing PHONE_BACKEND_BASE moves all of
     * them together.
     */
    const val FAUCET_CLAIM_URL = "$PHONE_BACKEND_BASE/faucet/claim"
    const val SWAP_QUOTE_URL = "$PHONE_BACKEND_BASE/swap/quote"
    const val SWAP_EXECUTE_URL = "$PHONE_BACKEND_BASE/swap/execute"

    // ---- Contract Addresses (Rydberg Testnet) ----
    const val PROBE_TOKEN_ADDRESS = "0x1b3d5E7F9a2C4e6A8b0D2F4a6C8e0A2b4D6f8A0b"
    const val AGENT_FORGE_ADDRESS = "0x2c3847C1cfB29C4440e1F3C65412e5F15fB108f6"
    const val AGENT_MESH_ADDRESS = "0x4d9d2C2c0d3e8aD901F13794e0C7b6c7cE0B8E5a"

    // ---- Epoch Rewards Contract ----
    const val EPOCH_REWARDS_ADDRESS = "0xaf9271F6b2B9C4dE0c1e2A5b8F3c6D9e0F1a2B3c"
    /**
     * This URL is a full literal and does not follow PHONE_BACKEND_BASE when that base changes.
     */
    const val EPOCH_CLAIM_URL = "https://rpc.backend.example/epoch/claim"

    // ---- Proof-of-Behavior ----
    const val MIN_POB_SCORE = 0.0
    const val MAX_POB_SCORE = 100.0
    /**
     * The four weights add up to 1.0 (0.25 + 0.25 + 0.30 + 0.20), so a weighted sum of component
     * scores that each lie in MIN_POB_SCORE..MAX_POB_SCORE also lies in 0..100.
     */
    const val VALIDATION_WEIGHT = 0.25
    const val RESPONSE_WEIGHT = 0.25
    const val UPTIME_WEIGHT = 0.30
    const val CONSISTENCY_WEIGHT = 0.20

    // ---- Node ----
    const val HEARTBEAT_INTERVAL_MS = 30_000L
    const val RECONNECT_DELAY_MS = 10_000L
    const val MAX_RECONNECT_ATTEMPTS = 5
    const val EPOCH_LENGTH_BLOCKS = 500L
    const val BLOCK_POLL_INTERVAL_MS = 5000L

    // ---- Wallet ----
    const val NATIVE_TOKEN_DECIMALS = 18
    /**
     * The BIP-44 path selects purpose 44, coin type 60, account 0, external chain 0 and address
     * index 0, which is the first address of the first account.
     */
    const val BIP44_DERIVATION_PATH = "m/44'/60'/0'/0/0"

    // ---- PhoneOS / Accessibility ----
    const val MAX_ACTIONS_PER_TASK = 50
    const val ACTION_DELAY_MS = 500L
    const val SCREENSHOT_QUALITY = 80

    // ---- Local AI Model ----
    const val LOCAL_MODEL_FILENAME = "qwen2-0.5b-instruct-q4_k_m.gguf"
    const val LOCAL_MODEL_SIZE_MB = 394
    const val LOCAL_MODEL_DOWNLOAD_URL =
        "https://huggingface.co/Qwen/Qwen2-0.5B-Instruct-GGUF/resolve/main/qwen2-0.5b-instruct-q4_k_m.gguf"
    const val LOCAL_MODEL_DIR = "models"
    const val LOCAL_CONTEXT_SIZE = 2048
    const val LOCAL_INFERENCE_THREADS = 4

    // ---- Storage ----
    const val DATABASE_NAME = "callavia_db"
    const val DATABASE_VERSION = 1
    const val DATASTORE_NAME = "callavia_settings"
    const val ENCRYPTED_PREFS_FILE = "callavia_secure_prefs"
    const val AI_PREFS_NAME = "callavia_ai_settings"

    // ---- Notifications ----
    const val NODE_SERVICE_NOTIFICATION_ID = 1001
    /**
     * The two notification ids must differ, because Android replaces a shown notification that has
     * the same id.
     */
    const val SCREEN_CAPTURE_NOTIFICATION_ID = 1002

    // ---- Keystore Aliases ----
    const val KEYSTORE_ALIAS_WALLET = "callavia_wallet_key"
    const val KEYSTORE_ALIAS_MNEMONIC = "callavia_mnemonic_key"

    // ---- SharedPreferences Keys ----
    const val KEY_LANGUAGE = "language"
    const val KEY_HAS_WALLET = "has_wallet"
    const val KEY_WALLET_ADDRESS = "wallet_address"
    const val KEY_NODE_AUTO_START = "node_auto_start"
    const val KEY_RPC_ENDPOINT = "rpc_endpoint"
    const val KEY_USE_LOCAL_MODEL = "use_local_model"
    const val KEY_LOCAL_MODEL_PATH = "local_model_path"

    // ---- Invite Verification ----
    const val INVITE_PREFS_NAME = "callavia_invite"
    const val KEY_INVITE_CODE = "invite_code"
    const val KEY_INVITE_VERIFIED = "invite_verified"
    const val KEY_AI_API_KEY = "ai_api_key"
    const val KEY_AI_API_URL = "ai_api_url"
    const val KEY_AI_MODEL = "ai_model"
    /**
     * Each $NAME in this raw string is filled in when Constants is initialized, so the prompt
     * always matches the chain constants above. A literal dollar sign here would have to be
     * written as ${'$'}.
     */
    val AGENT_SYSTEM_PROMPT: String = """You are CallaVia PhoneOS Agent, an AI assistant integrated with the CallaVia blockchain network.

Current Chain Context:
- Network: $CHAIN_NAME (Chain ID: $CHAIN_ID)
- RPC: $RPC_URL
- Block Explorer: $BLOCK_EXPLORER_URL
- Epoch Length: $EPOCH_LENGTH_BLOCKS blocks

You can help users with:
1. Understanding their node status and Proof-of-Behavior scores
2. Managing their wallet and transactions
3. Explaining epoch rewards and staking mechanics
4. Interacting with AgentForge and AgentMesh contracts
5. General blockchain and CallaVia ecosystem questions

Always be concise, accurate, and helpful. When providing transaction data, include block explorer links."""

    // ---- Local AI Defaults ----
    const val DEFAULT_TEMPERATURE = 0.7f
    const val DEFAULT_MAX_TOKENS = 2048
    const val DEFAULT_LOCAL_MODEL_FILE = "model.gguf"
}
