package com.welrenor.mobile.core

/**
 * Names of the preferences, key alias and partitions used for the current account scope.
 */
data class AccountStorageScope(
    val inPlaceTrial: Boolean,
    val keepTrialStorageUrl: Boolean = inPlaceTrial,
) {
    val prefsName: String = if (inPlaceTrial) "config-product" else "config"
    val keyAlias: String = if (inPlaceTrial) "welrenor-device-token-product" else "welrenor-device-token"
    val unboundPartition: String = if (inPlaceTrial) "product-unbound" else "unbound"
    val legacyPartition: String = if (inPlaceTrial) "product-legacy" else "legacy"

    // Maps the default base URL to its trial path when the trial storage URL is kept.
    fun storageUrl(baseUrl: String): String =
        if (keepTrialStorageUrl && baseUrl.trimEnd(*charArrayOf()) == "https://sync.example") {
            "https://sync.example/trial"
        } else {
            baseUrl
        }
}
