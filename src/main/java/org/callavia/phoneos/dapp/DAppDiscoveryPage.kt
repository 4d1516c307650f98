/*
 * Holds one discovery screen: optional banner, featured entries, tab names, per-tab lists.
 */
package org.callavia.phoneos.dapp

data class DAppDiscoveryPage(
    val banner: DAppBanner?,
    val featured: List<DAppDiscoveryEntry>,
    val categories: List<String>,
    val byCategory: Map<String, List<DAppDiscoveryEntry>>,
)
