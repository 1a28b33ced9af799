/*
 * Public entry point that decides whether NGX DLAA can run and applies it to a render target.
 * process checks availability, keeps one DlaaInteropSession sized to the target and recreates it
 * on a size change, then runs it. Any failure tears the session down and disables DLAA for the
 * rest of the run.
 */
package JP.BrileTec.font.client;

import java.util.Locale;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DlaaSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-dlaa");
    private static volatile DlaaInteropSession session;
    private static volatile boolean successReported;
    /**
     * Once set by a failed process call, this makes isAvailable return false for the rest of the
     * run.
     */
    private static volatile boolean runtimeFailed;

    private DlaaSupport() {
    }

    /**
     * Requires Windows, an os.arch containing 64, a current GL context, an NVIDIA renderer string,
     * WGL_NV_DX_interop2 and a loadable bridge. The bridge is checked last, so cheaper checks
     * short-circuit it, and any exception counts as unavailable.
     */
    public static boolean isAvailable() {
        if (runtimeFailed
                || !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows")
                || !System.getProperty("os.arch", "").contains("64")) {
            return false;
        }
        try {
            if (GL.getCapabilities() == null) {
                return false;
            }
            String renderer = GL11.glGetString(GL11.GL_RENDERER);
            return renderer != null
                    && renderer.toLowerCase(Locale.ROOT).contains("nvidia")
                    && GL.getCapabilitiesWGL() != null
                    && GL.getCapabilitiesWGL().WGL_NV_DX_interop2
                    && DlaaNativeBridge.load();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    static void process(class_276 target, DlaaFrameInfo frame) {
        try {
            if (!isAvailable()) {
                throw new IllegalStateException("NGX DLAA is unavailable: "
                        + DlaaNativeBridge.loadError());
            }
            int width = target.field_1482;
            int height = target.field_1481;
            DlaaInteropSession active = session;
            // A size change discards the old session, because its shared textures are fixed at
            // creation.
            if (active == null || active.width != width || active.height != height) {
                shutdown();
                active = new DlaaInteropSession(width, height);
                session = active;
                LOGGER.info("Initialized NVIDIA NGX DLAA at {}x{}", width, height);
            }
            active.process(target.method_30277(), target.method_30278(), frame);
            if (!successReported) {
                LOGGER.info("Evaluated NVIDIA NGX DLAA in FontMOD");
                successReported = true;
            }
        } catch (RuntimeException | LinkageError failure) {
            runtimeFailed = true;
            // The failure is rethrown after cleanup, so callers still see it.
            shutdown();
            throw failure;
        }
    }

    static void shutdown() {
        // The field is cleared before close, so no caller picks up a session that is being closed.
        DlaaInteropSession active = session;
        session = null;
        if (active != null) {
            active.close();
        }
    }
}
