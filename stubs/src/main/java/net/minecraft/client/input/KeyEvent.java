// Stand-in for the game class net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

/** A key press in GLFW numbering: key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
