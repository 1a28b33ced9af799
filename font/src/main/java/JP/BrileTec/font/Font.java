/*
 * Holds the mod ID, used as the namespace for resources and key identifiers.
 */
package JP.BrileTec.font;

/**
 * モジュール共通の定数。
 */
public final class Font {
    /** このモジュールが使用する一意なModID。 */
    public static final String MOD_ID = "font";

    public static void init() {
    }
}
