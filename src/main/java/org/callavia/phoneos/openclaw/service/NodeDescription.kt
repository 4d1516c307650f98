package org.callavia.phoneos.openclaw.service

import android.graphics.Rect

/**
 * One node of the on-screen UI as the accessibility service reads it, with its bounds so the model can
 * pick tap coordinates.
 */
data class NodeDescription(
    val text: String,
    val contentDescription: String,
    val isClickable: Boolean,
    val isEditable: Boolean,
    val bounds: Rect,
) {
    fun toDescription(): String = buildString {
        append("[")
        append(listOfNotNull("clickable".takeIf { isClickable }, "editable".takeIf { isEditable }).joinToString(","))
        append("] ")
        if (text.isNotEmpty()) append("text=\"").append(text).append("\" ")
        if (contentDescription.isNotEmpty()) append("desc=\"").append(contentDescription).append("\" ")
        append("bounds=(${bounds.left},${bounds.top},${bounds.right},${bounds.bottom})")
        append(" center=(${bounds.centerX()},${bounds.centerY()})")
    }
}
