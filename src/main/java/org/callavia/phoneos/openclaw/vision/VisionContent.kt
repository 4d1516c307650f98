/*
 * One message part, either text or an image URL, serialized with key "image_url".
 */
package org.callavia.phoneos.openclaw.vision

import com.google.gson.annotations.SerializedName

data class VisionContent(
    val type: String,
    val text: String? = null,
    @SerializedName("image_url")
    val imageUrl: ImageUrl? = null
)
