// Stand-in for Minecraft 1.20.1's DedicatedServer.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
}
