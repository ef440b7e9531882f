// Stand-in for the game class net.minecraft.client.OptionInstance.
package net.minecraft.client;

/** One client option and its value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
