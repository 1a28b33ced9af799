/*
 * Holds the mod id constant; the private constructor blocks instances.
 */
package JP.BrileTec.font;

public final class Font {
    public static final String MOD_ID = "font";

    private Font() {
    }
}
