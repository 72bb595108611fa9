package oai.sodiummodernbackport.translucency;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.joml.Vector3f;

/**
 * The primitives that topology sorting orders: quad p, or with triangles the two halves of each
 * quad, triangle 0 being vertices 0, 1, 2 and triangle 1 vertices 2, 3, 0.
 */
public final class TopologyGeometry {
    private final TranslucentQuad[] quads;
    /** Six per primitive: maxima x, y, z, then minima x, y, z. */
    private final float[] quadExtents;
    private final float[] triangleExtents;
    /** Three per triangle: the quad's normal, or the triangle's own when the quad is not planar. */
    private final float[] triangleNormals;
    private final float[] trianglePlaneDistances;
    /** Per facing direction, the ascending plane positions (sign × coordinate) of the aligned quads. */
    private final float[][] alignedPlanes = new float[6][];
    /** Four per distinct plane (x, y, z, distance) that the camera-dependent sort compares the camera to. */
    private float[] triggerPlanes;

    public TopologyGeometry(TranslucentQuad[] quads) {
        this.quads = quads;
        int count = quads.length;
        quadExtents = new float[count * 6];
        triangleExtents = new float[count * 12];
        triangleNormals = new float[count * 6];
        trianglePlaneDistances = new float[count * 2];
        for (int q = 0; q < count; q++) {
            TranslucentQuad quad = quads[q];
            computeExtents(quadExtents, q, false);
            boolean planar = quad.classifyAgainst(quad.normal, quad.planeDistance) == TranslucentQuad.Side.COPLANAR;
            for (int t = q * 2; t < q * 2 + 2; t++) {
                computeExtents(triangleExtents, t, true);
                Vector3f normal = quad.normal;
                float distance = quad.planeDistance;
                if (!planar) {
                    Vector3f a = vertex(t, 0);
                    normal = vertex(t, 1).sub(a).cross(vertex(t, 2).sub(a)).normalize();
                    distance = normal.dot(a);
                }
                triangleNormals[t * 3] = normal.x;
                triangleNormals[t * 3 + 1] = normal.y;
                triangleNormals[t * 3 + 2] = normal.z;
                trianglePlaneDistances[t] = distance;
            }
        }
        for (int direction = 0; direction < 6; direction++) {
            // An aligned quad's plane distance is already sign × its coordinate on the axis.
            float[] planes = new float[count];
            int planeCount = 0;
            for (TranslucentQuad quad : quads) {
                if (quad.facing.ordinal() == direction) planes[planeCount++] = quad.planeDistance;
            }
            alignedPlanes[direction] = Arrays.copyOf(planes, planeCount);
            Arrays.sort(alignedPlanes[direction]);
        }
    }

    private void computeExtents(float[] extents, int primitive, boolean triangles) {
        for (int axis = 0; axis < 3; axis++) {
            float max = Float.NEGATIVE_INFINITY;
            float min = Float.POSITIVE_INFINITY;
            for (int v = 0; v < primitiveVertexCount(triangles); v++) {
                float value = primitiveVertex(primitive, triangles, v, axis);
                max = Math.max(max, value);
                min = Math.min(min, value);
            }
            extents[primitive * 6 + axis] = max;
            extents[primitive * 6 + axis + 3] = min;
        }
    }

    private Vector3f vertex(int triangle, int v) {
        return new Vector3f(primitiveVertex(triangle, true, v, 0), primitiveVertex(triangle, true, v, 1),
                primitiveVertex(triangle, true, v, 2));
    }

    public int quadCount() {
        return quads.length;
    }

    public int primitiveCount(boolean triangles) {
        return triangles ? quads.length * 2 : quads.length;
    }

    public int primitiveQuad(int primitive, boolean triangles) {
        return triangles ? primitive >> 1 : primitive;
    }

    public int primitiveTriangle(int primitive, boolean triangles) {
        return triangles ? primitive & 1 : 0;
    }

    public int meshQuadIndex(int quad) {
        return quads[quad].meshQuadIndex;
    }

    public float centerX(int quad) {
        return quads[quad].center.x;
    }

    public float centerY(int quad) {
        return quads[quad].center.y;
    }

    public float centerZ(int quad) {
        return quads[quad].center.z;
    }

    public ModelQuadFacing primitiveFacing(int primitive, boolean triangles) {
        return quads[primitiveQuad(primitive, triangles)].facing;
    }

    public int primitiveFacingOrdinal(int primitive, boolean triangles) {
        return primitiveFacing(primitive, triangles).ordinal();
    }

    public float primitiveNormal(int primitive, boolean triangles, int axis) {
        return triangles ? triangleNormals[primitive * 3 + axis] : quads[primitive].normal.get(axis);
    }

    public float primitivePlaneDistance(int primitive, boolean triangles) {
        return triangles ? trianglePlaneDistances[primitive] : quads[primitive].planeDistance;
    }

    public int primitiveVertexCount(boolean triangles) {
        return triangles ? 3 : 4;
    }

    public float primitiveVertex(int primitive, boolean triangles, int v, int axis) {
        // Triangle 1 starts at the quad's vertex 2 and wraps around to vertex 0.
        int quadVertex = primitiveTriangle(primitive, triangles) == 0 ? v : (v + 2) & 3;
        return quads[primitiveQuad(primitive, triangles)].vertices[quadVertex * 3 + axis];
    }

    public float primitiveExtent(int primitive, boolean triangles, int dir) {
        return (triangles ? triangleExtents : quadExtents)[primitive * 6 + dir];
    }

    /**
     * True when an aligned quad facing direction has its plane strictly between start and end,
     * each measured as sign × the coordinate on the direction's axis.
     */
    public boolean hasAlignedSeparator(int direction, float start, float end) {
        float[] planes = alignedPlanes[direction];
        // Finds the first plane above start.
        int low = 0;
        int high = planes.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (planes[mid] > start) high = mid;
            else low = mid + 1;
        }
        return low < planes.length && planes[low] < end;
    }

    /**
     * How many distinct planes the camera crossed between the two section-local positions: each
     * primitive's plane and the axis-aligned planes at each primitive's extents, in both modes.
     */
    public int countTriggerCrossings(float oldX, float oldY, float oldZ, float newX, float newY, float newZ) {
        if (triggerPlanes == null) triggerPlanes = collectTriggerPlanes();
        int crossings = 0;
        for (int i = 0; i < triggerPlanes.length; i += 4) {
            float oldSide = Math.signum(triggerPlanes[i] * oldX + triggerPlanes[i + 1] * oldY
                    + triggerPlanes[i + 2] * oldZ - triggerPlanes[i + 3]);
            float newSide = Math.signum(triggerPlanes[i] * newX + triggerPlanes[i + 1] * newY
                    + triggerPlanes[i + 2] * newZ - triggerPlanes[i + 3]);
            if (oldSide != newSide) crossings++;
        }
        return crossings;
    }

    private float[] collectTriggerPlanes() {
        Set<Plane> planes = new LinkedHashSet<>();
        for (int mode = 0; mode < 2; mode++) {
            boolean triangles = mode == 1;
            for (int p = 0; p < primitiveCount(triangles); p++) {
                planes.add(Plane.of(primitiveNormal(p, triangles, 0), primitiveNormal(p, triangles, 1),
                        primitiveNormal(p, triangles, 2), primitivePlaneDistance(p, triangles)));
                for (int dir = 0; dir < 6; dir++) {
                    float[] axis = new float[3];
                    axis[dir % 3] = 1.0F;
                    planes.add(Plane.of(axis[0], axis[1], axis[2], primitiveExtent(p, triangles, dir)));
                }
            }
        }
        float[] packed = new float[planes.size() * 4];
        int i = 0;
        for (Plane plane : planes) {
            packed[i++] = plane.x();
            packed[i++] = plane.y();
            packed[i++] = plane.z();
            packed[i++] = plane.distance();
        }
        return packed;
    }

    /**
     * A plane with its normal turned so that its first non-zero component is positive, so a plane
     * seen from either side is one key.
     */
    private record Plane(float x, float y, float z, float distance) {
        static Plane of(float x, float y, float z, float distance) {
            float sign = x != 0.0F ? Math.signum(x) : y != 0.0F ? Math.signum(y) : Math.signum(z);
            // Adding 0 turns -0 into 0, which records compare as different values.
            return new Plane(sign * x + 0.0F, sign * y + 0.0F, sign * z + 0.0F, sign * distance + 0.0F);
        }
    }
}
