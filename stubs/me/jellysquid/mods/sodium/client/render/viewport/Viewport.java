// Stand-in for the host renderer's camera of a frame: a joml frustum over camera-relative positions.
package me.jellysquid.mods.sodium.client.render.viewport;

import net.minecraft.class_4076;

import org.joml.FrustumIntersection;
import org.joml.Matrix4fc;

public final class Viewport {
	private final FrustumIntersection frustum;
	private final double cameraX;
	private final double cameraY;
	private final double cameraZ;

	public Viewport(Matrix4fc projectionView, double cameraX, double cameraY, double cameraZ) {
		this.frustum = new FrustumIntersection(projectionView);
		this.cameraX = cameraX;
		this.cameraY = cameraY;
		this.cameraZ = cameraZ;
	}

	public class_4076 getChunkCoord() {
		return new class_4076((int) Math.floor(cameraX) >> 4, (int) Math.floor(cameraY) >> 4, (int) Math.floor(cameraZ) >> 4);
	}

	public boolean isBoxVisible(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		return frustum.testAab((float) (minX - cameraX), (float) (minY - cameraY), (float) (minZ - cameraZ),
				(float) (maxX - cameraX), (float) (maxY - cameraY), (float) (maxZ - cameraZ));
	}
}
