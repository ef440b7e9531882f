// Stand-in for the game class net.minecraft.client.resources.language.LanguageManager.
package net.minecraft.client.resources.language;

/** Which language the client shows. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
