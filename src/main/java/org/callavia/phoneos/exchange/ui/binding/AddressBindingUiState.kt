/*
 * Holds the immutable form state for binding by mobile number or email, and derives whether the
 * buttons are enabled. Both canSendCode and canSubmit require isAccountFormatValid, so a malformed
 * account disables both buttons.
 */
package org.callavia.phoneos.exchange.ui.binding

import org.callavia.phoneos.exchange.model.BindWalletResponse

data class AddressBindingUiState(
    val accountType: BindingAccountType = BindingAccountType.Mobile,
    val countryCode: String = "86",
    val account: String = "",
    val verifyCode: String = "",
    /** 发送验证码倒计时，0 表示可重新发送 */
    val codeCountdown: Int = 0,
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val boundResult: BindWalletResponse? = null,
    val errorMsg: String? = null,
    val errorCode: Int = 0,
) {
    /** 发送验证码按钮是否可用 */
    val canSendCode: Boolean
        get() = !isSendingCode && codeCountdown == 0 && account.isNotBlank() && isAccountFormatValid()

    /** 确认绑定按钮是否可用 */
    val canSubmit: Boolean
        get() = !isSubmitting && account.isNotBlank() && verifyCode.length == 6 && isAccountFormatValid()

    fun isAccountFormatValid(): Boolean = when (accountType) {
        // Digits only and 7 to 15 long: a 6-digit number fails, and an empty account passes all{}
        // but fails the length check.
        BindingAccountType.Mobile -> account.all { it.isDigit() } && account.length in 7..15
        // Checks only for an @ and a dot anywhere plus at least 5 characters, so "a.b@c" passes.
        BindingAccountType.Email -> account.contains("@") && account.contains(".") && account.length >= 5
    }
}
