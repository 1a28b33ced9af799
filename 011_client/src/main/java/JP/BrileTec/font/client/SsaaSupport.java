/*
 * Shrinks a supersampled main render target to window size with OpenGL framebuffer blits. The
 * large colour texture is linearly blitted into a window-sized scratch texture, the target is
 * resized down, and the scratch image is copied back into the target's colour texture. The two
 * framebuffer objects and the scratch texture live in static fields and are reused across frames
 * while the window size stays the same. The previous read and draw framebuffer bindings and the
 * viewport are restored afterwards, and all calls need the current GL context.
 */
package JP.BrileTec.font.client;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_REPEAT;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glBlitFramebuffer;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.reflect.Method;

final class SsaaSupport {
    /**
     * OpenGL object names, where 0 means not yet created; resolveWidth and resolveHeight record
     * the size of resolveTexture.
     */
    private static int readFramebuffer;
    private static int drawFramebuffer;
    private static int resolveTexture;
    private static int resolveWidth;
    private static int resolveHeight;

    private SsaaSupport() {
    }

    static void resolve(RenderTarget target, int windowWidth, int windowHeight) {
        // Nothing to shrink when the target is already window-sized, for example when the SSAA
        // resize in beforeFrame failed.
        if (target.width == windowWidth && target.height == windowHeight) {
            return;
        }

        ensureResolveTarget(windowWidth, windowHeight);
        int oldRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int oldDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int[] oldViewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, oldViewport);
        try {
            glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
            glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, glId(target.getColorTexture()), 0);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, resolveTexture, 0);
            verifyFramebuffer(GL_READ_FRAMEBUFFER);
            verifyFramebuffer(GL_DRAW_FRAMEBUFFER);
            // At exactly 2:1 each destination pixel centre lands on a corner shared by four source
            // texels, so GL_LINEAR averages a 2x2 block, for example turning 3840x2160 into
            // 1920x1080.
            glBlitFramebuffer(0, 0, target.width, target.height,
                    0, 0, windowWidth, windowHeight,
                    GL_COLOR_BUFFER_BIT, GL_LINEAR);

            // The colour texture is looked up again below rather than reused, so the copy goes
            // into whatever texture the target holds at its new size.
            target.resize(windowWidth, windowHeight);

            glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
            glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, resolveTexture, 0);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, glId(target.getColorTexture()), 0);
            verifyFramebuffer(GL_READ_FRAMEBUFFER);
            verifyFramebuffer(GL_DRAW_FRAMEBUFFER);
            // Source and destination have the same size, so GL_NEAREST makes this a plain pixel
            // copy.
            glBlitFramebuffer(0, 0, windowWidth, windowHeight,
                    0, 0, windowWidth, windowHeight,
                    GL_COLOR_BUFFER_BIT, GL_NEAREST);
        } finally {
            // Runs even when a framebuffer check throws; if the first check fails, the target also
            // stays at its enlarged size.
            glBindFramebuffer(GL_READ_FRAMEBUFFER, oldRead);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, oldDraw);
            glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
        }
    }

    /**
     * Storage is reallocated only when the window size changes; the framebuffers are created once
     * and kept. The 0L data pointer leaves the texels undefined until the first blit fills them.
     */
    private static void ensureResolveTarget(int width, int height) {
        if (resolveTexture != 0 && resolveWidth == width && resolveHeight == height) {
            return;
        }
        if (resolveTexture != 0) {
            glDeleteTextures(resolveTexture);
        }
        if (readFramebuffer == 0) {
            readFramebuffer = glGenFramebuffers();
        }
        if (drawFramebuffer == 0) {
            drawFramebuffer = glGenFramebuffers();
        }
        resolveTexture = glGenTextures();
        resolveWidth = width;
        resolveHeight = height;

        int oldTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        glBindTexture(GL_TEXTURE_2D, resolveTexture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0,
                GL_RGBA, GL_UNSIGNED_BYTE, 0L);
        // Puts back the caller's 2D texture binding, which was changed to configure the new
        // texture.
        glBindTexture(GL_TEXTURE_2D, oldTexture);
    }

    private static void verifyFramebuffer(int target) {
        int status = glCheckFramebufferStatus(target);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            // The exception is not caught inside resolve, so it reaches the caller after the
            // finally block has restored the bindings.
            throw new IllegalStateException("SSAA resolve framebuffer is incomplete: 0x"
                    + Integer.toHexString(status));
        }
    }

    /**
     * Reads the name through a public glId method; a non-Integer or non-positive result is
     * reported as a non-OpenGL backend, and reflective failures are wrapped in
     * IllegalStateException.
     */
    private static int glId(Object texture) {
        try {
            Method method = texture.getClass().getMethod("glId");
            Object value = method.invoke(texture);
            if (value instanceof Integer id && id > 0) {
                return id;
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not access the OpenGL texture ID", exception);
        }
        throw new IllegalStateException("Minecraft is not using an OpenGL texture backend");
    }

}
