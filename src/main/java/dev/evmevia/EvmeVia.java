/*
 * Shared constants for the mod's id, display name and version string.
 */
package dev.evmevia;

public final class EvmeVia {
    public static final String MOD_ID = "evmevia";
    public static final String NAME = "Velvet Night";
    public static final String VERSION = "2.3.0";

    private EvmeVia() {
    }
}
