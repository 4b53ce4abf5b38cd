// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** SharedConstants */
public final class class_155 {
    private static final class_6489 VERSION = new class_6489() {
        public String method_48019() { return "1.20.1"; }

        public int method_48017(class_3264 type) {
            return 15; // the data pack format; SERVER_DATA is the only type here
        }
    };

    private class_155() {}

    /** getGameVersion */
    public static class_6489 method_16673() { return VERSION; }
}
