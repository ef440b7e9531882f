/*
 * Adds no members and behaves exactly as TintingRenderCommandQueue.
 */
package dev.ixdevan.swinginglanterns.client.ui.platform;

public final class TintedRenderCommandQueue extends TintingRenderCommandQueue {
}
