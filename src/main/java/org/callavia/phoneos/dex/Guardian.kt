/*
 * One guardian: id, display name, kind label, online flag, avatar.
 */
package org.callavia.phoneos.dex

data class Guardian(val id: String, val name: String, val kind: String, val online: Boolean, val avatar: String)
