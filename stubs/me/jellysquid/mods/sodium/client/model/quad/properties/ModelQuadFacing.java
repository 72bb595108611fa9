// Stand-in for the host renderer's quad facing: +x, +y, +z, then -x, -y, -z, then UNASSIGNED.
package me.jellysquid.mods.sodium.client.model.quad.properties;

public enum ModelQuadFacing {
	POS_X, POS_Y, POS_Z, NEG_X, NEG_Y, NEG_Z, UNASSIGNED;

	public static final ModelQuadFacing[] VALUES = values();
}
