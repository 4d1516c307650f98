package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

// ─────────────────────────────────────────────────────────────────────────────
// DATA MODELS
// ─────────────────────────────────────────────────────────────────────────────

data class DiscoverBanner(
    val title: String,
    val subtitle: String,
    @SerializedName("cta_label") val ctaLabel: String,
    @SerializedName("cta_url") val ctaUrl: String,
    @SerializedName("color_hex") val colorHex: String?,
)
