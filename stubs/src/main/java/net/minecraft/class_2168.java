// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** ServerCommandSource; the components are getPosition, getWorld, getName and getServer. */
public record class_2168(class_2165 output, class_243 method_9222, class_3218 method_9225, String method_9214,
        MinecraftServer method_9211) {
    /** withOutput */
    public class_2168 method_36321(class_2165 o) {
        return new class_2168(o, method_9222, method_9225, method_9214, method_9211);
    }

    /** withPosition */
    public class_2168 method_9208(class_243 pos) {
        return new class_2168(output, pos, method_9225, method_9214, method_9211);
    }

    /** withWorld */
    public class_2168 method_9227(class_3218 world) {
        return new class_2168(output, method_9222, world, method_9214, method_9211);
    }

    /** sendFeedback: to the output if it takes feedback (no ops here). */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (output.method_9200()) output.method_43496(feedback.get());
    }
}
