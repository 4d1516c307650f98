/*
 * Video card payload in which every field has a default, so JSON missing keys still parses and url
 * becomes an empty string.
 */
package org.callavia.phoneos.exchange.proai

import com.google.gson.annotations.SerializedName

/**
 * Thumbnail URL and template id are read from either snake_case or camelCase keys.
 */
data class VideoCardData(
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
    @SerializedName(value = "thumbnail_url", alternate = ["thumbnailUrl"])
    val thumbnailUrl: String? = null,
    @SerializedName(value = "template_id", alternate = ["templateId"])
    val templateId: String? = null,
    val duration: Int? = null,
)
