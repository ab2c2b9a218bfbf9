/*
 * Writes a jar produced by OtherMods.writeModJar into mods/ before starting a client, so the three
 * compatibility fixes can find their mods during startup. The jar is removed when the class ends.
 * One test reads the startup log for each detection and status line. The others check what the
 * fixes did: fixed and fallback items, key bindings, and HUD hiding while the creative inventory
 * is open. A mod lookup made before the client starts is kept in a static field and compared with
 * one made once the mod lists exist.
 */
package com.dordato.forge.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.dordato.forge.GameHarness;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With Supplementaries Squared, Inventory HUD+ and ETF in mods/, each fix detects its mod and does its work. */
class CompatibilityFixesTest {
    /**
     * A relative path, resolved against this JVM's working directory.
     */
    private static final Path MOD_JAR = Path.of("mods/other-mods.jar");
    private static GameHarness game;
    private static boolean dordatoFoundBeforeTheModLists;

    @BeforeAll
    static void start() throws Exception {
        // Written before the client starts, so the jar is already in place when startup looks for
        // the mods.
        OtherMods.writeModJar(MOD_JAR);
        // Also removed when the JVM exits, in case stop never runs.
        MOD_JAR.toFile().deleteOnExit();
        // Looked up before any mod list exists; a later test checks the result.
        dordatoFoundBeforeTheModLists = SafeModListWrapper.safeIsModLoaded("dordato");
        game = GameHarness.startClient();
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
        Files.deleteIfExists(MOD_JAR);
    }

    @Test
    void eachFixDetectsItsModAndLogsItsStatus() throws Exception {
        String log = GameHarness.log();
        for (String line : new String[] {"Supplementaries Squared: true", "Inventory HUD+: true", "Entity Texture Features: true",
                "Applying Supplementaries Squared compatibility fixes...", "Inventory HUD+ compatibility fixes applied",
                "Entity Texture Features compatibility fixes applied", "=== Mod Compatibility Status ===",
                "Supplementaries Squared Fix Status:", "Inventory HUD+ Fix Status:", "Entity Texture Features Fix Status:"}) {
            assertTrue(log.contains(line), line);
        }
        // This message would mean detection found none of the three mods.
        assertFalse(log.contains("No compatible mods detected"));
    }

    @Test
    void aModCheckedBeforeTheModListsExistIsFoundOnceTheyDo() {
        assertFalse(dordatoFoundBeforeTheModLists);
        // The same lookup succeeds once the client has started.
        assertTrue(SafeModListWrapper.safeIsModLoaded("dordato"));
    }

    @Test
    void suppSquaredCandleHoldersAreFixedOrGivenFallbacks() throws Exception {
        SuppSquaredCompatibilityFix fix = SuppSquaredCompatibilityFix.getInstance();
        // Five items count as fixed. The gold holder is fixed directly, so it gets no fallback,
        // while the missing silver holder does.
        assertEquals(5, fix.getFixedItemCount());
        assertTrue(fix.isItemFixed(new ResourceLocation("suppsquared", "gold_candle_holder")));
        assertTrue(GameHarness.log().contains("Creating safe fallback for missing item: suppsquared:silver_candle_holder"));
        assertFalse(GameHarness.log().contains("Creating safe fallback for missing item: suppsquared:gold_candle_holder"));
    }

    @Test
    void inventoryHudKeyClashingWithVanillaIsUnboundAndTheOthersKeepTheirKeys() throws Exception {
        KeyMapping[] keys = game.minecraft().f_91066_.f_92059_;
        // -1 marks the toggle key as unbound after its clash with the vanilla binding.
        assertEquals(-1, key(keys, "key.inventoryhud.toggle"));
        // The other mappings keep the codes they already had.
        assertEquals(80, key(keys, "key.inventoryhud.potions"));
        assertEquals(69, key(keys, "key.inventory"));
        assertTrue(InventoryHudCompatibilityFix.getInstance().areKeyBindingsFixed());
    }

    @Test
    void hudIsHiddenWhileTheCreativeInventoryIsOpen() throws Exception {
        InventoryHudCompatibilityFix fix = InventoryHudCompatibilityFix.getInstance();
        // Two ticks give the fix time to notice the current screen before each check.
        game.waitTicks(2);
        assertTrue(fix.isHudRenderingActive());

        game.onRenderThread(() -> {
            // Opens the screen on the render thread; the lambda returns null only because
            // onRenderThread expects a value.
            game.minecraft().m_91152_(new CreativeModeInventoryScreen());
            return null;
        });
        game.waitTicks(2);
        assertTrue(fix.isInventoryScreenOpen());
        assertFalse(fix.isHudRenderingActive());

        game.onRenderThread(() -> {
            // Passing null to the same method clears the screen, after which the HUD is expected
            // to render again.
            game.minecraft().m_91152_(null);
            return null;
        });
        game.waitTicks(2);
        assertFalse(fix.isInventoryScreenOpen());
        assertTrue(fix.isHudRenderingActive());
    }

    private static int key(KeyMapping[] keys, String name) {
        // orElseThrow fails the test if no mapping has that name.
        return Arrays.stream(keys).filter(k -> k.m_90860_().equals(name)).findFirst().orElseThrow().getKey().m_84873_();
    }
}
