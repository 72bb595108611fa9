/*
 * Gives the render section that a meshing task belongs to.
 */
package oai.sodiummodernbackport.api;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

public interface BackportMeshingTaskInfo {
	RenderSection sodiumModernBackport$getRenderSection();
}
