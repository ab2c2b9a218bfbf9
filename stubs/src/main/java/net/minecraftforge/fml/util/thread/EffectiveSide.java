// Stand-in for FML's EffectiveSide: SERVER on the server thread and the threads it starts, as in Forge.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    /** The thread group of the server thread (Forge's SidedThreadGroups.SERVER). */
    public static final ThreadGroup SERVER = new ThreadGroup("SERVER");

    public static LogicalSide get() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // Parent groups count here too; Forge checks only the current thread's own group.
        for (; group != null; group = group.getParent()) {
            if (group == SERVER) {
                return LogicalSide.SERVER;
            }
        }
        return LogicalSide.CLIENT;
    }
}
