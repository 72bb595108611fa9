/*
 * Lets a chunk render list be prepared for a region using section flags, and take added flags for
 * a region id.
 */
package oai.sodiummodernbackport.api;

import net.minecraft.class_4076;

public interface BackportChunkRenderList {
	void sodiumModernBackport$prepareForRender(class_4076 region, int[] sectionFlags);

	void sodiumModernBackport$addFlags(int regionId, int sectionFlags);
}
