// The stand-in game's output: what the game and the mod did, one line each.
package standin;

public final class Log {
    private Log() {}

    public static void line(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
