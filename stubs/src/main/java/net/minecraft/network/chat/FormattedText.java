// Stand-in for the game class net.minecraft.network.chat.FormattedText.
package net.minecraft.network.chat;

/** Text that can be measured and drawn: here, plain characters. */
public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
