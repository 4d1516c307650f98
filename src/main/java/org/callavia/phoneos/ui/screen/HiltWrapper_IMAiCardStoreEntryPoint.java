/*
 * Adds no members, so it exposes exactly what IMAiCardStoreEntryPoint declares.
 */
package org.callavia.phoneos.ui.screen;

public interface HiltWrapper_IMAiCardStoreEntryPoint extends IMAiCardStoreEntryPoint {
}
