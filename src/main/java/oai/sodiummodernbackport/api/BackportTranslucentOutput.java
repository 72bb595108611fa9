/*
 * Attaches translucency results to a build output. These are the section's translucent data, an
 * initial index buffer in native memory, and a flag for whether index data that was already
 * uploaded is reused. Each has its own getter and setter.
 */
package oai.sodiummodernbackport.api;

import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import oai.sodiummodernbackport.translucency.TranslucentSectionData;

public interface BackportTranslucentOutput {
	TranslucentSectionData sodiumModernBackport$getTranslucentData();

	void sodiumModernBackport$setTranslucentData(TranslucentSectionData translucentData);

	NativeBuffer sodiumModernBackport$getInitialIndexBuffer();

	void sodiumModernBackport$setInitialIndexBuffer(NativeBuffer initialIndexBuffer);

	boolean sodiumModernBackport$isReusingUploadedIndexData();

	void sodiumModernBackport$setReusingUploadedIndexData(boolean reusingUploadedIndexData);
}
