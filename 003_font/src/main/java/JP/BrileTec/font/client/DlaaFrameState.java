/*
 * Holds process-wide frame state for DLAA sub-pixel jitter. A frame calls begin to pick the next
 * jitter offset, then jitterProjection to shift a projection matrix and remember the shifted copy.
 * It then calls capture to turn that copy plus the camera into a DlaaFrameInfo, or cancel to drop
 * it. Jitter is zero whenever client or client.field_1687 is null or the effective mode is not
 * DLAA.
 */
package JP.BrileTec.font.client;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class DlaaFrameState {
    /**
     * Phase advances only on DLAA frames and cycles through Halton indices 1 to 8 before
     * repeating.
     */
    private static final int PHASE_COUNT = 8;
    private static int phase;
    private static int width;
    private static int height;
    private static float jitterX;
    private static float jitterY;
    private static Matrix4f jitteredProjection;

    private DlaaFrameState() {
    }

    static void begin(class_310 client, int frameWidth, int frameHeight) {
        width = frameWidth;
        height = frameHeight;
        // Cleared every frame, so capture only succeeds after a jitterProjection call made since
        // this begin.
        jitteredProjection = null;
        if (client == null || client.field_1687 == null
                || FontRuntime.getEffectiveAntialiasingMode() != FontAntialiasingMode.DLAA) {
            jitterX = 0f;
            jitterY = 0f;
            return;
        }
        // Sub-pixel jitter from a Halton (2, 3) sequence, centred on the pixel.
        phase = (phase + 1) % PHASE_COUNT;
        // Example: on the first DLAA frame phase becomes 1, so index 2 gives halton 0.25 and 2/3,
        // and the jitter is (-0.25, about +0.167) pixels.
        jitterX = halton(phase + 1, 2) - 0.5f;
        jitterY = halton(phase + 1, 3) - 0.5f;
    }

    static Matrix4f jitterProjection(Matrix4f projection) {
        if (projection == null || width <= 0 || height <= 0
                || FontRuntime.getEffectiveAntialiasingMode() != FontAntialiasingMode.DLAA) {
            return projection;
        }
        // Offset the projection by the jitter, converted from pixels to clip space.
        Matrix4f result = new Matrix4f(projection);
        // These entries add a term proportional to view-space z, which the perspective divide
        // turns into a constant screen shift of 2*jitter/size in NDC; for example, width 1920 and
        // jitterX -0.25 add about -0.00026.
        result.m20(result.m20() + 2f * jitterX / Math.max(1, width));
        result.m21(result.m21() + 2f * jitterY / Math.max(1, height));
        jitteredProjection = new Matrix4f(result);
        return result;
    }

    static DlaaFrameInfo capture(class_310 client) {
        if (client == null || client.field_1687 == null || jitteredProjection == null) {
            return null;
        }
        class_4184 camera = client.field_1773.method_19418();
        class_243 position = camera.method_19326();
        Quaternionf rotation = new Quaternionf(camera.method_23767()).conjugate();
        // The view matrix holds rotation only; the camera position travels separately as doubles,
        // so viewProjection works on camera-relative coordinates.
        Matrix4f view = new Matrix4f().rotation(rotation);
        DlaaFrameInfo result = new DlaaFrameInfo(
                new Matrix4f(jitteredProjection).mul(view), position.field_1352,
                position.field_1351, position.field_1350, jitterX, jitterY, client.field_1687);
        jitteredProjection = null;
        return result;
    }

    static void cancel() {
        jitteredProjection = null;
    }

    /**
     * Radical inverse: the base-digits of index are mirrored behind the point, so index 3 in base
     * 2 gives 0.5 + 0.25 = 0.75, and index 1 in base 3 gives 1/3.
     */
    static float halton(int index, int base) {
        float value = 0f;
        float fraction = 1f;
        int current = index;
        while (current > 0) {
            fraction /= base;
            value += fraction * (current % base);
            current /= base;
        }
        return value;
    }
}
