// Stand-in for the game class net.minecraft.world.level.block.entity.SignText.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

/** The four lines on one face of a sign. Immutable: setting a line gives a new text. */
public final class SignText {
    private static final int LINES = 4;
    private final Component[] messages;

    public SignText() {
        this(emptyLines());
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    private static Component[] emptyLines() {
        Component[] lines = new Component[LINES];
        Arrays.fill(lines, Component.literal(""));
        return lines;
    }

    public Component getMessage(int line) {
        return messages[line];
    }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Component line : messages) text.append('[').append(line.getString()).append(']');
        return text.toString();
    }
}
