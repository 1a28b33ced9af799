/*
 * Downsamples a render target that is larger than the window. resolve returns at once if the
 * target already matches the window size. Otherwise it blits the target with linear filtering into
 * a window-sized texture and calls target.method_1234 with the window size. It then blits that
 * texture back into target.field_1476 at the window size. The two framebuffers are created once
 * and kept; the resolve texture is reallocated only when the window size changes.
 */
package JP.BrileTec.font.client;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class SsaaSupport {
  /**
   * Empty framebuffers that serve only as blit endpoints; resolveTexture is attached to whichever
   * one a step needs.
   */
  private static int readFramebuffer;
  private static int drawFramebuffer;
  private static int resolveTexture;
  private static int resolveWidth;
  private static int resolveHeight;

  private SsaaSupport() {
  }

  /**
   * For example, a 3840x2160 target resolved to 1920x1080 halves each axis in the first blit. The
   * read and draw bindings and the viewport are saved and restored in finally, even when a
   * framebuffer check throws.
   */
  static void resolve(class_276 target, int windowWidth, int windowHeight) {
    if (target.field_1482 == windowWidth && target.field_1481 == windowHeight) {
      return;
    }
    ensureResolveTarget(windowWidth, windowHeight);
    int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int[] oldViewport = new int[4];
    GL11.glGetIntegerv(GL11.GL_VIEWPORT, oldViewport);
    try {
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.field_1476);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
      GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
          GL11.GL_TEXTURE_2D, resolveTexture, 0);
      verifyFramebuffer(GL30.GL_DRAW_FRAMEBUFFER);
      GL30.glBlitFramebuffer(0, 0, target.field_1482, target.field_1481,
          0, 0, windowWidth, windowHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
      // field_1476 is read again after this call, so the copy back goes to whatever framebuffer
      // the target holds at that point.
      target.method_1234(windowWidth, windowHeight, class_310.field_1703);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
      GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
          GL11.GL_TEXTURE_2D, resolveTexture, 0);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.field_1476);
      verifyFramebuffer(GL30.GL_READ_FRAMEBUFFER);
      GL30.glBlitFramebuffer(0, 0, windowWidth, windowHeight, 0, 0,
          windowWidth, windowHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    } finally {
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
      GL11.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
    }
  }

  /**
   * The old texture is deleted before a new one is allocated. The previous 2D texture binding is
   * restored afterwards, so only the attachment points use the new texture.
   */
  private static void ensureResolveTarget(int width, int height) {
    if (resolveTexture != 0 && resolveWidth == width && resolveHeight == height) {
      return;
    }
    if (resolveTexture != 0) {
      GL11.glDeleteTextures(resolveTexture);
    }
    if (readFramebuffer == 0) {
      readFramebuffer = GL30.glGenFramebuffers();
    }
    if (drawFramebuffer == 0) {
      drawFramebuffer = GL30.glGenFramebuffers();
    }
    resolveTexture = GL11.glGenTextures();
    resolveWidth = width;
    resolveHeight = height;
    int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, resolveTexture);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0,
        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
  }

  private static void verifyFramebuffer(int target) {
    int status = GL30.glCheckFramebufferStatus(target);
    if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("SSAA resolve framebuffer is incomplete: 0x"
          + Integer.toHexString(status));
    }
  }
}
