/*
 * Adds no members, so it exposes exactly what VoiceMeetingHttpEntryPoint declares.
 */
package org.callavia.phoneos.social.meeting;

public interface HiltWrapper_VoiceMeetingHttpEntryPoint extends VoiceMeetingHttpEntryPoint {
}
