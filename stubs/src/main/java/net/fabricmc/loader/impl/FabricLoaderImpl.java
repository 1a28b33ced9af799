// Stand-in for Fabric Loader's FabricLoaderImpl: game and config folders, the minecraft mod container, the mods found
// in <gameDir>/mods (put on the class path, entrypoints read from their fabric.mod.json) and their entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private final Map<String, List<String>> entrypoints = new HashMap<>();
    private final Map<String, Object> instances = new HashMap<>();

    private FabricLoaderImpl() {
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // This stub does not create the folder, unlike Fabric Loader, which creates it when it is
        // missing.
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        // Only the minecraft id gives a container here; Fabric Loader also has containers for
        // itself, java and every loaded mod, which give empty in this stub.
        if (!"minecraft".equals(id)) {
            return Optional.empty();
        }
        String version = System.getProperty("fabric.minecraftVersion", "1.21.10");
        Version value = () -> version;
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return value;
            }
        };
        return Optional.of(() -> metadata);
    }

    // Puts each jar in <gameDir>/mods that has a fabric.mod.json on the class path and notes its entrypoints.
    public void loadMods() throws IOException {
        Path mods = gameDir.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return;
        }
        try (Stream<Path> files = Files.list(mods)) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    JarEntry entry = file.getJarEntry("fabric.mod.json");
                    if (entry == null) {
                        continue;
                    }
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(file.getInputStream(entry),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                    FabricLauncherBase.getLauncher().addToClassPath(jar);
                    JsonObject declared = json.getAsJsonObject("entrypoints");
                    for (String key : declared == null ? List.<String>of() : declared.keySet()) {
                        // Each entry must be a plain class name here: Fabric's object form with an
                        // adapter fails in getAsString, and a Class::member reference fails to
                        // load.
                        for (JsonElement value : declared.getAsJsonArray(key)) {
                            entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(value.getAsString());
                        }
                    }
                }
            }
        }
    }

    // One instance per entrypoint class, shared between keys, as Fabric does.
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            result.add(type.cast(instances.computeIfAbsent(name, FabricLoaderImpl::instantiate)));
        }
        return result;
    }

    private static Object instantiate(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entrypoint " + name, exception);
        }
    }
}
