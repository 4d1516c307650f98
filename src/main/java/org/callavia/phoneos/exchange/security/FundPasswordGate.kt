package org.callavia.phoneos.exchange.security

import org.callavia.phoneos.exchange.repository.ExchangeRepository

private suspend fun resetFundPassword(
    repository: ExchangeRepository,
    newPwd: String,
    vault: FundPasswordVault,
    onReset: (String) -> Unit,
    setNewPwdVisible: (Boolean) -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setError: (String) -> Unit,
    failedMessage: String,
) {
    // On success the new password is cached in the vault before it is hidden and onReset runs.
    repository.resetFundPasswordByWalletSign(newPwd).fold(
        onSuccess = {
            vault.store(newPwd)
            setNewPwdVisible(false)
            onReset(newPwd)
        },
        onFailure = {
            setSubmitting(false)
            // 技术性错误信息（网络、异常堆栈等）不直接展示给用户，改用默认提示
            setError(it.message?.trim()?.takeIf(String::isNotBlank)?.let { m ->
                val safe = !Regex("(?i)http|exception|timeout|timed out|socket|unknownhost|ssl|cleartext| null |^null$|stack").containsMatchIn(
                    m
                )
                if (safe) m else failedMessage
            } ?: failedMessage)
        },
    )
}
