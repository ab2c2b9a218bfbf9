// Stand-in for Forge 47's GameShuttingDownEvent: posted on the Forge bus when the game shuts down; the client posts it
// on the render thread, with the OpenGL context still current, before the window is closed.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class GameShuttingDownEvent extends Event {
}
