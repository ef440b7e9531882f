// Stand-in for the game class net.minecraft.client.input.CharacterEvent.
package net.minecraft.client.input;

/** One typed character (a Unicode code point) with the modifier bits held. */
public record CharacterEvent(int codepoint, int modifiers) {
}
