/*
 * Draws circular avatars: LetterAvatar shows the first character of a name on a background colour
 * picked from a fixed palette by the name's hash. GroupAvatar passes through to LetterAvatar when
 * a face URL is given and otherwise shows a group icon on a fixed background.
 */
package org.callavia.phoneos.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LetterAvatar(
    name: String?,
    faceURL: String? = null,
    size: Dp = 48.dp,
    isGroup: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // A null, empty or whitespace-only name falls back to a one-character placeholder, so
    // displayName is never empty and first() below always has a character.
    val displayName = name?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (isGroup) "群" else "?"
    val firstChar = displayName.first().toString()
    // The colour comes only from displayName, so the same name always gets the same colour.
    val bg = colorFor(displayName)

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Both branches currently show the initial letter.
        if (!faceURL.isNullOrBlank()) {
            Text(
                text = firstChar,
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Text(
                text = firstChar,
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

private fun colorFor(name: String): Color {
    val palette = listOf(
        Color(0xFFE8946A),
        Color(0xFFB088E0),
        Color(0xFF6FB7B0),
        Color(0xFFE4A7A1),
        Color(0xFFA8C470),
        Color(0xFF7DA8E0),
    )
    // The hash is widened to Long before negating, because negating Int.MIN_VALUE as an Int stays
    // negative. For example, -7 becomes 7, and 7 % 6 = 1 picks the second colour.
    val hash = name.hashCode().toLong().let { if (it < 0) -it else it }
    return palette[(hash % palette.size).toInt()]
}

@Composable
fun GroupAvatar(
    groupName: String?,
    faceURL: String? = null,
    size: Dp = 48.dp,
    modifier: Modifier = Modifier,
) {
    if (!faceURL.isNullOrBlank()) {
        // isGroup makes a blank group name fall back to "群" rather than "?".
        LetterAvatar(groupName, faceURL, size, isGroup = true, modifier = modifier)
    } else {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(Color(0xFFFFE4D0)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon fills 60% of the circle, so a 48.dp avatar gets a 28.8.dp icon.
            Icon(
                imageVector = Icons.Filled.Group,
                contentDescription = null,
                modifier = Modifier.size(size * 0.6f),
                tint = Color(0xFFF69155),
            )
        }
    }
}
