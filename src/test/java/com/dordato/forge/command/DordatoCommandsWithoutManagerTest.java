package com.dordato.forge.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dordato.forge.DordatoMod;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /Dordato commands when the optimization manager is not there: they are registered (as the integrated server does)
 * but no client setup has created the manager, so each says so instead of failing.
 */
class DordatoCommandsWithoutManagerTest {
    /**
     * One dispatcher is shared by both tests, so the commands are registered only once, in
     * register().
     */
    private static final Commands COMMANDS = new Commands();

    @BeforeAll
    static void register() {
        TestCommand.register(COMMANDS.getDispatcher());
        // This is the premise of the whole class. If anything has created the manager, every
        // expected message below is wrong.
        assertNull(DordatoMod.getOptimizationManager());
    }

    private static List<String> command(String line) {
        List<String> chat = new CopyOnWriteArrayList<>();
        // Level 4 is the highest vanilla permission level, so no branch is refused for
        // permissions. Every message sent to the source is added to chat.
        COMMANDS.performPrefixedCommand(new CommandSourceStack(4, chat::add), line);
        return chat;
    }

    @Test
    void eachCommandSaysTheManagerIsMissing() {
        // status and performance report "not initialized", memory test/stress/benchmark report
        // "not available", and the remaining commands name their own component.
        String manager = "[FAILED] Optimization Manager not initialized";
        assertEquals(List.of(manager), command("/Dordato status"));
        for (String line : List.of("baseline", "stats", "improvement", "reset")) {
            assertEquals(List.of(manager), command("/Dordato performance " + line));
        }
        for (String line : List.of("test", "stress")) {
            assertEquals(List.of("[FAILED] GPU Thread Manager not available"), command("/Dordato gpu " + line));
        }
        assertEquals(List.of("[FAILED] Multi-threaded World Renderer not available"), command("/Dordato gpu benchmark"));
        for (String line : List.of("test", "stress", "benchmark")) {
            assertEquals(List.of("[FAILED] CPU Thread Manager not available"), command("/Dordato cpu " + line));
            assertEquals(List.of("[FAILED] Optimization Manager not available"), command("/Dordato memory " + line));
        }
        assertEquals(List.of("[FAILED] Multi-Threaded Garbage Handler not available"), command("/Dordato memory gc"));
    }

    @Test
    void theTestSuiteReportsTheMissingManager() throws Exception {
        List<String> chat = new CopyOnWriteArrayList<>();
        COMMANDS.performPrefixedCommand(new CommandSourceStack(4, chat::add), "/Dordato test");
        // The suite answers asynchronously, so this polls every 50 ms up to 600 times (30 s) for
        // the failure line before checking the summary.
        for (int waited = 0; !chat.contains("  - Optimization manager not initialized") && waited < 600; waited++) {
            Thread.sleep(50);
        }
        assertTrue(chat.contains("Overall: SOME TESTS FAILED"), chat.toString());
        assertTrue(chat.contains("  - Optimization manager not initialized"), chat.toString());
    }
}
