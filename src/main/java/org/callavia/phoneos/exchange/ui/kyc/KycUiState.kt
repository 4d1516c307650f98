/*
 * Immutable state of a KYC form: entered name and ID number, privacy consent, progress flags,
 * pending face check and error text.
 */
package org.callavia.phoneos.exchange.ui.kyc

import org.callavia.phoneos.exchange.model.UserInfo

/**
 * Every field has a default, so KycUiState() describes an empty, idle form with no user loaded.
 */
data class KycUiState(
    val userInfo: UserInfo? = null,
    val realName: String = "",
    val idCard: String = "",
    val privacyAgreed: Boolean = false,
    val isSubmitting: Boolean = false,
    val isCheckingVerify: Boolean = false,
    /** 非空表示有待进行的人脸核验 */
    val pendingFaceVerify: String? = null,
    val errorMsg: String? = null
)
