/*
 * Defines five fixed activity kinds as enum constants, ordered by declaration.
 */
package org.callavia.phoneos.ui.screen

enum class ActivityType { RECEIVE, SEND, SWAP, BRIDGE, CONTRACT }
