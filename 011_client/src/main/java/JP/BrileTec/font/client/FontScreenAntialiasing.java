/*
 * Keeps Minecraft's main render target at the right size and runs the chosen screen antialiasing
 * mode on it at three points in a frame. beforeFrame sizes the target (doubled on each axis for
 * SSAA while a world is loaded and no loading overlay shows) and starts the DLAA frame state.
 * afterWorld then either shrinks the SSAA image back to window size or hands the frame to DLAA.
 * afterFrame runs a post-effect chain for MSAA, FXAA, SMAA or TAA. The main target and the loading
 * overlay are reached through reflective accessors that are found once and cached in volatile
 * fields.
 */
package JP.BrileTec.font.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontScreenAntialiasing {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-screen-aa");
    /**
     * Multiplier per axis, so a 1920x1080 window renders at 3840x1080*2 = 3840x2160, four times
     * the pixels.
     */
    private static final int SSAA_SCALE = 2;
    private static volatile TargetAccessor targetAccessor;
    private static volatile OverlayAccessor overlayAccessor;
    /**
     * EnumSet.add returns true only the first time a mode is added, which limits each success
     * message to one log line per mode.
     */
    private static final Set<FontAntialiasingMode> APPLIED_MODES = EnumSet.noneOf(FontAntialiasingMode.class);

    private FontScreenAntialiasing() {
    }

    public static void beforeFrame(Minecraft client) {
        if (client == null || client.getWindow() == null) {
            return;
        }

        RenderTarget target = mainTarget(client);
        // Any mode other than SSAA gives scale 1, so when the player leaves SSAA the enlarged
        // target is resized back on the next frame.
        int scale = client.level != null && !isLoadingOverlayVisible(client)
                && FontRuntime.getEffectiveAntialiasingMode() == FontAntialiasingMode.SSAA
                ? SSAA_SCALE
                : 1;
        // Math.max keeps both sizes at least 1 when a window dimension is zero.
        int width = Math.max(1, client.getWindow().getWidth() * scale);
        int height = Math.max(1, client.getWindow().getHeight() * scale);
        if (target.width != width || target.height != height) {
            try {
                target.resize(width, height);
            } catch (RuntimeException exception) {
                // A failed resize is only logged; the frame goes on at the old size, and the size
                // check below then keeps the SSAA success message from being logged.
                LOGGER.warn("Could not resize the main target for {}",
                        FontRuntime.getEffectiveAntialiasingMode().id,
                        exception);
            }
        }

        // Passes the target's actual size, which can differ from the requested one if the resize
        // above failed.
        DlaaFrameState.begin(client, target.width, target.height);
        if (scale == SSAA_SCALE && target.width == width && target.height == height
                && APPLIED_MODES.add(FontAntialiasingMode.SSAA)) {
            LOGGER.info("Applied screen antialiasing mode ssaa at {}x{}", width, height);
        }
    }

    public static Matrix4f jitterLegacyProjection(Matrix4f projection) {
        return DlaaFrameState.jitterLegacyProjection(projection);
    }

    public static void afterWorld(Minecraft client) {
        // With no world or while loading, any DLAA frame started in beforeFrame is discarded so
        // that it is not captured.
        if (client == null || client.level == null || isLoadingOverlayVisible(client)) {
            DlaaFrameState.cancel();
            return;
        }
        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        if (mode == FontAntialiasingMode.SSAA) {
            DlaaFrameState.cancel();
            // Shrinks the enlarged SSAA image back to window size before the rest of the frame is
            // drawn.
            SsaaSupport.resolve(mainTarget(client), client.getWindow().getWidth(), client.getWindow().getHeight());
            return;
        }
        if (mode != FontAntialiasingMode.DLAA) {
            DlaaFrameState.cancel();
            return;
        }

        try {
            // capture may return null, in which case DLAA is skipped for this frame; LinkageError
            // is caught too, so a link failure leaves the frame unfiltered instead of propagating.
            DlaaFrameInfo frame = DlaaFrameState.capture(client);
            if (frame != null) {
                DlaaSupport.process(mainTarget(client), frame);
            }
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("NVIDIA NGX DLAA failed; leaving the current frame unfiltered", exception);
        }
    }

    public static void afterFrame(Minecraft client) {
        if (client == null || isLoadingOverlayVisible(client)) {
            return;
        }

        FontAntialiasingMode mode = FontRuntime.getEffectiveAntialiasingMode();
        // Only DLAA returns here; every other mode, including SSAA and modes with no effect,
        // reaches the shutdown call on every frame.
        if (mode == FontAntialiasingMode.DLAA) {
            return;
        }
        DlaaSupport.shutdown();
        // Null for modes without a post-effect (for example SSAA), and then no pass runs.
        Identifier effectId = effectId(mode);
        if (effectId == null) {
            return;
        }

        try {
            // The main target is the only external target the chain may use; a null chain is
            // skipped without logging.
            var postChain = client.getShaderManager()
                    .getPostChain(effectId, Set.of(PostChain.MAIN_TARGET_ID));
            if (postChain != null) {
                postChain.process(mainTarget(client), GraphicsResourceAllocator.UNPOOLED);
                if (APPLIED_MODES.add(mode)) {
                    LOGGER.info("Applied screen antialiasing mode {}", mode.id);
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Screen antialiasing pass {} failed; leaving the current frame unfiltered",
                    effectId, exception);
        }
    }

    /**
     * The accessor is searched for once and cached; if the search throws, nothing is cached and
     * the next call searches again.
     */
    private static RenderTarget mainTarget(Minecraft client) {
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

    /**
     * Search order: public no-argument methods on Minecraft, then the same names in reverse order
     * on gameRenderer, then the first RenderTarget-typed field declared on either object.
     * getMethod sees only public methods and getDeclaredFields skips superclasses, and
     * gameRenderer-based accessors read instance.gameRenderer on every call rather than keeping
     * the renderer they were found on.
     */
    private static TargetAccessor findTargetAccessor(Minecraft client) {
        for (String name : new String[] { "getMainRenderTarget", "mainRenderTarget" }) {
            try {
                Method method = client.getClass().getMethod(name);
                if (RenderTarget.class.isAssignableFrom(method.getReturnType())) {
                    return instance -> (RenderTarget) method.invoke(instance);
                }
            } catch (ReflectiveOperationException ignored) {
                // Try the next accessor name.
            }
        }
        for (String name : new String[] { "mainRenderTarget", "getMainRenderTarget" }) {
            try {
                Method method = client.gameRenderer.getClass().getMethod(name);
                if (RenderTarget.class.isAssignableFrom(method.getReturnType())) {
                    return instance -> (RenderTarget) method.invoke(instance.gameRenderer);
                }
            } catch (ReflectiveOperationException ignored) {
                // Try the renderer field below.
            }
        }
        // If one class has several RenderTarget fields, the first one returned by reflection is
        // used, and that order is not specified.
        for (Object owner : new Object[] { client, client.gameRenderer }) {
            for (Field field : owner.getClass().getDeclaredFields()) {
                if (RenderTarget.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return instance -> (RenderTarget) field.get(
                                owner == client ? instance : instance.gameRenderer);
                    } catch (RuntimeException ignored) {
                        // Field could not be made accessible; try the next one.
                    }
                }
            }
        }
        throw new IllegalStateException("Minecraft does not expose a main render target");
    }

    /**
     * A non-null overlay means a loading screen is showing; a reflective failure counts as no
     * overlay.
     */
    private static boolean isLoadingOverlayVisible(Minecraft client) {
        OverlayAccessor accessor = overlayAccessor;
        if (accessor == null) {
            accessor = findOverlayAccessor(client);
            overlayAccessor = accessor;
        }
        try {
            return accessor.get(client) != null;
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * Methods are accepted without a return-type check, fields are matched by the simple type name
     * Overlay, and if nothing matches, an accessor that always returns null is cached, so the
     * overlay is then never seen.
     */
    private static OverlayAccessor findOverlayAccessor(Minecraft client) {
        for (String name : new String[] { "getOverlay", "overlay" }) {
            try {
                Method method = client.getClass().getMethod(name);
                return instance -> method.invoke(instance);
            } catch (ReflectiveOperationException ignored) {
                // Try to find the Overlay class field below.
            }
        }
        for (Field field : client.getClass().getDeclaredFields()) {
            if (field.getType().getSimpleName().equals("Overlay")) {
                try {
                    field.setAccessible(true);
                    return field::get;
                } catch (RuntimeException ignored) {
                    // Field could not be made accessible; try the next one.
                }
            }
        }
        return instance -> null;
    }

    /**
     * Maps each post-effect mode to a shader id in the font namespace; every other mode gets null.
     */
    static Identifier effectId(FontAntialiasingMode mode) {
        return switch (mode) {
            case MSAA -> Identifier.fromNamespaceAndPath("font", "msaa");
            case FXAA -> Identifier.fromNamespaceAndPath("font", "fxaa");
            case SMAA -> Identifier.fromNamespaceAndPath("font", "smaa");
            case TAA -> Identifier.fromNamespaceAndPath("font", "taa");
            default -> null;
        };
    }

    @FunctionalInterface
    private interface TargetAccessor {
        RenderTarget get(Minecraft client) throws ReflectiveOperationException;
    }

    @FunctionalInterface
    private interface OverlayAccessor {
        Object get(Minecraft client) throws ReflectiveOperationException;
    }
}
