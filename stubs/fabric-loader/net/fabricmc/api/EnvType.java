// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (not served here): the two sides a mod runs on.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
