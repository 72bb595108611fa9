/*
 * Keeps one multi-draw batch for each terrain render pass of a region. Batches can be cleared one
 * pass at a time or all at once, and the region also reports its inverse fill fraction.
 */
package oai.sodiummodernbackport.api;

import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public interface BackportRegionCache {
	MultiDrawBatch sodiumModernBackport$getBatch(TerrainRenderPass pass);

	void sodiumModernBackport$clearBatch(TerrainRenderPass pass);

	void sodiumModernBackport$clearAllBatches();

	float sodiumModernBackport$getFillFractionInv();
}
