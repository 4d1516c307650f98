/*
 * Builds group invitations in two forms: a plain-text message sent through the system share
 * chooser, and a fixed-size poster bitmap. shareGroupInvite assembles the text and hands it to
 * shareText, which wraps it in a send intent and launches the chooser. generateDeepLink is the
 * only source of the invite link, so the text and the poster always carry the same link. The
 * poster is drawn on Dispatchers.Default and returned to the calling coroutine. The only shared
 * state is the link prefix constant.
 */
package org.callavia.phoneos.social

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ShareHelper {

    /**
     * The group ID is appended to this prefix exactly as given, with no encoding.
     */
    private const val DEEP_LINK_PREFIX = "probephone://group/"

    /**
     * Share a group invite via a text Intent.ACTION_SEND chooser.
     */
    fun shareGroupInvite(context: Context, group: GroupManager.GroupInfo) {
        val deepLink = generateDeepLink(group.groupID)
        // The message layout is a heading, a member line such as "Members: 3/200", an optional
        // introduction, a blank line, and then the link as the last line with no trailing newline.
        val shareText = buildString {
            appendLine("Join my Smile group \"${group.groupName}\" on Probe Phone!")
            appendLine("Members: ${group.memberCount}/${group.maxMemberCount}")
            // An empty introduction is skipped entirely, so no empty line appears before the
            // separating blank line.
            if (group.introduction.isNotEmpty()) {
                appendLine(group.introduction)
            }
            appendLine()
            append(deepLink)
        }
        // The title serves as both the email-style subject and the chooser heading.
        shareText(context, "Join ${group.groupName}", shareText)
    }

    /**
     * Share plain text via an Android share chooser.
     */
    fun shareText(context: Context, title: String, text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(sendIntent, title)
        // This flag lets the chooser start from a non-Activity context, such as the application
        // context, which Android otherwise rejects.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * Generate a deep link for a group.
     */
    fun generateDeepLink(groupId: String): String {
        // The result is plain concatenation, so an ID containing spaces or slashes ends up
        // verbatim in the link.
        return "$DEEP_LINK_PREFIX$groupId"
    }

    /**
     * Generate a poster bitmap for sharing a group invite.
     * Creates a 720x1024 portrait canvas with dark background,
     * group info, brand text, and the deep link.
     */
    suspend fun generateInvitePoster(context: Context, group: GroupManager.GroupInfo): Bitmap {
        // The CPU-bound drawing runs off the main thread. Callers must be in a coroutine, and they
        // own the returned bitmap.
        return withContext(Dispatchers.Default) {
            val width = 720
            val height = 1024
            // At 4 bytes per pixel, 720×1024 takes 2,949,120 bytes, about 2.8 MB per poster.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Dark background
            val bgPaint = Paint().apply {
                color = Color.parseColor("#0A0A0A")
                style = Paint.Style.FILL
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

            // Top accent bar
            val accentPaint = Paint().apply {
                color = Color.parseColor("#FF6B35")
                style = Paint.Style.FILL
            }
            // The bar is 8 px tall (y 40 to 48) and inset 40 px on each side, spanning x 40 to
            // 680.
            canvas.drawRoundRect(RectF(40f, 40f, width - 40f, 48f), 4f, 4f, accentPaint)

            // Brand text
            val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#FF6B35")
                textSize = 36f
                typeface = Typeface.DEFAULT_BOLD
            }
            canvas.drawText("Probe Phone", 40f, 110f, brandPaint)

            // Subtitle
            val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#888888")
                textSize = 24f
            }
            canvas.drawText("Smile Social Group Invite", 40f, 150f, subPaint)

            // Card area background
            val cardPaint = Paint().apply {
                color = Color.parseColor("#1A1A1A")
                style = Paint.Style.FILL
            }
            // The card spans x 40 to 680 and y 190 to 650. The border below reuses the same
            // rectangle, so both must change together.
            canvas.drawRoundRect(RectF(40f, 190f, width - 40f, 650f), 16f, 16f, cardPaint)

            // Card border
            val cardBorderPaint = Paint().apply {
                color = Color.parseColor("#2A2A2A")
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            canvas.drawRoundRect(RectF(40f, 190f, width - 40f, 650f), 16f, 16f, cardBorderPaint)

            // Group avatar placeholder circle
            val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#FF6B35")
                // Alpha is set after color because assigning color resets alpha. 40 of 255 makes
                // the circle a faint tint.
                alpha = 40
                style = Paint.Style.FILL
            }
            // x 360 is half the 720 width. The radius of 60 puts the circle between y 250 and 370.
            canvas.drawCircle(360f, 310f, 60f, avatarPaint)

            // Group initial
            val initialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#FF6B35")
                textSize = 40f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // An empty name falls back to "G". Char.uppercase returns a String and can yield more
            // than one character.
            val initial = group.groupName.firstOrNull()?.uppercase() ?: "G"
            canvas.drawText(initial, 360f, 325f, initialPaint)

            // Group name
            val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 32f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // The name is drawn on one line with no wrapping or shortening, so very long names run
            // past the canvas edges.
            canvas.drawText(group.groupName, 360f, 420f, namePaint)

            // Member count
            val memberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#888888")
                textSize = 22f
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("${group.memberCount} members / ${group.maxMemberCount} max", 360f, 460f, memberPaint)

            // Introduction (if any)
            if (group.introduction.isNotEmpty()) {
                val introPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#AAAAAA")
                    textSize = 20f
                    textAlign = Paint.Align.CENTER
                }
                // A 100-character introduction becomes its first 60 characters plus "...", 63 in
                // total. One of exactly 60 characters is kept whole.
                val intro = if (group.introduction.length > 60) group.introduction.substring(0, 60) + "..." else group.introduction
                canvas.drawText(intro, 360f, 510f, introPaint)
            }

            // Call to action
            val ctaPaint = Paint().apply {
                color = Color.parseColor("#FF6B35")
                style = Paint.Style.FILL
            }
            // The pill spans x 200 to 520 and is 55 px tall. A 28 px radius, about half the
            // height, rounds the ends fully.
            canvas.drawRoundRect(RectF(200f, 560f, width - 200f, 615f), 28f, 28f, ctaPaint)

            val ctaTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 24f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("Join Now", 360f, 596f, ctaTextPaint)

            // Deep link text
            val linkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#555555")
                textSize = 18f
                textAlign = Paint.Align.CENTER
            }
            // This uses the same link generator as the text share, so the poster and the message
            // match.
            canvas.drawText(generateDeepLink(group.groupID), 360f, 700f, linkPaint)

            // Footer
            val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#333333")
                textSize = 16f
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("Powered by Acme Labs", 360f, 980f, footerPaint)

            // The finished bitmap is the value of withContext and is handed back on the caller's
            // dispatcher.
            bitmap
        }
    }
}
