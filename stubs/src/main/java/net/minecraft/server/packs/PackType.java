// Stand-in for Minecraft 1.20.1's PackType.
package net.minecraft.server.packs;

public enum PackType {
}
