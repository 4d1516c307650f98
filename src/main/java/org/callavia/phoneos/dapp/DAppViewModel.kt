package org.callavia.phoneos.dapp

// Featured DApp entries.
val FEATURED_DAPPS = listOf(
    DAppEntry("Block Explorer", "https://explorer.example/rydberg", "🔍", "Explore Rydberg Testnet", "Tools"),
    DAppEntry("Uniswap", "https://app.uniswap.org", "🦄", "Decentralized Exchange", "DeFi"),
    DAppEntry("Aave", "https://app.aave.com", "👻", "DeFi Lending Protocol", "DeFi"),
    DAppEntry("OpenSea", "https://opensea.io", "🌊", "NFT Marketplace", "NFT"),
    DAppEntry("1inch", "https://app.1inch.io", "🦢", "DEX Aggregator", "DeFi"),
    DAppEntry("Curve", "https://curve.fi", "📈", "Stablecoin DEX", "DeFi"),
    DAppEntry("Blur", "https://blur.io", "💨", "NFT Marketplace", "NFT"),
    DAppEntry("DeBank", "https://debank.com", "🏦", "DeFi Portfolio Tracker", "Tools"),
)
