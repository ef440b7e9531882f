/*
 * Fixes for this game version what the preview can draw, and passes the flags to
 * PreviewCapabilities in their declared order with a fixed false last.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

import dev.ixdevan.swinginglanterns.client.ui.preview.PreviewCapabilities;

// What the preview can draw on this game version.
public final class PreviewVersion {
	public static final boolean BLOCK_ENTITY_PARTS = true;

	public static final boolean SIGN_TEXT = true;

	public static final boolean SIGN_BOARD_IS_BLOCK_MODEL = false;

	public static final PreviewCapabilities CAPABILITIES = new PreviewCapabilities(
			BLOCK_ENTITY_PARTS, SIGN_TEXT, SIGN_BOARD_IS_BLOCK_MODEL, false);

	private PreviewVersion() {}
}
