// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import com.mojang.brigadier.Message;

/** Text: plain strings here. */
public interface class_2561 extends Message {
    /** literal */
    static class_5250 method_43470(String text) { return new class_5250(text); }
}
