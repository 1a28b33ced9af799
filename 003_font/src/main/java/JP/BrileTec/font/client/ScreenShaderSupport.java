/*
 * Applies one of four screen-space anti-aliasing filters to a render target in place. apply copies
 * the target's color into a private texture, then draws one full-screen triangle back into the
 * target using the fragment program chosen by program, which compiles each program on first use.
 * For TAA it also keeps a history texture that is seeded from the first frame and refreshed from
 * each result. All GL objects live in static fields that are reused across calls and rebuilt only
 * when the target size changes, so calls are expected on the thread that owns the GL context.
 */
package JP.BrileTec.font.client;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class ScreenShaderSupport {
  /**
   * Builds a full-screen triangle from gl_VertexID alone, so no vertex buffer is needed: IDs 0, 1
   * and 2 give positions (0,0), (2,0) and (0,2), which become clip coordinates (-1,-1), (3,-1) and
   * (-1,3); the visible screen gets texCoord 0..1.
   */
  private static final String VERTEX_SHADER = """
      #version 330 core
      out vec2 texCoord;
      void main() {
          vec2 position = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
          texCoord = position;
          gl_Position = vec4(position * 2.0 - 1.0, 0.0, 1.0);
      }
      """;
  /**
   * Edge blend over four direct neighbours: h measures the east-west luma change and v the
   * north-south change, and the pixel is averaged along the weaker axis; for example max(h,v) of
   * 0.18 or more gives edge 1 and a 35% blend, while 0.04 or less leaves the pixel unchanged.
   */
  private static final String MSAA_SHADER = header() + """
      float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
      void main() {
          vec2 t = 1.0 / uSize;
          vec3 c = texture(uCurrent, texCoord).rgb;
          vec3 n = texture(uCurrent, texCoord + vec2(0.0, -t.y)).rgb;
          vec3 s = texture(uCurrent, texCoord + vec2(0.0,  t.y)).rgb;
          vec3 e = texture(uCurrent, texCoord + vec2( t.x, 0.0)).rgb;
          vec3 w = texture(uCurrent, texCoord + vec2(-t.x, 0.0)).rgb;
          float h = abs(luma(e) - luma(w));
          float v = abs(luma(n) - luma(s));
          float edge = smoothstep(0.04, 0.18, max(h, v));
          vec3 coverage = h > v ? 0.5 * (n + s) : 0.5 * (e + w);
          fragColor = vec4(mix(c, coverage, edge * 0.35), 1.0);
      }
      """;
  /**
   * Estimates the edge direction from four diagonal lumas, scales it by its smaller component
   * (reduce keeps the divisor above zero), clamps it to 8 texels, and then takes a two-tap average
   * a and a wider four-tap average b; b is kept only if its luma stays within the local min/max
   * range, otherwise a is used.
   */
  private static final String FXAA_SHADER = header() + """
      float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
      void main() {
          vec2 t = 1.0 / uSize;
          vec3 nw = texture(uCurrent, texCoord + vec2(-1.0, -1.0) * t).rgb;
          vec3 ne = texture(uCurrent, texCoord + vec2( 1.0, -1.0) * t).rgb;
          vec3 sw = texture(uCurrent, texCoord + vec2(-1.0,  1.0) * t).rgb;
          vec3 se = texture(uCurrent, texCoord + vec2( 1.0,  1.0) * t).rgb;
          vec3 m = texture(uCurrent, texCoord).rgb;
          float lnw=luma(nw), lne=luma(ne), lsw=luma(sw), lse=luma(se), lm=luma(m);
          float lo=min(lm,min(min(lnw,lne),min(lsw,lse)));
          float hi=max(lm,max(max(lnw,lne),max(lsw,lse)));
          vec2 dir=vec2(-((lnw+lne)-(lsw+lse)),(lnw+lsw)-(lne+lse));
          float reduce=max((lnw+lne+lsw+lse)*0.03125,0.0078125);
          dir=clamp(dir/(min(abs(dir.x),abs(dir.y))+reduce),vec2(-8.0),vec2(8.0))*t;
          vec3 a=0.5*(texture(uCurrent,texCoord+dir*(1.0/3.0-0.5)).rgb+texture(uCurrent,texCoord+dir*(2.0/3.0-0.5)).rgb);
          vec3 b=a*0.5+0.25*(texture(uCurrent,texCoord+dir*-0.5).rgb+texture(uCurrent,texCoord+dir*0.5).rgb);
          fragColor=vec4((luma(b)<lo||luma(b)>hi)?a:b,1.0);
      }
      """;
  /**
   * eh and ev flag a luma step above 0.05 against a horizontal or vertical neighbour; spanH and
   * spanV count how many of the next 8 pixels to the right or below also differ, so longer edges
   * blend harder: span 0 gives weight 0.2, span 4 gives 0.3 and span 8 gives 0.4.
   */
  private static final String SMAA_SHADER = header() + """
      float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
      void main() {
          vec2 t=1.0/uSize;
          vec3 c=texture(uCurrent,texCoord).rgb;
          vec3 l=texture(uCurrent,texCoord-vec2(t.x,0.0)).rgb;
          vec3 r=texture(uCurrent,texCoord+vec2(t.x,0.0)).rgb;
          vec3 u=texture(uCurrent,texCoord-vec2(0.0,t.y)).rgb;
          vec3 d=texture(uCurrent,texCoord+vec2(0.0,t.y)).rgb;
          float eh=step(0.05,max(abs(luma(c)-luma(l)),abs(luma(c)-luma(r))));
          float ev=step(0.05,max(abs(luma(c)-luma(u)),abs(luma(c)-luma(d))));
          float spanH=0.0,spanV=0.0;
          for(int i=1;i<=8;i++) {
              spanH+=step(0.05,abs(luma(c)-luma(texture(uCurrent,texCoord+vec2(float(i)*t.x,0.0)).rgb)));
              spanV+=step(0.05,abs(luma(c)-luma(texture(uCurrent,texCoord+vec2(0.0,float(i)*t.y)).rgb)));
          }
          vec3 horizontal=0.5*(l+r);
          vec3 vertical=0.5*(u+d);
          vec3 result=mix(c,horizontal,eh*clamp(0.2+spanH*0.025,0.0,0.5));
          result=mix(result,vertical,ev*clamp(0.2+spanV*0.025,0.0,0.5));
          fragColor=vec4(result,1.0);
      }
      """;
  /**
   * Clamps the history colour into the min/max box of the current 3x3 neighbourhood, then blends
   * toward it by up to 82%; a difference of 0.03 or less keeps the full 0.82 weight, and 0.20 or
   * more drops it to 0, so changed pixels follow the current frame.
   */
  private static final String TAA_SHADER = header() + """
      uniform sampler2D uHistory;
      void main() {
          vec2 t=1.0/uSize;
          vec3 current=texture(uCurrent,texCoord).rgb;
          vec3 minimum=current,maximum=current;
          for(int y=-1;y<=1;y++) for(int x=-1;x<=1;x++) {
              vec3 sampleColor=texture(uCurrent,texCoord+vec2(float(x),float(y))*t).rgb;
              minimum=min(minimum,sampleColor); maximum=max(maximum,sampleColor);
          }
          vec3 history=clamp(texture(uHistory,texCoord).rgb,minimum,maximum);
          float difference=length(current-history);
          float weight=0.82*(1.0-smoothstep(0.03,0.20,difference));
          fragColor=vec4(mix(current,history,weight),1.0);
      }
      """;

  /**
   * Size the source and history targets were last built for; ensureTargets compares against these
   * to decide whether to rebuild.
   */
  private static int width;
  private static int height;
  private static int sourceTexture;
  /**
   * Holds the previous TAA output; only meaningful while historyValid is true.
   */
  private static int historyTexture;
  private static int sourceFramebuffer;
  private static int historyFramebuffer;
  /**
   * Empty vertex array, bound only because a draw call requires one; the vertex shader reads no
   * attributes.
   */
  private static int vertexArray;
  /**
   * Program handles are 0 until program compiles them on first use in their mode.
   */
  private static int msaaProgram;
  private static int fxaaProgram;
  private static int smaaProgram;
  private static int taaProgram;
  /**
   * Cleared on a mode change or resize so that the next TAA pass seeds history from the current
   * frame instead of blending in stale or uninitialized pixels.
   */
  private static boolean historyValid;
  private static FontAntialiasingMode previousMode;

  private ScreenShaderSupport() {
  }

  /**
   * Every binding and capability the pass touches is read first and restored in finally, even when
   * compilation or framebuffer checks throw, so the caller's GL state is left unchanged.
   */
  static void apply(class_276 target, FontAntialiasingMode mode) {
    int targetWidth = target.field_1482;
    int targetHeight = target.field_1481;
    if (previousMode != mode) {
      historyValid = false;
      previousMode = mode;
    }

    int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int oldVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int oldActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    // Unit 1 is queried because TAA binds history there; the active unit is then set back to 0 so
    // the unit-0 binding can be read.
    GL13.glActiveTexture(GL13.GL_TEXTURE1);
    int oldTexture1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    GL13.glActiveTexture(GL13.GL_TEXTURE0);
    int oldTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int[] viewport = new int[4];
    GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    try {
      ensureTargets(targetWidth, targetHeight);
      // The shader cannot sample the texture it is drawing into, so the target is copied into
      // sourceTexture first and the pass reads from that copy.
      blit(target.field_1476, sourceFramebuffer, targetWidth, targetHeight);
      if (mode == FontAntialiasingMode.TAA && !historyValid) {
        // With no valid history, the current frame serves as history, which makes the first TAA
        // output equal to the current frame.
        blit(target.field_1476, historyFramebuffer, targetWidth, targetHeight);
        historyValid = true;
      }
      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.field_1476);
      GL11.glViewport(0, 0, targetWidth, targetHeight);
      // Depth, blend and culling are turned off so that every covered pixel is overwritten by the
      // shader output.
      GL11.glDisable(GL11.GL_DEPTH_TEST);
      GL11.glDisable(GL11.GL_BLEND);
      GL11.glDisable(GL11.GL_CULL_FACE);
      int program = program(mode);
      GL20.glUseProgram(program);
      GL30.glBindVertexArray(vertexArray);
      GL13.glActiveTexture(GL13.GL_TEXTURE0);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, sourceTexture);
      GL20.glUniform1i(GL20.glGetUniformLocation(program, "uCurrent"), 0);
      GL20.glUniform2f(GL20.glGetUniformLocation(program, "uSize"), targetWidth, targetHeight);
      if (mode == FontAntialiasingMode.TAA) {
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, historyTexture);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "uHistory"), 1);
      }
      // Three vertices form the oversized triangle described in VERTEX_SHADER.
      GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
      if (mode == FontAntialiasingMode.TAA) {
        // The filtered result becomes the history for the next TAA call.
        blit(target.field_1476, historyFramebuffer, targetWidth, targetHeight);
      }
    } finally {
      GL20.glUseProgram(oldProgram);
      GL30.glBindVertexArray(oldVertexArray);
      GL13.glActiveTexture(GL13.GL_TEXTURE1);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture1);
      GL13.glActiveTexture(GL13.GL_TEXTURE0);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture0);
      GL13.glActiveTexture(oldActiveTexture);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
      GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
      setEnabled(GL11.GL_DEPTH_TEST, depth);
      setEnabled(GL11.GL_BLEND, blend);
      setEnabled(GL11.GL_CULL_FACE, cull);
    }
  }

  private static String header() {
    return """
        #version 330 core
        uniform sampler2D uCurrent;
        uniform vec2 uSize;
        in vec2 texCoord;
        out vec4 fragColor;
        """;
  }

  /**
   * Compiles lazily and caches the handle in its field. If compilation throws, the field stays 0
   * and the next call tries again. Any mode other than these four throws.
   */
  private static int program(FontAntialiasingMode mode) {
    return switch (mode) {
      case MSAA -> msaaProgram == 0 ? (msaaProgram = compileProgram(MSAA_SHADER)) : msaaProgram;
      case FXAA -> fxaaProgram == 0 ? (fxaaProgram = compileProgram(FXAA_SHADER)) : fxaaProgram;
      case SMAA -> smaaProgram == 0 ? (smaaProgram = compileProgram(SMAA_SHADER)) : smaaProgram;
      case TAA -> taaProgram == 0 ? (taaProgram = compileProgram(TAA_SHADER)) : taaProgram;
      default -> throw new IllegalArgumentException("No post shader for " + mode);
    };
  }

  private static int compileProgram(String fragmentSource) {
    int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX_SHADER);
    int fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
    int program = GL20.glCreateProgram();
    GL20.glAttachShader(program, vertex);
    GL20.glAttachShader(program, fragment);
    GL20.glLinkProgram(program);
    // Deleting after link only flags the shaders; the program keeps its linked code.
    GL20.glDeleteShader(vertex);
    GL20.glDeleteShader(fragment);
    if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
      String log = GL20.glGetProgramInfoLog(program);
      GL20.glDeleteProgram(program);
      throw new IllegalStateException("Could not link screen AA shader: " + log);
    }
    return program;
  }

  private static int compile(int type, String source) {
    int shader = GL20.glCreateShader(type);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
      String log = GL20.glGetShaderInfoLog(shader);
      GL20.glDeleteShader(shader);
      throw new IllegalStateException("Could not compile screen AA shader: " + log);
    }
    return shader;
  }

  /**
   * Rebuilds both textures and framebuffers when the size differs or none exist yet. The vertex
   * array is created once and kept. On exit the new history framebuffer is still bound, which
   * apply later rebinds or restores.
   */
  private static void ensureTargets(int targetWidth, int targetHeight) {
    if (width == targetWidth && height == targetHeight && sourceTexture != 0) {
      return;
    }
    deleteTargets();
    width = targetWidth;
    height = targetHeight;
    sourceTexture = createTexture(targetWidth, targetHeight);
    historyTexture = createTexture(targetWidth, targetHeight);
    sourceFramebuffer = createFramebuffer(sourceTexture);
    historyFramebuffer = createFramebuffer(historyTexture);
    if (vertexArray == 0) {
      vertexArray = GL30.glGenVertexArrays();
    }
    historyValid = false;
  }

  /**
   * Allocates RGBA8 storage with no initial data. Clamp-to-edge wrapping makes neighbour taps past
   * the border repeat the edge pixels instead of wrapping to the opposite side.
   */
  private static int createTexture(int targetWidth, int targetHeight) {
    int texture = GL11.glGenTextures();
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12Compat.CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12Compat.CLAMP_TO_EDGE);
    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, targetWidth, targetHeight, 0,
        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    return texture;
  }

  private static int createFramebuffer(int texture) {
    int framebuffer = GL30.glGenFramebuffers();
    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
        GL11.GL_TEXTURE_2D, texture, 0);
    int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
    // Reports the raw status in hex, because an incomplete framebuffer would make the blits and
    // draw fail.
    if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("Screen AA framebuffer is incomplete: 0x"
          + Integer.toHexString(status));
    }
    return framebuffer;
  }

  /**
   * Source and destination rectangles are the same size, so NEAREST copies pixels 1:1 without
   * filtering.
   */
  private static void blit(int readFramebuffer, int drawFramebuffer, int targetWidth, int targetHeight) {
    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
    GL30.glBlitFramebuffer(0, 0, targetWidth, targetHeight, 0, 0, targetWidth, targetHeight,
        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
  }

  private static void deleteTargets() {
    if (sourceFramebuffer != 0) GL30.glDeleteFramebuffers(sourceFramebuffer);
    if (historyFramebuffer != 0) GL30.glDeleteFramebuffers(historyFramebuffer);
    if (sourceTexture != 0) GL11.glDeleteTextures(sourceTexture);
    if (historyTexture != 0) GL11.glDeleteTextures(historyTexture);
    // Handles are zeroed so that ensureTargets' nonzero check and later deletes never reuse a
    // deleted name.
    historyTexture = 0;
    sourceTexture = 0;
    historyFramebuffer = 0;
    sourceFramebuffer = 0;
  }

  private static void setEnabled(int capability, boolean enabled) {
    if (enabled) {
      GL11.glEnable(capability);
    } else {
      GL11.glDisable(capability);
    }
  }

  /**
   * Supplies the wrap-mode constant used by createTexture.
   */
  private static final class GL12Compat {
    private static final int CLAMP_TO_EDGE = 33071;
  }
}
