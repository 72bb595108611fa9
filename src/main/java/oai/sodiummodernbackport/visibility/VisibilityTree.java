/*
 * Records which sections exist in a 64-section cube as one 64-bit mask per 4 × 4 × 4 node, then
 * walks them for a camera. add and remove flip bits and keep sectionCount exact.
 * prepareForTraversal must run after edits, because it rebuilds the node-occupancy bitmap that
 * traverse iterates. traverse drops whole nodes by distance and frustum before it tests sections
 * one by one, and updateSortKeyFor gives a per-cube distance from the camera's section.
 */
package oai.sodiummodernbackport.visibility;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.class_4076;

/**
 * The sections present in a cube of 64 × 64 × 64 sections, grouped in nodes of 4 × 4 × 4
 * sections, each node one 64-bit mask.
 */
public final class VisibilityTree {
    private static final int SIZE = 64;
    private static final int NODE_SIZE = 4;
    private static final int NODES_PER_AXIS = SIZE / NODE_SIZE;

    private final int originX;
    private final int originY;
    private final int originZ;
    /** Indexed (x * 16 + y) * 16 + z by node, a bit (x * 4 + y) * 4 + z by section in the node. */
    private final long[] nodeSections = new long[NODES_PER_AXIS * NODES_PER_AXIS * NODES_PER_AXIS];
    /** One bit a node that holds a section, rebuilt by prepareForTraversal. */
    private final long[] occupiedNodes = new long[nodeSections.length / 64];
    private int sectionCount;
    private int sortKey;

    public VisibilityTree(int originX, int originY, int originZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    public boolean add(int x, int y, int z) {
        return set(x, y, z, true);
    }

    public boolean remove(int x, int y, int z) {
        return set(x, y, z, false);
    }

    private boolean set(int x, int y, int z, boolean present) {
        int localX = x - originX;
        int localY = y - originY;
        int localZ = z - originZ;
        // ORing the three values is negative exactly when one of them is, so one test rejects
        // coordinates below the origin; outside the cube, set returns false and changes nothing.
        if ((localX | localY | localZ) < 0 || localX >= SIZE || localY >= SIZE || localZ >= SIZE) return false;
        int node = ((localX >> 2) * NODES_PER_AXIS + (localY >> 2)) * NODES_PER_AXIS + (localZ >> 2);
        // Example: local (5, 2, 9) lands in node (1 * 16 + 0) * 16 + 2 = 258 at bit (1 * 4 + 2) *
        // 4 + 1 = 25.
        long bit = 1L << (((localX & 3) * NODE_SIZE + (localY & 3)) * NODE_SIZE + (localZ & 3));
        long before = nodeSections[node];
        nodeSections[node] = present ? before | bit : before & ~bit;
        // Counting bits before and after means adding a present section or removing an absent one
        // leaves the count unchanged, though set still returns true.
        sectionCount += Long.bitCount(nodeSections[node]) - Long.bitCount(before);
        return true;
    }

    public boolean isEmpty() {
        return sectionCount == 0;
    }

    public void prepareForTraversal() {
        Arrays.fill(occupiedNodes, 0L);
        for (int node = 0; node < nodeSections.length; node++) {
            // Java masks a long shift count to its low six bits, so 1L << node sets bit node mod
            // 64 of word node / 64.
            if (nodeSections[node] != 0L) occupiedNodes[node >> 6] |= 1L << node;
        }
    }

    /** The distance in sections from the camera's section to this cube on the farthest axis, 0 inside. */
    public void updateSortKeyFor(int cameraSectionX, int cameraSectionY, int cameraSectionZ) {
        // Example: with cube origin 0, a camera section of 70 gives 70 - 63 = 7 on that axis, and
        // one of -3 gives 3.
        sortKey = Math.max(gap(cameraSectionX, originX, SIZE),
                Math.max(gap(cameraSectionY, originY, SIZE), gap(cameraSectionZ, originZ, SIZE)));
    }

    /** Sections from the camera's to the nearest of size sections from min on one axis, 0 within. */
    private static int gap(int camera, int min, int size) {
        return Math.max(0, Math.max(min - camera, camera - (min + size - 1)));
    }

    public int getSortKey() {
        return sortKey;
    }

    public TraversalStats traverse(CoordinateSectionVisitor visitor, Viewport viewport, float distanceLimit) {
        class_4076 camera = viewport.getChunkCoord();
        float limit2 = distanceLimit * distanceLimit;
        long nodeTests = 0;
        long leafTests = 0;
        long leavesVisited = 0;
        for (int word = 0; word < occupiedNodes.length; word++) {
            // Clearing the lowest set bit each step visits occupied nodes in ascending index
            // order, x-major then y then z, not nearest first.
            for (long nodes = occupiedNodes[word]; nodes != 0L; nodes &= nodes - 1) {
                int node = word * 64 + Long.numberOfTrailingZeros(nodes);
                int nodeX = originX + (node / (NODES_PER_AXIS * NODES_PER_AXIS)) * NODE_SIZE;
                int nodeY = originY + (node / NODES_PER_AXIS % NODES_PER_AXIS) * NODE_SIZE;
                int nodeZ = originZ + (node % NODES_PER_AXIS) * NODE_SIZE;
                // The nearest section centre of the node, measured from the camera section's centre.
                float nearest2 = square(16 * gap(camera.method_10263(), nodeX, NODE_SIZE))
                        + square(16 * gap(camera.method_10264(), nodeY, NODE_SIZE))
                        + square(16 * gap(camera.method_10260(), nodeZ, NODE_SIZE));
                // Distances are in blocks, so a limit of 512 compares against 262144; a node
                // beyond it is skipped before its frustum test and is not counted.
                if (nearest2 > limit2) continue;
                nodeTests++;
                // One frustum test on the node's 4-section box rejects all 64 of its sections at
                // once.
                if (!isSectionBoxVisible(viewport, nodeX, nodeY, nodeZ, NODE_SIZE)) continue;

                for (long sections = nodeSections[node]; sections != 0L; sections &= sections - 1) {
                    int bit = Long.numberOfTrailingZeros(sections);
                    // Reverses the layout used by set: of the six bit-index bits, the top two give
                    // x, the middle two y and the low two z.
                    int x = nodeX + (bit >> 4);
                    int y = nodeY + (bit >> 2 & 3);
                    int z = nodeZ + (bit & 3);
                    // Both ends are section minimum corners, so their difference equals the
                    // distance between section centres, as in the node test.
                    float distance2 = square(16 * (x - camera.method_10263()))
                            + square(16 * (y - camera.method_10264()))
                            + square(16 * (z - camera.method_10260()));
                    if (distance2 > limit2) continue;
                    leafTests++;
                    if (!isSectionBoxVisible(viewport, x, y, z, 1)) continue;
                    leavesVisited++;
                    visitor.visit(x, y, z);
                }
            }
        }
        return new TraversalStats(nodeTests, leafTests, leavesVisited);
    }

    /**
     * Converts before multiplying, so the product is formed in float and cannot overflow int.
     */
    private static float square(int value) {
        return (float) value * value;
    }

    private static boolean isSectionBoxVisible(Viewport viewport, int x, int y, int z, int sections) {
        // Section coordinates times 16 give block coordinates, so the box spans 16 * sections
        // blocks per axis.
        return viewport.isBoxVisible(x * 16.0F, y * 16.0F, z * 16.0F,
                (x + sections) * 16.0F, (y + sections) * 16.0F, (z + sections) * 16.0F);
    }

    public record TraversalStats(long nodeTests, long leafTests, long leavesVisited) {
        public static final TraversalStats EMPTY = new TraversalStats(0, 0, 0);

        /**
         * Sums field by field; EMPTY is the zero to start such a sum from.
         */
        public TraversalStats add(TraversalStats other) {
            return new TraversalStats(nodeTests + other.nodeTests, leafTests + other.leafTests,
                    leavesVisited + other.leavesVisited);
        }
    }
}
