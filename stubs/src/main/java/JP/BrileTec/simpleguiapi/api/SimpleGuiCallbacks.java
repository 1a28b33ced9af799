// Stand-in for SimpleGuiAPI's SimpleGuiCallbacks: what Save, Reset, Close and dropped files do.
package JP.BrileTec.simpleguiapi.api;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

public record SimpleGuiCallbacks(Runnable save, Runnable reset, Runnable close, Consumer<List<Path>> filesDropped) {
    public static SimpleGuiCallbacks of(Runnable save, Runnable reset, Runnable close, Consumer<List<Path>> filesDropped) {
        return new SimpleGuiCallbacks(save, reset, close, filesDropped);
    }
}
