/*
 * Tracks index storage for each section index. A section either has its own buffer segment with an
 * element count, or uses one shared index allocation, with its usage recorded as a quad count. The
 * shared allocation has a quad capacity. Callers can compare the required capacity with the
 * current one and ask whether the shared index needs an update.
 */
package oai.sodiummodernbackport.api;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;

public interface BackportTranslucentStorage {
	GlBufferSegment sodiumModernBackport$getIndexAllocation(int sectionIndex);

	void sodiumModernBackport$setIndexAllocation(int sectionIndex, GlBufferSegment allocation, int count);

	void sodiumModernBackport$removeIndexAllocation(int sectionIndex);

	int sodiumModernBackport$getIndexElementCount(int sectionIndex);

	boolean sodiumModernBackport$isUsingSharedIndex(int sectionIndex);

	void sodiumModernBackport$setSharedIndexUsage(int sectionIndex, int quadCount);

	int sodiumModernBackport$getSharedIndexUsage(int sectionIndex);

	boolean sodiumModernBackport$needsSharedIndexUpdate();

	int sodiumModernBackport$getRequiredSharedQuadCapacity();

	int sodiumModernBackport$getSharedQuadCapacity();

	GlBufferSegment sodiumModernBackport$getSharedIndexAllocation();

	void sodiumModernBackport$setSharedIndexAllocation(GlBufferSegment allocation, int quadCapacity);

	void sodiumModernBackport$clearSharedIndexAllocation();

	/**
	 * Checks only the store the section is using: in shared mode the shared allocation must exist;
	 * otherwise the section's own segment must be non-null.
	 */
	default boolean sodiumModernBackport$hasAnyIndexData(int sectionIndex) {
		return sodiumModernBackport$isUsingSharedIndex(sectionIndex)
				? sodiumModernBackport$getSharedIndexAllocation() != null
				: sodiumModernBackport$getIndexAllocation(sectionIndex) != null;
	}
}
