package oai.sodiummodernbackport.translucency;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.joml.Vector3f;

/**
 * One translucent quad of a section mesh, in section-local coordinates. Its mesh vertices are
 * 4 * meshQuadIndex to 4 * meshQuadIndex + 3.
 */
public final class TranslucentQuad {
    /** Vertices within this distance of a plane count as lying on it. */
    private static final float PLANE_EPSILON = 0.001F;

    public enum Side { COPLANAR, FRONT, BACK, SPANNING }

    public final int meshQuadIndex;
    public final ModelQuadFacing facing;
    /** x, y, z of the four vertices in mesh order. */
    public final float[] vertices;
    public final Vector3f center;
    public final Vector3f normal;
    public final float planeDistance;

    public TranslucentQuad(int meshQuadIndex, ModelQuadFacing facing, float[] vertices) {
        this.meshQuadIndex = meshQuadIndex;
        this.facing = facing;
        this.vertices = vertices;
        this.center = new Vector3f();
        for (int v = 0; v < 4; v++) {
            center.add(vertices[v * 3], vertices[v * 3 + 1], vertices[v * 3 + 2]);
        }
        center.mul(0.25F);
        if (facing == ModelQuadFacing.UNASSIGNED) {
            // The cross product of the diagonals points to the side the vertices wind counter-clockwise on.
            Vector3f diagonal = new Vector3f(vertices[6] - vertices[0], vertices[7] - vertices[1], vertices[8] - vertices[2]);
            this.normal = diagonal.cross(vertices[9] - vertices[3], vertices[10] - vertices[4], vertices[11] - vertices[5])
                    .normalize();
        } else {
            this.normal = new Vector3f().setComponent(facing.ordinal() % 3, facing.ordinal() < 3 ? 1.0F : -1.0F);
        }
        this.planeDistance = normal.dot(vertices[0], vertices[1], vertices[2]);
    }

    public Side classifyAgainst(Vector3f normal, float planeDistance) {
        boolean front = false;
        boolean back = false;
        for (int v = 0; v < 4; v++) {
            float d = normal.dot(vertices[v * 3], vertices[v * 3 + 1], vertices[v * 3 + 2]) - planeDistance;
            if (d > PLANE_EPSILON) front = true;
            else if (d < -PLANE_EPSILON) back = true;
        }
        if (front) return back ? Side.SPANNING : Side.FRONT;
        return back ? Side.BACK : Side.COPLANAR;
    }
}
