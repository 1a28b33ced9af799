/*
 * Immutable per-frame snapshot of jittered camera matrices, position and jitter.
 */
package JP.BrileTec.font.client;

import org.joml.Matrix4f;

record DlaaFrameInfo(Matrix4f viewProjection, double cameraX, double cameraY, double cameraZ,
                     float jitterX, float jitterY, Object levelIdentity) {}
