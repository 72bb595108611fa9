/*
 * Exposes a region's index buffer arena and its indexed tessellation. Setting or deleting the
 * tessellation takes the CommandList through which the GL work is issued.
 */
package oai.sodiummodernbackport.api;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;

public interface BackportIndexedRegionResources {
	GlBufferArena sodiumModernBackport$getIndexArena();

	GlTessellation sodiumModernBackport$getIndexedTessellation();

	void sodiumModernBackport$setIndexedTessellation(CommandList commandList, GlTessellation tessellation);

	void sodiumModernBackport$deleteIndexedTessellation(CommandList commandList);
}
