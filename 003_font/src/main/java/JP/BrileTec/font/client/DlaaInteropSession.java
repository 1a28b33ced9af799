/*
 * Owns one NGX DLAA context at a fixed size and shares four D3D textures with OpenGL through
 * WGL_NV_DX_interop. The constructor initializes the native side, opens the interop device,
 * registers the four GL textures, builds the guidance shader and framebuffer, and leaves the
 * objects locked for GL. Each process call copies the frame colour in, renders depth and motion
 * guidance, unlocks so NGX can evaluate, then relocks and copies the result back over the source
 * texture. Camera history from the last successful frame decides history resets and drives motion
 * vectors, and close releases everything.
 */
package JP.BrileTec.font.client;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.WGLNVDXInterop;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DlaaInteropSession implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-dlaa");
    private static final String PROJECT_ID = "00000000-0000-0000-0000-000000000000";
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int NGX_FAILURE_MASK = 0xFFF00000;
    private static final int NGX_FAILURE_VALUE = 0xBAD00000;

    /**
     * Size the shared textures were created for; DlaaSupport compares it with the render target to
     * decide when to rebuild the session.
     */
    final int width;
    final int height;
    private final long interopDevice;
    private final int inputColorGl;
    private final int outputColorGl;
    private final int depthGl;
    private final int motionGl;
    private final long inputColorObject;
    private final long outputColorObject;
    private final long depthObject;
    private final long motionObject;
    private final int guidanceProgram;
    private final int guidanceFramebuffer;
    private final int guidanceVao;
    /**
     * History from the last frame NGX evaluated successfully; a failed evaluation leaves these
     * fields untouched.
     */
    private Matrix4f previousViewProjection;
    private double previousCameraX;
    private double previousCameraY;
    private double previousCameraZ;
    private Object previousLevel;
    private boolean guidanceValidated;
    /**
     * GL may only use the registered textures while they are locked, and the native evaluation
     * works on them while they are unlocked.
     */
    private boolean locked;
    private boolean firstFrame = true;
    private boolean closed;

    DlaaInteropSession(int width, int height) {
        this.width = width;
        this.height = height;
        String featureDirectory = System.getProperty("font.dlaa.feature.dir", "");
        Path bundledRuntime = DlaaNativeBridge.runtimeDirectory();
        // A blank font.dlaa.feature.dir falls back to the directory the bridge was loaded from, or
        // to an empty path if none is recorded; a non-blank value must name an existing directory.
        Path featurePath = featureDirectory.isBlank()
                ? bundledRuntime == null ? Path.of("") : bundledRuntime
                : Path.of(featureDirectory).toAbsolutePath().normalize();
        if (!featureDirectory.isBlank() && !Files.isDirectory(featurePath)) {
            throw new IllegalStateException("DLAA feature directory does not exist: " + featurePath);
        }
        // NGX logs go to font.dlaa.log.dir, defaulting to fontmod-ngx under java.io.tmpdir.
        Path logPath = Path.of(System.getProperty("font.dlaa.log.dir", Path.of(
                System.getProperty("java.io.tmpdir"), "fontmod-ngx").toString()));
        try {
            Files.createDirectories(logPath);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not create NGX log directory", exception);
        }
        // Handles: D3D device, then input color, output color, depth and motion resources.
        long[] handles = DlaaNativeBridge.nativeInitialize(PROJECT_ID,
                logPath.toAbsolutePath().normalize().toString(), featurePath.toString(),
                width, height);
        if (handles == null || handles.length != 5) {
            throw new IllegalStateException("NGX DLAA initialization failed: "
                    + DlaaNativeBridge.nativeLastError());
        }
        // From here on a failure must undo the native initialization: this branch calls
        // nativeShutdown directly, and later failures go through close.
        interopDevice = WGLNVDXInterop.wglDXOpenDeviceNV(handles[0]);
        if (interopDevice == 0L) {
            DlaaNativeBridge.nativeShutdown();
            throw new IllegalStateException("wglDXOpenDeviceNV failed");
        }
        // These are names only; registering them with the interop device gives them the D3D
        // resources' storage.
        inputColorGl = GL11.glGenTextures();
        outputColorGl = GL11.glGenTextures();
        depthGl = GL11.glGenTextures();
        motionGl = GL11.glGenTextures();
        try {
            inputColorObject = register(handles[1], inputColorGl);
            outputColorObject = register(handles[2], outputColorGl);
            depthObject = register(handles[3], depthGl);
            motionObject = register(handles[4], motionGl);
            guidanceProgram = createGuidanceProgram();
            guidanceFramebuffer = GL30.glGenFramebuffers();
            guidanceVao = GL30.glGenVertexArrays();
            // Locking here leaves the session in the state process expects between frames, with GL
            // owning the textures.
            lockObjects();
            configureGuidanceFramebuffer();
        } catch (RuntimeException exception) {
            // close releases whatever was created so far, then the original exception propagates.
            close();
            throw exception;
        }
    }

    private long register(long resource, int glTexture) {
        long object = WGLNVDXInterop.wglDXRegisterObjectNV(interopDevice, resource, glTexture,
                GL_TEXTURE_2D, 1);
        if (object == 0L) {
            throw new IllegalStateException("wglDXRegisterObjectNV failed");
        }
        return object;
    }

    /**
     * Requires a current GL context, with colorGlId and sourceDepthGlId at least width by height.
     * Order matters: glFinish makes GL writes complete before unlocking hands the textures to NGX,
     * and they are relocked before GL reads the output. If evaluation throws, the objects stay
     * unlocked and the next call relocks them.
     */
    void process(int colorGlId, int sourceDepthGlId, DlaaFrameInfo frame) {
        if (closed) {
            throw new IllegalStateException("DLAA session is closed");
        }
        if (!locked) {
            lockObjects();
        }
        // The frame is copied into the shared input texture, so the source texture stays an
        // ordinary GL texture that NGX never touches.
        GL43.glCopyImageSubData(colorGlId, GL_TEXTURE_2D, 0, 0, 0, 0,
                inputColorGl, GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
        boolean reset = prepareGuidance(sourceDepthGlId, frame);
        GL11.glFinish();
        unlockObjects();
        int result = DlaaNativeBridge.nativeEvaluate(reset, frame.jitterX(), frame.jitterY());
        // NGX failure codes share a common high-bit prefix.
        if ((result & NGX_FAILURE_MASK) == NGX_FAILURE_VALUE) {
            throw new IllegalStateException("NGX DLAA evaluation failed: "
                    + DlaaNativeBridge.nativeLastError());
        }
        // History is committed only after a successful evaluation, so the next frame's motion is
        // measured against this one.
        firstFrame = false;
        previousViewProjection = new Matrix4f(frame.viewProjection());
        previousCameraX = frame.cameraX();
        previousCameraY = frame.cameraY();
        previousCameraZ = frame.cameraZ();
        previousLevel = frame.levelIdentity();
        lockObjects();
        // The anti-aliased result overwrites the caller's colour texture in place.
        GL43.glCopyImageSubData(outputColorGl, GL_TEXTURE_2D, 0, 0, 0, 0,
                colorGlId, GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
        GL11.glFinish();
    }

    /**
     * Renders depth and motion into the shared guidance textures and returns whether NGX should
     * discard its history. Every piece of GL state it changes is saved first and restored in the
     * finally block, so the caller's rendering state survives.
     */
    private boolean prepareGuidance(int sourceDepthGlId, DlaaFrameInfo frame) {
        // A level change is detected by reference identity, not equals.
        boolean reset = firstFrame || previousViewProjection == null
                || previousLevel != frame.levelIdentity();
        // Deltas run from the previous to the current camera; on the first frame the previous
        // position is zero, but reset is already true there.
        double dx = frame.cameraX() - previousCameraX;
        double dy = frame.cameraY() - previousCameraY;
        double dz = frame.cameraZ() - previousCameraZ;
        // Reset history when the camera jumps more than 8 blocks.
        if (dx * dx + dy * dy + dz * dz > 64.0) {
            // For example, dx = 6, dy = 0 and dz = 6 give 72 > 64, forcing a reset.
            reset = true;
        }

        Matrix4f currentInverse = new Matrix4f(frame.viewProjection());
        // A near-zero determinant means the matrix cannot be inverted to rebuild positions from
        // depth.
        if (Math.abs(currentInverse.determinant()) < 1.0e-8f) {
            throw new IllegalStateException("DLAA camera matrix is singular");
        }
        currentInverse.invert();
        // With no history the current matrix is used as the previous one, so motion then reflects
        // only the camera delta.
        Matrix4f previous = previousViewProjection == null
                ? new Matrix4f(frame.viewProjection()) : previousViewProjection;

        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int oldFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int[] oldViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, oldViewport);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // Unit 0 is selected before reading the texture binding, so the saved binding is exactly
        // the one the depth texture replaces.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUseProgram(guidanceProgram);
            GL11.glBindTexture(GL_TEXTURE_2D, sourceDepthGlId);
            GL20.glUniform1i(GL20.glGetUniformLocation(guidanceProgram, "uDepth"), 0);
            GL20.glUniform2i(GL20.glGetUniformLocation(guidanceProgram, "uSize"), width, height);
            GL20.glUniform3f(GL20.glGetUniformLocation(guidanceProgram, "uCameraDelta"),
                    (float) dx, (float) dy, (float) dz);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(
                    guidanceProgram, "uCurrentInverseViewProjection"), false,
                    currentInverse.get(stack.mallocFloat(16)));
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(
                    guidanceProgram, "uPreviousViewProjection"), false,
                    previous.get(stack.mallocFloat(16)));
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, guidanceFramebuffer);
            GL30.glBindVertexArray(guidanceVao);
            GL11.glViewport(0, 0, width, height);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // Three vertices with no attributes: the vertex shader derives a full-screen triangle
            // from gl_VertexID.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // An optional readback check, run at most once per session and never on the first
            // frame.
            if (Boolean.getBoolean("font.dlaa.validateGuidance") && !guidanceValidated
                    && !firstFrame) {
                guidanceValidated = true;
                validateGuidanceTextures();
            }
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldFramebuffer);
            GL30.glBindVertexArray(oldVao);
            GL11.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
            setEnabled(GL11.GL_DEPTH_TEST, depthTest);
            setEnabled(GL11.GL_BLEND, blend);
            setEnabled(GL11.GL_CULL_FACE, cull);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glBindTexture(GL_TEXTURE_2D, oldTexture);
            GL13.glActiveTexture(oldActiveTexture);
            GL20.glUseProgram(oldProgram);
        }
        return reset;
    }

    /**
     * Attachment order matches the fragment shader outputs: location 0 is depth and location 1 is
     * motion. Draw-buffer selection is framebuffer state, so this setup is done once per session.
     */
    private void configureGuidanceFramebuffer() {
        int oldFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, guidanceFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, depthGl, 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
                GL_TEXTURE_2D, motionGl, 0);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glDrawBuffers(stack.ints(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1));
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        // The previous binding is restored before the status check can throw, so a failure leaves
        // the caller's framebuffer bound.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldFramebuffer);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("DLAA guidance framebuffer is incomplete: 0x"
                    + Integer.toHexString(status));
        }
    }

    private static void setEnabled(int capability, boolean enabled) {
        if (enabled) {
            GL11.glEnable(capability);
        } else {
            GL11.glDisable(capability);
        }
    }

    /**
     * Reads both guidance textures back as floats and logs the depth range and the largest motion
     * component. Because the minimum starts at 1 and the maximum at 0, a uniform result such as
     * all 0.5 gives min == max and triggers the warning.
     */
    private void validateGuidanceTextures() {
        // One float per pixel for the red depth channel and two for the RG motion texture; both
        // buffers are freed in finally.
        FloatBuffer depthValues = MemoryUtil.memAllocFloat(width * height);
        FloatBuffer motionValues = MemoryUtil.memAllocFloat(width * height * 2);
        try {
            GL11.glBindTexture(GL_TEXTURE_2D, depthGl);
            GL11.glGetTexImage(GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_FLOAT, depthValues);
            GL11.glBindTexture(GL_TEXTURE_2D, motionGl);
            GL11.glGetTexImage(GL_TEXTURE_2D, 0, GL30.GL_RG, GL11.GL_FLOAT, motionValues);
            float minimumDepth = 1f;
            float maximumDepth = 0f;
            float maximumMotion = 0f;
            while (depthValues.hasRemaining()) {
                float value = depthValues.get();
                minimumDepth = Math.min(minimumDepth, value);
                maximumDepth = Math.max(maximumDepth, value);
            }
            while (motionValues.hasRemaining()) {
                maximumMotion = Math.max(maximumMotion, Math.abs(motionValues.get()));
            }
            LOGGER.info("Validated DLAA guidance textures: depthRange=[{}, {}], maxMotionPixels={}",
                    minimumDepth, maximumDepth, maximumMotion);
            if (!(minimumDepth < maximumDepth) || maximumMotion <= 0f) {
                LOGGER.warn("DLAA guidance validation produced constant depth or motion");
            }
        } finally {
            MemoryUtil.memFree(depthValues);
            MemoryUtil.memFree(motionValues);
        }
    }

    private static int createGuidanceProgram() {
        // Full-screen triangle writing depth and per-pixel motion vectors for NGX.
        String vertexSource = """
                #version 330 core
                void main() {
                    vec2 position = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                    gl_Position = vec4(position * 2.0 - 1.0, 0.0, 1.0);
                }
                """;
        // For each pixel, the shader rebuilds the camera-relative position from depth with the
        // inverse current matrix and adds the camera delta to express it relative to the previous
        // camera. It then projects that point with the previous matrix and outputs the previous
        // minus the current pixel centre. Far-plane depth and points behind the previous camera
        // get zero motion.
        String fragmentSource = """
                #version 330 core
                uniform sampler2D uDepth;
                uniform ivec2 uSize;
                uniform mat4 uCurrentInverseViewProjection;
                uniform mat4 uPreviousViewProjection;
                uniform vec3 uCameraDelta;
                layout(location = 0) out float outDepth;
                layout(location = 1) out vec2 outMotion;

                void main() {
                    ivec2 pixel = ivec2(gl_FragCoord.xy);
                    float depth = texelFetch(uDepth, pixel, 0).r;
                    outDepth = depth;

                    vec2 currentPixel = vec2(pixel) + vec2(0.5);
                    vec2 uv = currentPixel / vec2(uSize);
                    vec4 currentClip = vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
                    vec4 currentRelative = uCurrentInverseViewProjection * currentClip;
                    currentRelative /= max(abs(currentRelative.w), 1.0e-6);
                    vec4 previousClip = uPreviousViewProjection * vec4(currentRelative.xyz + uCameraDelta, 1.0);
                    vec2 previousNdc = previousClip.xy / max(abs(previousClip.w), 1.0e-6);
                    vec2 previousPixel = (previousNdc * 0.5 + 0.5) * vec2(uSize);
                    vec2 motion = previousPixel - currentPixel;
                    if (depth >= 0.999999 || previousClip.w <= 0.0) motion = vec2(0.0);
                    outMotion = motion;
                }
                """;
        int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);
        // Deleting the shaders after linking only flags them; the program keeps them alive.
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Could not link DLAA guidance shader: " + log);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile DLAA guidance shader: " + log);
        }
        return shader;
    }

    /**
     * Both lock helpers pass the same four objects; flip readies the buffer so the native call
     * reads all four.
     */
    private void lockObjects() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer objects = stack.mallocPointer(4)
                    .put(inputColorObject).put(outputColorObject).put(depthObject).put(motionObject)
                    .flip();
            if (!WGLNVDXInterop.wglDXLockObjectsNV(interopDevice, objects)) {
                throw new IllegalStateException("wglDXLockObjectsNV failed");
            }
            locked = true;
        }
    }

    private void unlockObjects() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer objects = stack.mallocPointer(4)
                    .put(inputColorObject).put(outputColorObject).put(depthObject).put(motionObject)
                    .flip();
            if (!WGLNVDXInterop.wglDXUnlockObjectsNV(interopDevice, objects)) {
                throw new IllegalStateException("wglDXUnlockObjectsNV failed");
            }
            locked = false;
        }
    }

    @Override
    public void close() {
        // Repeated calls return at once, so the constructor's failure path and DlaaSupport can
        // both call close.
        if (closed) {
            return;
        }
        closed = true;
        // Unlocking is best-effort, so a failure here cannot stop the remaining resources from
        // being released.
        if (locked) {
            try {
                unlockObjects();
            } catch (RuntimeException ignored) {
            }
        }
        // Objects are unregistered before their GL textures are deleted and before the interop
        // device closes; nativeShutdown comes last.
        WGLNVDXInterop.wglDXUnregisterObjectNV(interopDevice, inputColorObject);
        WGLNVDXInterop.wglDXUnregisterObjectNV(interopDevice, outputColorObject);
        WGLNVDXInterop.wglDXUnregisterObjectNV(interopDevice, depthObject);
        WGLNVDXInterop.wglDXUnregisterObjectNV(interopDevice, motionObject);
        GL20.glDeleteProgram(guidanceProgram);
        GL30.glDeleteFramebuffers(guidanceFramebuffer);
        GL30.glDeleteVertexArrays(guidanceVao);
        GL11.glDeleteTextures(inputColorGl);
        GL11.glDeleteTextures(outputColorGl);
        GL11.glDeleteTextures(depthGl);
        GL11.glDeleteTextures(motionGl);
        WGLNVDXInterop.wglDXCloseDeviceNV(interopDevice);
        DlaaNativeBridge.nativeShutdown();
    }
}
