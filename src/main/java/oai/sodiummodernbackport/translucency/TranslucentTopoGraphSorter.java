/*
 * Orders translucent quads or triangles so that each primitive is written after every primitive it
 * has a visibility edge to, using an iterative depth-first search with post-order output.
 * sortQuads and sortTriangles both delegate to sort. Given a full camera position, sort first
 * writes the primitives whose plane the camera is not in front of, then searches over the rest,
 * asking visibleThrough about each pair. visibleThrough uses extent comparisons for axis-aligned
 * facings and half-space tests otherwise, and hasSeparator can cancel an edge. An edge back to a
 * primitive still on the search stack is a cycle and yields a failed Result; working arrays come
 * from a per-thread Scratch when the config allows.
 */
package oai.sodiummodernbackport.translucency;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import oai.sodiummodernbackport.SodiumModernBackport;

/**
 * Primitive sorter that builds a visibility graph over the primitives and
 * topologically sorts it.
 *
 * <p>If the graph contains a cycle, a failed result with an empty order is
 * returned.
 */
public final class TranslucentTopoGraphSorter {
    /**
     * Shared zero-length order returned by every failed sort, so a cycle allocates no array.
     */
    private static final int[] EMPTY_ORDER = new int[0];
    /**
     * Tolerance for the unaligned half-space tests: a vertex must lie more than 0.001 beyond a
     * plane to count as on that side, so nearly coplanar vertices don't create edges.
     */
    private static final float HALF_SPACE_EPSILON = 0.001F;
    /**
     * One Scratch per thread, so sorts running on different threads never share working arrays.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /**
     * Working arrays for the search, all four kept at the same length so an index valid in one is
     * valid in all.
     */
    private static final class Scratch {
        int[] active = new int[0];
        int[] stack = new int[0];
        int[] nextEdge = new int[0];
        byte[] state = new byte[0];
        boolean usedBefore;

        /**
         * Grows all arrays together to the smallest power of two that is at least 16 and at least
         * count, e.g. count 40 gives 64. Returns true only when this Scratch served an earlier
         * call and was already large enough, which sort records as a reuse.
         */
        boolean ensure(int count) {
            boolean reused = usedBefore && active.length >= count;
            usedBefore = true;
            if (active.length >= count) {
                return reused;
            }
            int size = 16;
            while (size < count) {
                size <<= 1;
            }
            active = new int[size];
            stack = new int[size];
            nextEdge = new int[size];
            state = new byte[size];
            return reused;
        }
    }

    private TranslucentTopoGraphSorter() {
    }

    public static Result sortQuads(TopologyGeometry geometry,
                                   Float cameraX, Float cameraY, Float cameraZ,
                                   boolean failOnIntersection) {
        return sort(geometry, false, cameraX, cameraY, cameraZ, failOnIntersection);
    }

    public static Result sortTriangles(TopologyGeometry geometry,
                                       Float cameraX, Float cameraY, Float cameraZ,
                                       boolean failOnIntersection) {
        return sort(geometry, true, cameraX, cameraY, cameraZ, failOnIntersection);
    }

    private static Result sort(TopologyGeometry geometry,
                               boolean triangles,
                               Float cameraX,
                               Float cameraY,
                               Float cameraZ,
                               boolean failOnIntersection) {
        int primitiveCount = geometry.primitiveCount(triangles);
        int[] output = new int[primitiveCount];
        int out = 0;
        // Scratch is used only when the config flag is on, otherwise arrays of exactly
        // primitiveCount are allocated; scratch arrays may be longer and still hold data from
        // earlier sorts.
        Scratch scratch = SodiumModernBackport.CONFIG.topologyScratchReuse ? SCRATCH.get() : null;
        int[] active;
        int[] stack;
        int[] nextEdge;
        byte[] state;
        if (scratch != null) {
            if (scratch.ensure(primitiveCount)) {
                SodiumModernBackport.recordTopologyScratchReuse();
            }
            active = scratch.active;
            stack = scratch.stack;
            nextEdge = scratch.nextEdge;
            state = scratch.state;
        } else {
            active = new int[primitiveCount];
            stack = new int[primitiveCount];
            nextEdge = new int[primitiveCount];
            state = new byte[primitiveCount];
        }
        int activeCount = 0;

        // Filtering needs all three camera coordinates. Primitives whose plane the camera is not
        // strictly in front of go to the output first, in index order, and never enter the graph;
        // the rest become nodes, named by their index in active.
        boolean cameraFiltered = cameraX != null && cameraY != null && cameraZ != null;
        for (int p = 0; p < primitiveCount; p++) {
            if (cameraFiltered && !cameraOutsidePlane(geometry, p, triangles, cameraX, cameraY, cameraZ)) {
                output[out++] = p;
            } else {
                active[activeCount++] = p;
            }
        }

        // With no active primitive the output is already complete.
        if (activeCount == 0) {
            return new Result(true, output, primitiveCount, triangles, 0);
        }
        // A single active primitive needs no edge tests and goes after every filtered one.
        if (activeCount == 1) {
            output[out] = active[0];
            return new Result(true, output, primitiveCount, triangles, 0);
        }

        // Reused scratch still holds states from an earlier sort, including one abandoned at a
        // cycle, so the active range is cleared. States: 0 unvisited, 1 on the stack, 2 finished.
        Arrays.fill(state, 0, activeCount, (byte) 0);
        int finished = 0;
        int edgeTests = 0;
        int rootCursor = 0;
        // rootCursor scans active indices in order for the next unvisited root; it never moves
        // back, so each node is a root at most once.
        while (finished < activeCount) {
            while (rootCursor < activeCount && state[rootCursor] != 0) {
                rootCursor++;
            }
            if (rootCursor >= activeCount) {
                break;
            }

            int root = rootCursor++;
            int sp = 0;
            stack[0] = root;
            nextEdge[0] = 0;
            state[root] = 1;

            // stack holds active indices along the current path, and nextEdge[sp] is where the
            // candidate scan of that level resumes after its child is finished and popped.
            while (sp >= 0) {
                int currentActive = stack[sp];
                int currentPrimitive = active[currentActive];
                int currentFacingOrdinal = geometry.primitiveFacingOrdinal(currentPrimitive, triangles);
                int edge = nextEdge[sp];
                boolean descended = false;

                // Every other active index is a candidate, so one node can cost up to activeCount
                // tests.
                while (edge < activeCount) {
                    // Saving the resume position before any continue or break keeps it correct
                    // however the scan leaves this loop.
                    nextEdge[sp] = edge + 1;
                    int candidateActive = edge++;
                    // Finished nodes are already in the output, so edges to them need no test.
                    if (candidateActive == currentActive || state[candidateActive] == 2) {
                        continue;
                    }

                    int candidatePrimitive = active[candidateActive];
                    int candidateFacingOrdinal = geometry.primitiveFacingOrdinal(candidatePrimitive, triangles);
                    // Primitives with opposite axis-aligned facings (ordinals below 6) never get
                    // an edge, so the pair is skipped without counting toward edgeTests.
                    if (currentFacingOrdinal < 6
                            && candidateFacingOrdinal < 6
                            && oppositeOrdinal(currentFacingOrdinal) == candidateFacingOrdinal) {
                        continue;
                    }
                    edgeTests++;
                    if (!visibleThrough(geometry, currentPrimitive, candidatePrimitive, triangles, failOnIntersection,
                            cameraX, cameraY, cameraZ)) {
                        continue;
                    }
                    // An edge to a node still on the stack closes a cycle, which no topological
                    // order can satisfy, so the sort fails with an empty order.
                    if (state[candidateActive] == 1) {
                        return new Result(false, EMPTY_ORDER, 0, triangles, edgeTests);
                    }
                    state[candidateActive] = 1;
                    sp++;
                    stack[sp] = candidateActive;
                    nextEdge[sp] = 0;
                    descended = true;
                    break;
                }

                // A node is written only after its whole candidate scan, when all its edge targets
                // are finished, so each primitive lands after every primitive it has an edge to.
                if (!descended) {
                    state[currentActive] = 2;
                    finished++;
                    output[out++] = currentPrimitive;
                    sp--;
                }
            }
        }

        // Success means every primitive, filtered or sorted, was written; count tells how many
        // entries of output are valid.
        return new Result(out == primitiveCount, output, out, triangles, edgeTests);
    }

    /**
     * True when the camera lies strictly on the side the normal points to, that is normal·camera
     * greater than the plane distance; equality counts as not outside.
     */
    private static boolean cameraOutsidePlane(TopologyGeometry geometry, int primitive, boolean triangles,
                                              float x, float y, float z) {
        float dot = geometry.primitiveNormal(primitive, triangles, 0) * x
                + geometry.primitiveNormal(primitive, triangles, 1) * y
                + geometry.primitiveNormal(primitive, triangles, 2) * z;
        return dot > geometry.primitivePlaneDistance(primitive, triangles);
    }

    /**
     * Returns true when the visibility graph has an edge from {@code a} to {@code b}.
     */
    private static boolean visibleThrough(TopologyGeometry geometry, int a, int b,
                                          boolean triangles,
                                          boolean intersectionsVisible,
                                          Float cameraX, Float cameraY, Float cameraZ) {
        if (a == b) {
            return false;
        }
        ModelQuadFacing aFacing = geometry.primitiveFacing(a, triangles);
        ModelQuadFacing bFacing = geometry.primitiveFacing(b, triangles);

        // If either facing is unassigned, plane tests decide: b needs a vertex more than epsilon
        // behind a's plane, and a a vertex more than epsilon in front of b's. With a's plane
        // distance 2 and b's dot products 2.0005 and 3, none is below 1.999, so there is no edge.
        if (aFacing == ModelQuadFacing.UNASSIGNED || bFacing == ModelQuadFacing.UNASSIGNED) {
            float aPlane = geometry.primitivePlaneDistance(a, triangles);
            float aNormalX = geometry.primitiveNormal(a, triangles, 0);
            float aNormalY = geometry.primitiveNormal(a, triangles, 1);
            float aNormalZ = geometry.primitiveNormal(a, triangles, 2);
            // The vertex count depends only on the triangles flag, so a and b use the same count.
            int bVertices = geometry.primitiveVertexCount(triangles);
            boolean bInsideA = false;
            for (int v = 0; v < bVertices; v++) {
                float d = aNormalX * geometry.primitiveVertex(b, triangles, v, 0)
                        + aNormalY * geometry.primitiveVertex(b, triangles, v, 1)
                        + aNormalZ * geometry.primitiveVertex(b, triangles, v, 2);
                if (d + HALF_SPACE_EPSILON < aPlane) {
                    bInsideA = true;
                    break;
                }
            }
            if (!bInsideA) {
                return false;
            }

            float bPlane = geometry.primitivePlaneDistance(b, triangles);
            float bNormalX = geometry.primitiveNormal(b, triangles, 0);
            float bNormalY = geometry.primitiveNormal(b, triangles, 1);
            float bNormalZ = geometry.primitiveNormal(b, triangles, 2);
            int aVertices = geometry.primitiveVertexCount(triangles);
            for (int v = 0; v < aVertices; v++) {
                float d = bNormalX * geometry.primitiveVertex(a, triangles, v, 0)
                        + bNormalY * geometry.primitiveVertex(a, triangles, v, 1)
                        + bNormalZ * geometry.primitiveVertex(a, triangles, v, 2);
                // The first vertex of a in front of b's plane settles the plane tests; a separator
                // can still cancel the edge.
                if (d - HALF_SPACE_EPSILON > bPlane) {
                    return !hasSeparator(geometry, a, b, triangles, cameraX, cameraY, cameraZ);
                }
            }
            return false;
        }
        // Axis-aligned primitives facing opposite ways never get an edge.
        if (opposite(aFacing) == bFacing) {
            return false;
        }
        boolean result;
        // Same facing: the edge exists when a lies further along that facing; sign flips the
        // comparison for ordinals 3 to 5. For ordinal 0 with a's extent 5 and b's 3, 5 > 3 gives
        // an edge.
        if (aFacing == bFacing) {
            int dir = aFacing.ordinal();
            int sign = sign(aFacing);
            result = sign * geometry.primitiveExtent(a, triangles, dir)
                    > sign * geometry.primitiveExtent(b, triangles, dir);
        } else {
            result = orthogonalVisible(geometry, a, b, triangles, intersectionsVisible);
        }
        return result && !hasSeparator(geometry, a, b, triangles, cameraX, cameraY, cameraZ);
    }

    private static boolean hasSeparator(TopologyGeometry geometry, int a, int b,
                                        boolean triangles, Float cameraX, Float cameraY, Float cameraZ) {
        // Without all three camera coordinates no gap can be checked against the camera, so no
        // separator is reported.
        if (cameraX == null || cameraY == null || cameraZ == null) {
            return false;
        }
        // For each direction with a gap from b's far side to a's near side, look for an aligned
        // separator in that gap between the camera and a's near side.
        for (int direction = 0; direction < 6; direction++) {
            ModelQuadFacing facing = ModelQuadFacing.VALUES[direction];
            int oppositeDirection = opposite(facing).ordinal();
            int sign = sign(facing);
            // Multiplying by sign makes larger mean further along direction; start > end means no
            // gap from b to a. With sign +1, b's extent 2, a's opposite extent 6 and camera 4, the
            // searched range is 4 to 6; a camera at 7 skips the direction.
            float start = sign * geometry.primitiveExtent(b, triangles, direction);
            float end = sign * geometry.primitiveExtent(a, triangles, oppositeDirection);
            if (start > end) {
                continue;
            }
            // direction % 3 picks the axis, so directions d and d + 3 share the same camera
            // coordinate.
            float cameraDistance = switch (direction % 3) {
                case 0 -> sign * cameraX;
                case 1 -> sign * cameraY;
                default -> sign * cameraZ;
            };
            if (cameraDistance > end) {
                continue;
            }
            // The separator search range starts at b's far side or at the camera, whichever is further.
            start = Math.max(start, cameraDistance);
            if (geometry.hasAlignedSeparator(direction, start, end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For aligned facings that differ and are not opposite, bIntoA is how far a's extent along a's
     * facing passes b's opposite extent, and aOutsideB how far a passes b along b's facing; both
     * must be positive.
     */
    private static boolean orthogonalVisible(TopologyGeometry geometry, int a, int b, boolean triangles,
                                             boolean intersectionsVisible) {
        ModelQuadFacing aFacing = geometry.primitiveFacing(a, triangles);
        ModelQuadFacing bFacing = geometry.primitiveFacing(b, triangles);
        int aDir = aFacing.ordinal();
        int aOpposite = opposite(aFacing).ordinal();
        int bDir = bFacing.ordinal();
        int aSign = sign(aFacing);
        int bSign = sign(bFacing);
        float bIntoA = aSign * geometry.primitiveExtent(a, triangles, aDir)
                - aSign * geometry.primitiveExtent(b, triangles, aOpposite);
        float aOutsideB = bSign * geometry.primitiveExtent(a, triangles, bDir)
                - bSign * geometry.primitiveExtent(b, triangles, bDir);
        boolean visible = bIntoA > 0.0F && aOutsideB > 0.0F;
        // When the boxes also overlap, the edge stays if the flag is set, otherwise only when the
        // two amounts sum past 1: 0.4 and 0.5 give 0.9 and no edge, 0.7 and 0.5 give 1.2 and an
        // edge.
        if (visible && extentsIntersect(geometry, a, b, triangles)) {
            if (intersectionsVisible) {
                return true;
            }
            return bIntoA + aOutsideB > 1.0F;
        }
        return visible;
    }

    /**
     * Treats extents 0 to 2 as upper bounds and 3 to 5 as lower bounds of the same axes; boxes
     * intersect only when they overlap strictly on all three axes, so touching boxes do not.
     */
    private static boolean extentsIntersect(TopologyGeometry geometry, int a, int b, boolean triangles) {
        for (int axis = 0; axis < 3; axis++) {
            int min = axis + 3;
            if (geometry.primitiveExtent(a, triangles, axis) <= geometry.primitiveExtent(b, triangles, min)
                    || geometry.primitiveExtent(b, triangles, axis) <= geometry.primitiveExtent(a, triangles, min)) {
                return false;
            }
        }
        return true;
    }

    private static int oppositeOrdinal(int ordinal) {
        // Ordinals 0 to 2 pair with 3 to 5 on the same axis, e.g. 1 and 4.
        return ordinal < 3 ? ordinal + 3 : ordinal - 3;
    }

    private static int sign(ModelQuadFacing facing) {
        // Callers multiply extents and camera coordinates by this so that larger always means
        // further along the facing.
        return facing.ordinal() < 3 ? 1 : -1;
    }

    private static ModelQuadFacing opposite(ModelQuadFacing facing) {
        int ordinal = facing.ordinal();
        if (ordinal < 3) {
            return ModelQuadFacing.VALUES[ordinal + 3];
        }
        if (ordinal < 6) {
            return ModelQuadFacing.VALUES[ordinal - 3];
        }
        // Ordinals of 6 or more have no opposite and map to UNASSIGNED.
        return ModelQuadFacing.UNASSIGNED;
    }

    /**
     * order holds count valid entries; a failed result carries the shared empty array with count
     * 0, and edgeTests counts the visibility tests run before the sort ended.
     */
    public record Result(boolean success, int[] order, int count,
                         boolean triangles, int edgeTests) {
    }
}
