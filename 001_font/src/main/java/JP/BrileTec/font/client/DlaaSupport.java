/*
 * Reports whether DLAA can be used; isAvailable always returns false, so DLAA is never offered.
 */
package JP.BrileTec.font.client;

public final class DlaaSupport {
    private DlaaSupport() {
    }

    public static boolean isAvailable() {
        return false;
    }
}
