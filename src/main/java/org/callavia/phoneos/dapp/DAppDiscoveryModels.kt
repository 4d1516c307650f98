/*
 * Builds a fixed discovery page: a banner, a featured row, a list of tab names and the entries for
 * each tab. Every visible label and description comes from the private helpers below. Each helper
 * checks isAppLocaleZh() at the moment it is called, so a page built after a locale switch carries
 * the new language, while a page already built keeps its old text. The deprecated
 * LOCAL_DISCOVERY_FALLBACK getter calls localDiscoveryFallback() on every read, so it returns a
 * newly built page each time instead of a cached one.
 */
package org.callavia.phoneos.dapp

import org.callavia.phoneos.exchange.model.isAppLocaleZh

// ── DApp Discovery Models ──────────────────────────────────────────
fun localDiscoveryFallback(): DAppDiscoveryPage = DAppDiscoveryPage(
    banner = DAppBanner(bannerTitle(), bannerSubtitle(), bannerCtaLabel(), "https://swap.vendor.example/farm"),
    featured = listOf(
        DAppDiscoveryEntry("ProSwap", "https://swap.vendor.example", "PS", descProSwap(), "DeFi", tagOfficial(), "$18.4M","#F69155", true),
        DAppDiscoveryEntry("Uniswap", "https://app.uniswap.org", "U", descUniswap(), "DeFi", "DeFi", "$4.2B", "#FF007A", true),
        DAppDiscoveryEntry("Aave", "https://app.aave.com", "aA", descAave(), "DeFi", "DeFi", "$11.8B", "#B6509E", true),
        DAppDiscoveryEntry("Pancake", "https://pancakeswap.finance", "🥞", descPancake(),"DeFi", "DeFi", "$2.1B", "#1FC7D4", true),
        DAppDiscoveryEntry("OpenSea", "https://opensea.io", "O", descOpenSea(), "NFT", "NFT", null, "#2081E2", true),
        DAppDiscoveryEntry("Lido", "https://stake.lido.fi", "Li", descLido(), "DeFi", "DeFi", "$32.1B", "#00A3FF", true),
        DAppDiscoveryEntry("Curve", "https://curve.fi", "Cu", descCurve(), "DeFi", "DeFi", "$2.6B", "#A0163E", true),
    ),
    categories = listOf(catHot(), "DeFi", "NFT", "GameFi", "Social", catTool()),
    byCategory = mapOf(
        catHot() to listOf(
            DAppDiscoveryEntry("ProSwap", "https://swap.vendor.example", "PS", descProSwap(), "DeFi", tagOfficial(), "$18.4M","#F69155"),
            DAppDiscoveryEntry("Uniswap V3", "https://app.uniswap.org", "U", descUniswap(), "DeFi","DeFi", "$4.2B", "#FF007A"),
            DAppDiscoveryEntry("Lens Protocol", "https://lens.xyz", "Le",descLens(), "Social", tagSocial(), null, "#73E6A4"),
            DAppDiscoveryEntry("Aave V3", "https://app.aave.com", "aA", descAave(), "DeFi", "DeFi", "$11.8B", "#B6509E"),
        ),
        "DeFi" to listOf(
            DAppDiscoveryEntry("ProSwap", "https://swap.vendor.example", "PS", descProSwap(), "DeFi", tagOfficial(), "$18.4M","#F69155"),
            DAppDiscoveryEntry("Uniswap", "https://app.uniswap.org", "U",descUniDex(), "DeFi", "DeFi", "$4.2B", "#FF007A"),
            DAppDiscoveryEntry("PancakeSwap", "https://pancakeswap.finance", "🥞", descPancake2(), "DeFi","DeFi", "$2.1B", "#1FC7D4"),
            DAppDiscoveryEntry("Aave", "https://app.aave.com", "aA", descAave(), "DeFi","DeFi", "$11.8B", "#B6509E"),
            DAppDiscoveryEntry("Curve", "https://curve.fi", "Cu", descCurve(), "DeFi","DeFi", "$2.6B", "#A0163E"),
            DAppDiscoveryEntry("Lido", "https://stake.lido.fi", "Li", descLido(), "DeFi","DeFi", "$32.1B", "#00A3FF"),
            DAppDiscoveryEntry("1inch", "https://app.1inch.io", "1i", desc1inch(), "DeFi","DeFi", null, "#3B5998"),
        ),
        "NFT" to listOf(
            DAppDiscoveryEntry("OpenSea", "https://opensea.io", "O", descOpenSeaFull(), "NFT", "NFT", null, "#2081E2"),
            DAppDiscoveryEntry("Blur", "https://blur.io", "B", descBlur(), "NFT", "NFT", null, "#FF8800"),
            DAppDiscoveryEntry("Magic Eden", "https://magiceden.io", "M", descMagicEden(), "NFT", "NFT", null, "#E42575"),
        ),
        "GameFi" to listOf(
            DAppDiscoveryEntry("Axie Infinity", "https://app.axieinfinity.com", "AX", descAxie(), "GameFi", "GameFi", null, "#5BCEFA"),
            DAppDiscoveryEntry("Illuvium", "https://illuvium.io", "IL", descIlluv(), "GameFi", "GameFi", null, "#7B61FF"),
        ),
        "Social" to listOf(
            DAppDiscoveryEntry("Lens Protocol", "https://lens.xyz", "Le", descLensShort(), "Social", tagSocial(), null, "#73E6A4"),
            DAppDiscoveryEntry("Farcaster", "https://warpcast.com", "Fa", descFarcaster(), "Social", tagSocial(), null, "#7C65C1"),
        ),
        catTool() to listOf(
            DAppDiscoveryEntry("ProScan", "https://scan.vendor.example/rydberg", "PR", descProScan(), catTool(), tagOfficial(), null, "#F69155"),
            DAppDiscoveryEntry("DeBank", "https://debank.com", "DB", descDeBank(), catTool(), tagTool(), null, "#FF6E40"),
            DAppDiscoveryEntry("Zerion", "https://zerion.io", "Zr", descZerion(), catTool(), tagTool(), null, "#6244FF"),
        ),
    ),
)

// Backward-compatible alias: updates when locale changes at next access
@Deprecated("Use localDiscoveryFallback() to get locale-aware fresh values", ReplaceWith("localDiscoveryFallback()"))
val LOCAL_DISCOVERY_FALLBACK: DAppDiscoveryPage get() = localDiscoveryFallback()

/**
 * Tag text for the two entries marked official, ProSwap and ProScan. Together with tagSocial and
 * tagTool, it fills the argument slot where the other entries repeat their category name, such as
 * "DeFi","DeFi".
 */
private fun tagOfficial() = if (isAppLocaleZh()) "官方" else "Official"
private fun tagSocial() = if (isAppLocaleZh()) "社交" else "Social"
private fun tagTool() = if (isAppLocaleZh()) "工具" else "Tools"
/**
 * Called twice per build, once for the first tab name and once for the matching byCategory key.
 * Both calls hit the same locale check, so the tab "热门" finds its list under Chinese, and
 * "Trending" finds it under any other locale.
 */
private fun catHot() = if (isAppLocaleZh()) "热门" else "Trending"
/**
 * Returns exactly what tagTool returns in each locale, so the Tools entries carry the same text as
 * their category, their tag and their map key.
 */
private fun catTool() = if (isAppLocaleZh()) "工具" else "Tools"
/**
 * The banner title, subtitle and button label are literal text. The "3 days left" and "1.2M PROBE"
 * figures never change over time.
 */
private fun bannerTitle() = if (isAppLocaleZh()) "ProSwap 流动性 · 奖励 PROBE 翻倍" else "ProSwap Liquidity · PROBE Rewards 2×"
private fun bannerSubtitle() = if (isAppLocaleZh()) "限时活动 · 剩余 3 天 · 已发放 1.2M PROBE" else "Limited · 3 days left · 1.2M PROBE paid out"
private fun bannerCtaLabel() = if (isAppLocaleZh()) "进入" else "Enter"
/**
 * The same ProSwap description appears in the featured row, the Trending tab and the DeFi tab.
 */
private fun descProSwap() = if (isAppLocaleZh()) "CallaVia 原生 DEX" else "CallaVia native DEX"
private fun descUniswap() = if (isAppLocaleZh()) "最大去中心化交易所" else "Largest decentralized exchange"
/**
 * Gives "DEX" in both branches, so the DeFi tab's Uniswap row reads the same in every locale,
 * unlike the featured and Trending rows, which use descUniswap.
 */
private fun descUniDex() = if (isAppLocaleZh()) "DEX" else "DEX"
private fun descAave() = if (isAppLocaleZh()) "借贷协议" else "Lending protocol"
private fun descPancake() = if (isAppLocaleZh()) "BSC 龙头 DEX" else "Leading BSC DEX"
/**
 * Same text in both branches. The DeFi tab uses this short form, while the featured and Trending
 * rows use descPancake.
 */
private fun descPancake2() = if (isAppLocaleZh()) "BSC DEX" else "BSC DEX"
private fun descOpenSea() = if (isAppLocaleZh()) "NFT 市场" else "NFT marketplace"
/**
 * Longer OpenSea text, used only in the NFT tab; the featured row uses descOpenSea instead.
 */
private fun descOpenSeaFull() = if (isAppLocaleZh()) "NFT 综合市场" else "All-in-one NFT marketplace"
private fun descLido() = if (isAppLocaleZh()) "流动性质押" else "Liquid staking"
private fun descCurve() = if (isAppLocaleZh()) "稳定币 DEX" else "Stablecoin DEX"
private fun descLens() = if (isAppLocaleZh()) "Web3 社交网络" else "Web3 social network"
/**
 * Short Lens text for the Social tab; the Trending tab uses descLens instead.
 */
private fun descLensShort() = if (isAppLocaleZh()) "Web3 社交" else "Web3 social"
private fun desc1inch() = if (isAppLocaleZh()) "DEX 聚合器" else "DEX aggregator"
private fun descBlur() = if (isAppLocaleZh()) "NFT 专业交易" else "Pro NFT trading"
private fun descMagicEden() = if (isAppLocaleZh()) "多链 NFT 市场" else "Multi-chain NFT market"
private fun descAxie() = if (isAppLocaleZh()) "链游元祖" else "Pioneer Web3 game"
private fun descIlluv() = if (isAppLocaleZh()) "3A 链游" else "AAA Web3 game"
private fun descFarcaster() = if (isAppLocaleZh()) "去中心化社交" else "Decentralized social"
/**
 * Used only by the ProScan entry in the Tools tab.
 */
private fun descProScan() = if (isAppLocaleZh()) "CallaVia 区块浏览器" else "CallaVia block explorer"
/**
 * DeBank and Zerion get identical text in each locale, since descZerion returns the same strings.
 */
private fun descDeBank() = if (isAppLocaleZh()) "DeFi 资产追踪" else "DeFi portfolio tracker"
private fun descZerion() = if (isAppLocaleZh()) "DeFi 资产追踪" else "DeFi portfolio tracker"
