// Stand-in for Fabric Loader's PreLaunchEntrypoint: the "preLaunch" entrypoint, run before any game class loads.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
