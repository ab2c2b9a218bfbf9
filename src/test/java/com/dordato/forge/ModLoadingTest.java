package com.dordato.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Both mods load on the client, the early event handler receives its events, and no other mod is there to fix. */
class ModLoadingTest {
    private static GameHarness game;
    private static String log;

    @BeforeAll
    static void start() throws Exception {
        // One client per class: every test reads the same log snapshot, taken once the player has
        // joined the world.
        game = GameHarness.startClient();
        log = GameHarness.log();
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    /**
     * Each line must appear after the end of the previous match. Other lines in between are
     * allowed.
     */
    private static void assertInOrder(String... lines) {
        int at = 0;
        for (String line : lines) {
            int found = log.indexOf(line, at);
            assertTrue(found >= 0, "missing, or out of order: " + line);
            at = found + line.length();
        }
    }

    @Test
    void bothModsAreConstructedAndSetUp() {
        // Exactly these two mods in this order. Any further mod changes the count and the list.
        assertTrue(log.contains("Found 2 mods: [dordato_preinit@1.0.0, dordato@1.0.0]"), log);
        assertInOrder(
                "Dordato Pre-Initialization starting",
                "ModList successfully available after pre-initialization",
                "Aggressive ModList replacement installed",
                "GL Optimizer compatibility layer initialized successfully",
                "Client startup optimizer initialized",
                "GL Optimizer initializing...",
                "GL Optimizer common setup completed");
    }

    @Test
    void earlyEventHandlerReceivesItsModBusEvents() {
        assertInOrder(
                "FMLConstructModEvent received - installing early fixes",
                "Client startup optimization initiated",
                "FMLCommonSetupEvent received - ensuring fixes are installed");
    }

    @Test
    void withoutTheOtherModsNoPatchIsApplied() {
        // Each detection line must read false, and with no other mods present the patches are
        // skipped.
        for (String line : List.of("Supplementaries Squared: false", "Inventory HUD+: false", "Entity Texture Features: false",
                "No compatible mods detected, skipping compatibility patches")) {
            assertTrue(log.contains(line), line);
        }
    }
}
