/*
 * Exposes the backing ObjectArrayList of chunk render lists held by this object.
 */
package oai.sodiummodernbackport.api;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;

public interface BackportSortedRenderLists {
	ObjectArrayList<ChunkRenderList> sodiumModernBackport$getLists();
}
