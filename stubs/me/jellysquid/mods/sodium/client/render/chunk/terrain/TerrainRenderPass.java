// Stand-in for a host renderer type that only the api/ contracts name.
package me.jellysquid.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
}
