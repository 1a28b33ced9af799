/*
 * Hooks the custom antialiasing modes into each frame. beforeFrame sizes the main target, doubling
 * it for SSAA while field_1687 is set and no loading overlay shows, and starts DLAA frame
 * tracking. afterWorld resolves SSAA back to window size, runs DLAA, or cancels the DLAA frame.
 * afterFrame shuts DLAA down for every other mode and applies a post-effect chain for FXAA, SMAA,
 * TAA or MSAA. The main target and the overlay are found by reflection once and the accessors
 * cached.
 */
package JP.BrileTec.font.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontScreenAntialiasing {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-screen-aa");

    private static final int SSAA_SCALE = 2;
    private static volatile TargetAccessor targetAccessor;
    private static volatile OverlayAccessor overlayAccessor;
    /**
     * Records which modes have already logged success, so each mode logs its success message once
     * per run.
     */
    private static final Set<FontAntialiasingMode> APPLIED_MODES = EnumSet.noneOf(FontAntialiasingMode.class);

    private FontScreenAntialiasing() {
    }

    public static void beforeFrame(class_310 client) {
        if (client == null || client.method_22683() == null) {
            return;
        }

        class_276 target = mainTarget(client);
        // The SSAA scale applies only with field_1687 set and no overlay. A 1920x1080 window then
        // becomes a 3840x2160 target; otherwise the target matches the window.
        int scale = client.field_1687 != null
                && !isLoadingOverlayVisible(client)
                && FontRuntime.getEffectiveAntialiasingMode() == FontAntialiasingMode.SSAA
                ? SSAA_SCALE : 1;
        // Math.max keeps each dimension at least 1 when the window reports zero size.
        int width = Math.max(1, client.method_22683().method_4489() * scale);
        int height = Math.max(1, client.method_22683().method_4506() * scale);
        if (target.field_1482 != width || target.field_1481 != height) {
            try {
                target.method_1234(width, height);
            } catch (RuntimeException exception) {
                LOGGER.warn("Could not resize the main target for {}", FontRuntime.getEffectiveAntialiasingMode().id, exception);
            }
        }
        DlaaFrameState.begin(client, target.field_1482, target.field_1481);
        // Logged only when the resize really took effect and SSAA has not been logged before.
        if (scale == SSAA_SCALE && target.field_1482 == width && target.field_1481 == height
                && APPLIED_MODES.add(FontAntialiasingMode.SSAA)) {
            LOGGER.info("Applied screen antialiasing mode ssaa at {}x{}", width, height);
        }
    }

    public static Matrix4f jitterLegacyProjection(Matrix4f projection) {
        return DlaaFrameState.jitterLegacyProjection(projection);
    }

    public static void afterWorld(class_310 client) {
        // Without field_1687, or with an overlay showing, any DLAA frame begun in beforeFrame is
        // cancelled so none is left pending.
        if (client == null || client.field_1687 == null || isLoadingOverlayVisible(client)) {
            DlaaFrameState.cancel();
            return;
        }
        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        if (mode == FontAntialiasingMode.SSAA) {
            DlaaFrameState.cancel();
            // Passing the window size resolves the doubled target down to it.
            SsaaSupport.resolve(mainTarget(client), client.method_22683().method_4489(), client.method_22683().method_4506());
            return;
        }
        if (mode != FontAntialiasingMode.DLAA) {
            DlaaFrameState.cancel();
            return;
        }
        try {
            DlaaFrameInfo frame = DlaaFrameState.capture(client);
            if (frame != null) {
                DlaaSupport.process(mainTarget(client), frame);
            }
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("NVIDIA NGX DLAA failed; leaving the current frame unfiltered", exception);
        }
    }

    public static void afterFrame(class_310 client) {
        if (client == null || isLoadingOverlayVisible(client)) {
            return;
        }

        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        if (mode == FontAntialiasingMode.DLAA) {
            // DLAA keeps its session across frames; every other mode releases it here.
            return;
        }
        DlaaSupport.shutdown();
        class_2960 effectId = effectId(mode);
        // SSAA, and any other mode without an effect id, gets no post pass.
        if (effectId == null) {
            return;
        }

        try {
            class_279 chain = client.method_62887().method_62941(effectId, Set.of(class_279.field_53104));
            if (chain != null) {
                chain.method_1258(mainTarget(client), class_9922.field_52741);
                if (APPLIED_MODES.add(mode)) {
                    LOGGER.info("Applied screen antialiasing mode {}", mode.id);
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Screen antialiasing pass {} failed; leaving the current frame unfiltered", effectId, exception);
        }
    }

    private static class_276 mainTarget(class_310 client) {
        // The accessor is cached after the first successful lookup. If the lookup throws, nothing
        // is cached and the next call searches again.
        TargetAccessor accessor = targetAccessor;
        if (accessor == null) {
            accessor = findTargetAccessor(client);
            targetAccessor = accessor;
        }
        try {
            return accessor.get(client);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not access Minecraft's main render target", exception);
        }
    }

    private static TargetAccessor findTargetAccessor(class_310 client) {
        // Public no-argument methods on the client are tried first, then on field_1773, and
        // finally any declared class_276 field on either; the first match wins.
        for (String name : new String[]{"getMainRenderTarget", "mainRenderTarget"}) {
            try {
                Method method = client.getClass().getMethod(name);
                if (class_276.class.isAssignableFrom(method.getReturnType())) {
                    return instance -> (class_276) method.invoke(instance);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (String name : new String[]{"mainRenderTarget", "getMainRenderTarget"}) {
            try {
                Method method = client.field_1773.getClass().getMethod(name);
                if (class_276.class.isAssignableFrom(method.getReturnType())) {
                    return instance -> (class_276) method.invoke(instance.field_1773);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (Object owner : new Object[]{client, client.field_1773}) {
            for (Field field : owner.getClass().getDeclaredFields()) {
                if (class_276.class.isAssignableFrom(field.getType())) {
                    try {
                        // setAccessible can throw when access is denied, and the loop then moves
                        // on to the next field.
                        field.setAccessible(true);
                        // The owner test is made at lookup time, so the accessor reads the field
                        // from the client passed in or from its field_1773.
                        return instance -> (class_276) field.get(owner == client ? instance : instance.field_1773);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        throw new IllegalStateException("Minecraft does not expose a main render target");
    }

    private static boolean isLoadingOverlayVisible(class_310 client) {
        OverlayAccessor accessor = overlayAccessor;
        if (accessor == null) {
            accessor = findOverlayAccessor(client);
            overlayAccessor = accessor;
        }
        try {
            // A non-null overlay means one is showing, and a reflective failure is read as none.
            return accessor.get(client) != null;
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    private static OverlayAccessor findOverlayAccessor(class_310 client) {
        for (String name : new String[]{"getOverlay", "overlay", "method_18506"}) {
            try {
                Method method = client.getClass().getMethod(name);
                return instance -> method.invoke(instance);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        for (Field field : client.getClass().getDeclaredFields()) {
            // Fields are matched by the simple type name "Overlay", since no overlay type is
            // referenced here.
            if (field.getType().getSimpleName().equals("Overlay")) {
                try {
                    field.setAccessible(true);
                    return field::get;
                } catch (RuntimeException ignored) {
                }
            }
        }
        // When nothing is found, the overlay is treated as never visible.
        return instance -> null;
    }

    /**
     * Maps each post-processed mode to its effect id in the "font" namespace; every other mode
     * gives null.
     */
    static class_2960 effectId(FontAntialiasingMode mode) {
        return switch (mode) {
            case FXAA -> class_2960.method_60655("font", "fxaa");
            case SMAA -> class_2960.method_60655("font", "smaa");
            case TAA -> class_2960.method_60655("font", "taa");
            case MSAA -> class_2960.method_60655("font", "msaa");
            default -> null;
        };
    }

    @FunctionalInterface
    private interface TargetAccessor {
        class_276 get(class_310 client) throws ReflectiveOperationException;
    }

    @FunctionalInterface
    private interface OverlayAccessor {
        Object get(class_310 client) throws ReflectiveOperationException;
    }
}
