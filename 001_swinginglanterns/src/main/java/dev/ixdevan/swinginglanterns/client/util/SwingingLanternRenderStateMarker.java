/*
 * Declares no members, so implementing it does nothing but tag a type.
 */
package dev.ixdevan.swinginglanterns.client.util;

public interface SwingingLanternRenderStateMarker {
}
