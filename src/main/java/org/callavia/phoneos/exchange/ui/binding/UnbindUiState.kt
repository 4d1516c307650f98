/*
 * Holds the unbind form's inputs, request flags, response and error as one immutable state, and
 * derives the format check and the two gates for sending a code and submitting; both gates require
 * a non-blank account that passes the format check for the current account type.
 */
package org.callavia.phoneos.exchange.ui.binding

import org.callavia.phoneos.exchange.model.UnbindWalletResponse

/** UI state for the unbind page. */
data class UnbindUiState(
    val accountType: BindingAccountType = BindingAccountType.Mobile,
    val countryCode: String = "86",
    val account: String = "",
    val verifyCode: String = "",
    val codeCountdown: Int = 0,
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val result: UnbindWalletResponse? = null,
    val errorMsg: String? = null,
) {
    /** Mobile: 7–15 digits only; email: contains "@" and "." and is at least 5 chars. */
    val isAccountFormatValid: Boolean
        get() = when (accountType) {
            // An empty account passes the digit test trivially but fails the length range; a
            // leading "+" fails the digit test.
            BindingAccountType.Mobile ->
                account.all { it.isDigit() } && account.length in 7..15
            BindingAccountType.Email ->
                account.contains("@") && account.contains(".") && account.length >= 5
        }

    /**
     * Any nonzero countdown blocks resending until it is back to exactly 0.
     */
    val canSendCode: Boolean get() = !isSendingCode && codeCountdown == 0 &&
        account.isNotBlank() && isAccountFormatValid
    /**
     * Only the code's length is checked, so any six characters pass, not just six digits.
     */
    val canSubmit: Boolean get() = !isSubmitting && account.isNotBlank() &&
        verifyCode.length == 6 && isAccountFormatValid
}
