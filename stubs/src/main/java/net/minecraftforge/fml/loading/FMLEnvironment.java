// Stand-in for FML's FMLEnvironment: the side is set by the stand-in launcher (system property fml.dist).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.valueOf(System.getProperty("fml.dist", Dist.CLIENT.name()));
    public static final boolean production = true;
}
