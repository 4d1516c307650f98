/*
 * A default key function that returns null for every item.
 */
package org.callavia.phoneos.social.meeting

private val itemsDefaultKey: (Any?) -> Any? = { null }
