// Stand-in for FML's ParallelDispatchEvent: a mod lifecycle event whose enqueueWork tasks run on the main
// thread once every mod has had the event.
package net.minecraftforge.fml.event.lifecycle;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    /** Work queued during the current stage, run by the loader on the main thread after it. */
    public static final Queue<Runnable> DEFERRED_WORK = new ConcurrentLinkedQueue<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        DEFERRED_WORK.add(() -> {
            try {
                work.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }
}
