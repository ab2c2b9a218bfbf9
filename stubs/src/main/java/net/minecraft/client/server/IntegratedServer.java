// Stand-in for Minecraft 1.20.1's IntegratedServer: the single-player server, which logs the local player in once it has started.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class IntegratedServer extends MinecraftServer {
    private final String playerName;

    public IntegratedServer(String playerName) {
        this.playerName = playerName;
    }

    @Override
    protected void onStarted() {
        player = new ServerPlayer(overworld(), playerName);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
}
