// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** CommandOutput: where a command source's messages go. */
public interface class_2165 {
    /** sendMessage */
    void method_43496(class_2561 message);

    /** shouldReceiveFeedback */
    boolean method_9200();

    /** shouldTrackOutput */
    boolean method_9202();

    /** shouldBroadcastConsoleToOps */
    boolean method_9201();
}
