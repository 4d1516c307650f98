/*
 * Shows a short toast saying the meeting has ended, then immediately invokes onLeave.
 */
package org.callavia.phoneos.social.meeting

import android.content.Context
import android.widget.Toast

internal fun showMeetingEndedAndLeave(context: Context, onLeave: () -> Unit) {
    Toast.makeText(context, "会议已结束", Toast.LENGTH_SHORT).show()
    onLeave()
}
