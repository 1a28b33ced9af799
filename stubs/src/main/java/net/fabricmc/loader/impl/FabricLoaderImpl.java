// Stand-in for Fabric Loader's FabricLoaderImpl: game and config folders, the minecraft mod container and entrypoints.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.Version;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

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
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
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

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return new ArrayList<>();
    }
}
