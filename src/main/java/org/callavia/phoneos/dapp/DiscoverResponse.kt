/*
 * Holds the discovery payload; the by_category JSON object maps category names to their dapp
 * lists.
 */
package org.callavia.phoneos.dapp

import com.google.gson.annotations.SerializedName

data class DiscoverResponse(
    val banner: DiscoverBanner?,
    val featured: List<DiscoverDappDto>,
    val categories: List<String>,
    @SerializedName("by_category") val byCategory: Map<String, List<DiscoverDappDto>>,
)
