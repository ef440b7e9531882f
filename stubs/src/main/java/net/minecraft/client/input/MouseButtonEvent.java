// Stand-in for the game class net.minecraft.client.input.MouseButtonEvent.
package net.minecraft.client.input;

/** A mouse button going down or up at a GUI position; {@code modifiers} are GLFW modifier bits. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
