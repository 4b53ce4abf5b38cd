// Stand-in for Fabric Loader (no registry serves it here).
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
