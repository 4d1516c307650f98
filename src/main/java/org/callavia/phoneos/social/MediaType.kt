/*
 * Names eight media kinds, TEXT through UNKNOWN, whose declaration order sets each ordinal.
 */
package org.callavia.phoneos.social

enum class MediaType {
    TEXT,
    IMAGE,
    VOICE,
    VIDEO,
    FILE,
    AT_TEXT,
    LOCATION,
    UNKNOWN
}
