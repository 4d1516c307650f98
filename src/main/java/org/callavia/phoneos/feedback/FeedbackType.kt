/*
 * Fixed feedback categories; each key is the string saved with a submission.
 */
package org.callavia.phoneos.feedback

enum class FeedbackType(val key: String) {
    BUG("BUG"),
    FEATURE("FEATURE"),
    EXPERIENCE("EXPERIENCE"),
    OTHER("OTHER"),
}
