/*
 * Runs the screen antialiasing passes for each frame in three calls on the method_1522 target.
 * beforeFrame sizes the target for the mode and begins DLAA state, afterWorld resolves SSAA or
 * runs DLAA, and afterFrame applies the remaining shader-based modes. ssaaWindowWidth and
 * ssaaWindowHeight carry the native size from beforeFrame to afterWorld, so those calls must run
 * in that order within a frame. APPLIED_MODES only limits logging, so that each mode is logged
 * once.
 */
package JP.BrileTec.font.client;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontScreenAntialiasing {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-screen-aa");
    private static final int SSAA_SCALE = 2;
    private static final Set<FontAntialiasingMode> APPLIED_MODES = EnumSet.noneOf(FontAntialiasingMode.class);

    /**
     * Native window size saved while SSAA enlarges it. Zero means nothing is saved, and afterWorld
     * then reads method_4489 and method_4506 instead.
     */
    private static int ssaaWindowWidth;
    private static int ssaaWindowHeight;

    private FontScreenAntialiasing() {
    }

    public static void beforeFrame(class_310 client) {
        if (client == null || client.method_22683() == null) {
            return;
        }

        class_276 target = client.method_1522();
        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        // Scaling applies only when field_1687 is set and method_18506 returns null; otherwise the
        // scale stays 1.
        boolean scaleWorldFrame = client.field_1687 != null
                && client.method_18506() == null
                && mode == FontAntialiasingMode.SSAA;
        int scale = scaleWorldFrame ? SSAA_SCALE : 1;
        // Sizes are clamped to at least 1. With SSAA_SCALE 2, a 1920x1080 window gives a 3840x2160
        // target.
        int nativeWidth = Math.max(1, client.method_22683().method_4489());
        int nativeHeight = Math.max(1, client.method_22683().method_4506());
        int width = nativeWidth * scale;
        int height = nativeHeight * scale;

        if (scaleWorldFrame) {
            // Remember the native size and enlarge the window's framebuffer size until afterWorld resolves it
            ssaaWindowWidth = nativeWidth;
            ssaaWindowHeight = nativeHeight;
            client.method_22683().method_35642(width);
            client.method_22683().method_35643(height);
        }

        // method_1234 runs only when the size differs, so steady frames skip it. If the resize
        // fails, it is logged and the frame keeps the old size.
        if (target.field_1482 != width || target.field_1481 != height) {
            try {
                target.method_1234(width, height, class_310.field_1703);
            } catch (RuntimeException e) {
                LOGGER.warn("Could not resize the main framebuffer for {}", mode.id, e);
            }
        }
        if (scaleWorldFrame) {
            target.method_1235(true);
        }
        // DLAA state uses the target's actual size, which can differ from width and height after a
        // failed resize.
        DlaaFrameState.begin(client, target.field_1482, target.field_1481);

        // The SSAA log requires the new size to have taken effect, so a failed resize is never
        // reported as applied.
        if (scaleWorldFrame
                && target.field_1482 == width
                && target.field_1481 == height
                && APPLIED_MODES.add(FontAntialiasingMode.SSAA)) {
            LOGGER.info("Applied screen antialiasing mode {} at {}x{}", FontAntialiasingMode.SSAA.id, width, height);
        }
    }

    public static Matrix4f jitterProjection(Matrix4f projection) {
        return DlaaFrameState.jitterProjection(projection);
    }

    public static void afterWorld(class_310 client) {
        // Without field_1687, or with method_18506 returning non-null, the DLAA state begun in
        // beforeFrame is dropped.
        if (client == null || client.field_1687 == null || client.method_18506() != null) {
            DlaaFrameState.cancel();
            return;
        }

        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        class_276 target = client.method_1522();
        if (mode == FontAntialiasingMode.SSAA) {
            DlaaFrameState.cancel();
            // Restores the window sizes enlarged in beforeFrame, then clears the saved size so a
            // later frame cannot reuse it.
            int nativeWidth = ssaaWindowWidth > 0 ? ssaaWindowWidth : client.method_22683().method_4489();
            int nativeHeight = ssaaWindowHeight > 0 ? ssaaWindowHeight : client.method_22683().method_4506();
            SsaaSupport.resolve(target, nativeWidth, nativeHeight);
            client.method_22683().method_35642(nativeWidth);
            client.method_22683().method_35643(nativeHeight);
            ssaaWindowWidth = 0;
            ssaaWindowHeight = 0;
            return;
        }
        if (mode == FontAntialiasingMode.DLAA) {
            try {
                // DLAA counts as applied only when capture returns a frame. Failures, including
                // LinkageError, leave the frame as rendered.
                DlaaFrameInfo frame = DlaaFrameState.capture(client);
                if (frame != null) {
                    DlaaSupport.process(target, frame);
                    APPLIED_MODES.add(FontAntialiasingMode.DLAA);
                }
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("NVIDIA NGX DLAA failed; leaving the current frame unfiltered", e);
            }
            return;
        }
        DlaaFrameState.cancel();
    }

    public static void afterFrame(class_310 client) {
        if (client == null || client.method_18506() != null) {
            return;
        }

        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        // SSAA and DLAA were handled in afterWorld, so they skip the shader pass.
        if (mode == FontAntialiasingMode.SSAA || mode == FontAntialiasingMode.DLAA) {
            return;
        }

        class_276 target = client.method_1522();
        DlaaFrameState.cancel();
        // DlaaSupport is shut down on every frame that uses a shader-based mode.
        DlaaSupport.shutdown();
        try {
            ScreenShaderSupport.apply(target, mode);
            if (APPLIED_MODES.add(mode)) {
                LOGGER.info("Applied screen antialiasing mode {}", mode.id);
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Screen antialiasing pass {} failed; leaving the current frame unfiltered", mode.id, e);
        }
    }
}
