package com.dordato.forge.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.GameHarness;
import com.dordato.server.ServerOptimizationConfig;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server-start rules that need the game: AggressiveModListReplacement.ensureInstalled() before FML exists and
 * once it has built its ModList, and ServerOptimizationConfig reaching ServerMemoryManager on a dedicated server.
 */
class ServerStartRulesTest {
    private static ModList modListAfterEarlyCalls;
    private static boolean wrapperInitializedAfterEarlyCalls;
    private static GameHarness game;

    @BeforeAll
    static void callEarlyThenStartServer() throws Exception {
        // as DordatoAgent.premain does, before FML exists, here from several threads at once
        ensureInstalledOnSeveralThreads();
        modListAfterEarlyCalls = ModList.get();
        wrapperInitializedAfterEarlyCalls = SafeModListWrapper.isInitialized();

        game = GameHarness.startServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (game != null) {
            game.close();
        }
    }

    private static void ensureInstalledOnSeveralThreads() throws Exception {
        // invokeAll returns only after all eight calls have finished.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        try {
            List<Callable<Void>> calls = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                calls.add(() -> {
                    AggressiveModListReplacement.ensureInstalled();
                    return null;
                });
            }
            for (Future<Void> call : threads.invokeAll(calls)) {
                call.get(); // rethrows whatever a call threw
            }
        } finally {
            // The pool is shut down in finally, so its threads do not outlive a call that failed.
            threads.shutdown();
        }
    }

    @Test
    void ensureInstalledWaitsForFmlThenLeavesItsModListInPlace() throws Exception {
        // before FML: no ModList is made up, and the one-time hand-over to the wrapper is not used up
        assertNull(modListAfterEarlyCalls);
        assertFalse(wrapperInitializedAfterEarlyCalls);

        ModList forgeModList = ModList.get();
        assertNotNull(forgeModList);
        // This second round runs after FML has built its ModList. It must leave that ModList in
        // place, as the assertSame below checks.
        ensureInstalledOnSeveralThreads();

        assertSame(forgeModList, ModList.get());
        assertTrue(ModList.get().isLoaded("dordato") && ModList.get().isLoaded("dordato_preinit"));
        assertTrue(SafeModListWrapper.isInitialized());
        // The wrapper must hand back the very same ModList instance, not a copy or a substitute.
        assertSame(forgeModList, SafeModListWrapper.safeGetModList());
    }

    @Test
    void serverConfigIsCommonAndItsDefaultsReachTheMemoryManager() {
        // registered before the dedicated-server setup that builds ServerMemoryManager, as a COMMON config
        List<ModConfig> serverConfigs = ModLoadingContext.CONFIGS.stream()
                .filter(config -> "dordato-server.toml".equals(config.fileName())).toList();
        // Exactly one config may have this file name. Registering it twice would fail this count.
        assertEquals(1, serverConfigs.size(), ModLoadingContext.CONFIGS.toString());
        assertEquals(ModConfig.Type.COMMON, serverConfigs.get(0).type());
        assertEquals("dordato", serverConfigs.get(0).modId());

        // what ServerMemoryManager reads: heap fractions (warning below critical), seconds, enabled
        assertEquals(0.85, ServerOptimizationConfig.getMemoryWarningThreshold(), 1e-9);
        assertEquals(0.95, ServerOptimizationConfig.getMemoryCriticalThreshold(), 1e-9);
        assertEquals(30, ServerOptimizationConfig.getMemoryCheckInterval());
        assertTrue(ServerOptimizationConfig.isMemoryOptimizationEnabled());

        // enabled: the manager built during setup monitors the heap on its own thread
        assertNotNull(DordatoMod.getServerMemoryManager());
        // Matched by the exact thread name the manager gives its monitor. Renaming that thread
        // breaks this check.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("ServerMemory-Monitor") && thread.isAlive()));
    }
}
