// Stand-in for the game class net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

/** A piece of chat text: literal or translated. */
public interface Component extends FormattedText {
    String getString();

    static Component literal(String text) {
        return new Literal(text);
    }

    static Component translatable(String key, Object... args) {
        return new Translatable(key, args);
    }

    record Literal(String text) implements Component {
        @Override
        public String getString() {
            return text;
        }
    }

    record Translatable(String key, Object[] args) implements Component {
        @Override
        public String getString() {
            return net.minecraft.locale.Language.getInstance().format(key, args);
        }
    }
}
