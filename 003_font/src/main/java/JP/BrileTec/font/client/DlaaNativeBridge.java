/*
 * Loads the native DLAA bridge library once per process and exposes its entry points. load either
 * uses the path in font.dlaa.bridge or extracts the bundled bridge and NGX libraries into a fresh
 * temp directory. It records that directory for DlaaInteropSession's feature lookup and keeps a
 * readable reason whenever loading fails.
 */
package JP.BrileTec.font.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class DlaaNativeBridge {
    /**
     * attempted makes the outcome sticky: after the first call, load returns the earlier result
     * without retrying.
     */
    private static volatile boolean attempted;
    private static volatile boolean loaded;
    /**
     * Starts as a placeholder message and becomes empty after a successful load.
     */
    private static volatile String loadError = "not loaded";
    private static volatile Path runtimeDirectory;

    private DlaaNativeBridge() {
    }

    static synchronized boolean load() {
        if (attempted) {
            return loaded;
        }
        attempted = true;
        String configured = System.getProperty("font.dlaa.bridge", "").trim();
        Path bridge;
        try {
            if (configured.isBlank()) {
                runtimeDirectory = extractBundledRuntime();
                bridge = runtimeDirectory.resolve("font_dlaa_bridge.dll");
            } else {
                bridge = Path.of(configured).toAbsolutePath().normalize();
                // With a configured bridge, the runtime directory is that file's folder, which
                // DlaaInteropSession passes as the feature directory when none is set explicitly.
                runtimeDirectory = bridge.getParent();
            }
        } catch (IOException | RuntimeException exception) {
            loadError = "Could not prepare the bundled DLAA runtime: " + exception.getMessage();
            return false;
        }
        if (!Files.isRegularFile(bridge)) {
            loadError = "DLAA bridge does not exist: " + bridge;
            return false;
        }
        try {
            // System.load needs an absolute path, which both branches provide.
            System.load(bridge.toString());
            loaded = true;
            loadError = "";
            return true;
        } catch (LinkageError error) {
            loadError = error.toString();
            return false;
        }
    }

    static Path runtimeDirectory() {
        return runtimeDirectory;
    }

    private static Path extractBundledRuntime() throws IOException {
        Path directory = Files.createTempDirectory("fontmod-dlaa-").toAbsolutePath().normalize();
        // deleteOnExit removes entries in reverse registration order, so the directory is
        // registered first and is deleted after its files.
        directory.toFile().deleteOnExit();
        extractResource("/native/windows-x86_64/font_dlaa_bridge.dll",
                directory.resolve("font_dlaa_bridge.dll"));
        extractResource("/native/windows-x86_64/nvngx_dlss.dll", directory.resolve("nvngx_dlss.dll"));
        return directory;
    }

    private static void extractResource(String resource, Path target) throws IOException {
        try (InputStream input = DlaaNativeBridge.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IOException("Missing runtime resource " + resource);
            }
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        target.toFile().deleteOnExit();
    }

    static String loadError() {
        return loadError;
    }

    /**
     * DlaaInteropSession treats any result other than an array of five handles as a failure and
     * reports nativeLastError.
     */
    static native long[] nativeInitialize(String projectId, String logDirectory,
            String featureDirectory, int width, int height);

    static native int nativeEvaluate(boolean reset, float jitterX, float jitterY);

    static native String nativeLastError();

    static native void nativeShutdown();
}
