/*
 * Adds no members, so it exposes exactly what RedPacketHttpEntryPoint declares.
 */
package org.callavia.phoneos.ui.screen;

public interface HiltWrapper_RedPacketHttpEntryPoint extends RedPacketHttpEntryPoint {
}
