// Stand-in for SimpleGuiAPI's SimpleGuiTab: a tab of a settings screen; the "all" tab shows every tab's entries.
package JP.BrileTec.simpleguiapi.api;

public record SimpleGuiTab(String id, String translationKey, int columns, boolean showsAll) {
    public static SimpleGuiTab of(String id, String translationKey, int columns) {
        return new SimpleGuiTab(id, translationKey, columns, false);
    }

    public static SimpleGuiTab allTab(String id, String translationKey, int columns) {
        return new SimpleGuiTab(id, translationKey, columns, true);
    }
}
