/*
 * Outcomes of an invite-code check: accepted, rejected, blank input, or a network failure.
 */
package org.callavia.phoneos.invite

sealed class InviteResult {
    data object Success : InviteResult()
    data object Invalid : InviteResult()
    data object Empty : InviteResult()
    data object NetworkError : InviteResult()
}
