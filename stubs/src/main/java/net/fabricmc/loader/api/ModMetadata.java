// Stand-in for Fabric Loader's ModMetadata.
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
