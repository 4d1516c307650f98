/*
 * Adds no members, so it exposes exactly what IMChatHttpEntryPoint declares.
 */
package org.callavia.phoneos.ui.screen;

public interface HiltWrapper_IMChatHttpEntryPoint extends IMChatHttpEntryPoint {
}
