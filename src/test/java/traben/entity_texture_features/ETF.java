package traben.entity_texture_features;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Test stand-in for Entity Texture Features' main class (its real name): it reads the mod list with
 * ModList.get() while the mods are constructed, as ETF does.
 */
@Mod("entity_texture_features")
public class ETF {
    public ETF() {
        // ModList.get() must already be set while mods are constructed, or this constructor fails.
        System.out.println("[ETF] read the mod list: " + ModList.get().getMods().size() + " mods");
    }
}
