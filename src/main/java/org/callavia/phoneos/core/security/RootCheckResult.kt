package org.callavia.phoneos.core.security

/** Each root indicator [RootDetector.checkDetailed] found, and whether any was. */
data class RootCheckResult(
    val isRooted: Boolean,
    val hasRootBinaries: Boolean,
    val hasRootPackages: Boolean,
    val hasTestKeys: Boolean,
    val isWritableSystem: Boolean,
)
