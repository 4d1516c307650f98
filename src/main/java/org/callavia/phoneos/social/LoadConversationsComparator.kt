/*
 * Orders conversations newest first by comparing latestMsgSendTime with the arguments swapped, so
 * the larger time sorts earlier.
 */
package org.callavia.phoneos.social

import io.openim.android.sdk.models.ConversationInfo

import java.util.Comparator

internal class LoadConversationsComparator : Comparator<ConversationInfo> {
    override fun compare(a: ConversationInfo, b: ConversationInfo): Int =
        compareValues(b.latestMsgSendTime, a.latestMsgSendTime)
}
