/*
 * Chooses once, from a section's translucent quads, how they should be ordered, then produces
 * 32-bit index buffers in that order for a given camera position. The constructor picks one sort
 * type: any order, a fixed element array built up front, a BSP tree walked per camera, a topology
 * graph sorted per camera, or a per-quad distance sort. shouldResort compares the camera with the
 * state saved by the last published sort. createIndexBuffer builds a buffer and publishes new
 * camera state; createDetachedIndexBuffer builds one without publishing, and acceptDetachedSort
 * publishes it later if generation is unchanged. Every buffer holds six indices per quad, based at
 * vertex meshQuadIndex * 4.
 */
package oai.sodiummodernbackport.translucency;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import oai.sodiummodernbackport.SodiumModernBackport;
import oai.sodiummodernbackport.sorting.RadixSort;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public final class TranslucentSectionData {

    /**
     * Each thread gets its own scratch arrays, so distance sorts on different threads never share
     * order or key storage, and the arrays persist between sorts on one thread.
     */
    private static final ThreadLocal<DistanceScratch> DISTANCE_SCRATCH = ThreadLocal.withInitial(DistanceScratch::new);

    private static final class DistanceScratch {
        int[] order = new int[0];
        int[] keys = new int[0];
        boolean usedBefore;

        /**
         * Grows both arrays together to the next power of two that is at least 128 and at least
         * count: count 300 gives 512, and a later count of 200 keeps the 512 arrays. Returns true
         * only when this thread has sorted before and no growth was needed, which feeds the reuse
         * statistic, so the first call always returns false. Contents are dropped on growth
         * because callers rewrite the first count entries before sorting.
         */
        boolean ensure(int count) {
            boolean reused = usedBefore && order.length >= count;
            usedBefore = true;
            if (order.length < count) {
                int size = 128;
                while (size < count) size <<= 1;
                order = new int[size];
                keys = new int[size];
            }
            return reused;
        }
    }

    public enum SortType {
        ANY_ORDER,          // coplanar or too small to sort
        BSP,                // camera-dependent BSP order
        /**
         * The three STATIC_ types carry a precomputed staticElements array; DYNAMIC_TOPO keeps
         * topologyGeometry to sort per camera; DISTANCE_FALLBACK sorts stored quad centers by
         * distance per camera.
         */
        STATIC_NORMAL_RELATIVE,
        STATIC_TOPO,
        STATIC_TRIANGLE_TOPO,
        DYNAMIC_TOPO,
        DISTANCE_FALLBACK,
    }

    private final int quadCount;
    /**
     * Maps quad position i in this section to that quad's index in the mesh vertex data; its first
     * vertex is that index times four.
     */
    private final int[] meshQuadIndices;

    // CPU fallback geometry only; not a full quad list (quads are referenced by meshQuadIndices[i]).
    private final float[] distanceCenters; // 3 floats per quad: fallback only

    // At most one of these is set, depending on the sort type.
    private final BspOrderTree bsp;
    /**
     * Non-null only for DYNAMIC_TOPO; the static topology types bake the order and drop the
     * geometry.
     */
    private final TopologyGeometry topologyGeometry;
    /**
     * Set for the three STATIC_ types and always quadCount * 6 long.
     */
    private final int[] staticElements;

    private final SortType sortType;
    /**
     * Edge tests spent at construction, summed over the quad and triangle attempts; zero for the
     * types that never build topology.
     */
    private final int topologyEdgeTests;
    /**
     * Compared by isIndexCompatibleWith to decide whether saved camera state can move to a rebuilt
     * section.
     */
    private final long geometrySignature;

    // Last-applied camera state. BSP and topology sorts resort on plane crossings, not continuously.
    private volatile double lastCameraX = Double.NaN;
    /**
     * NaN in lastCameraX means no sort has been published yet, which shouldResort reports as an
     * initial resort.
     */
    private volatile double lastCameraY = Double.NaN;
    private volatile double lastCameraZ = Double.NaN;
    /**
     * Side of each BSP plane the camera was on at the last publish; null until then, and always
     * null without a bsp.
     */
    private volatile byte[] lastBspSides;

    /**
     * Which path writeDynamicTopology took last; DISTANCE makes shouldResort use the movement test
     * instead of topology planes.
     */
    private volatile RuntimeMode lastDynamicMode = RuntimeMode.NONE;
    /**
     * Advanced by each published sort, so a detached sort can tell whether another sort was
     * published after it was built.
     */
    private volatile long generation;

    private enum RuntimeMode { NONE, TOPO_QUADS, TOPO_TRIANGLES, DISTANCE }

    /**
     * Strategies are tried in a fixed order: zero or one quad, or all quads coplanar, gives
     * ANY_ORDER; otherwise one shared normal gives STATIC_NORMAL_RELATIVE even when a bsp is
     * given; then a given bsp gives BSP; then, if topology is enabled and within the quad limit, a
     * static quad order, a static triangle order, or DYNAMIC_TOPO; otherwise DISTANCE_FALLBACK.
     * Each branch sets every final field and returns.
     */
    public TranslucentSectionData(TranslucentQuad[] quads, BspOrderTree bsp) {
        this.quadCount = quads.length;
        this.geometrySignature = computeGeometrySignature(quads);
        this.meshQuadIndices = new int[quads.length];
        for (int i = 0; i < quads.length; i++) this.meshQuadIndices[i] = quads[i].meshQuadIndex;

        // allCoplanar runs only for two or more quads; a single quad reaches ANY_ORDER through the
        // length check.
        boolean coplanarAnyOrder = quads.length > 1 && allCoplanar(quads);
        if (quads.length > 1 && !coplanarAnyOrder) {
            if (hasSingleNormal(quads)) {
                this.bsp = null;
                this.topologyGeometry = null;
                this.staticElements = createNormalRelativeElements(quads);
                this.sortType = SortType.STATIC_NORMAL_RELATIVE;
                this.topologyEdgeTests = 0;
                this.distanceCenters = null;
                return;
            }
            if (bsp != null) {
                // The BSP computes a fresh camera-dependent order per update.
                this.bsp = bsp;
                this.topologyGeometry = null;
                this.staticElements = null;
                this.sortType = SortType.BSP;
                this.topologyEdgeTests = 0;
                this.distanceCenters = null;
                return;
            }

            this.bsp = null;
            boolean topologyEligible = SodiumModernBackport.CONFIG.translucencyTopology
                    && quads.length <= SodiumModernBackport.CONFIG.translucencyMaxTopoQuads;
            if (topologyEligible) {
                // Sorting with null camera coordinates and true asks for an order that holds for
                // every camera; if it succeeds, the order is baked into staticElements and the
                // geometry is not kept.
                TopologyGeometry geometry = new TopologyGeometry(quads);
                TranslucentTopoGraphSorter.Result quadTopo = TranslucentTopoGraphSorter.sortQuads(
                        geometry, null, null, null, true);
                if (quadTopo.success()) {
                    this.topologyGeometry = null;
                    this.staticElements = createElements(geometry, quadTopo);
                    this.sortType = SortType.STATIC_TOPO;
                    this.topologyEdgeTests = quadTopo.edgeTests();
                    this.distanceCenters = null;
                    return;
                }
                // Edge tests from the failed quad attempt are kept and added to the triangle
                // attempt's, so the reported count covers all construction work.
                int edgeTests = quadTopo.edgeTests();
                if (SodiumModernBackport.CONFIG.translucencyTriangleSplitting) {
                    TranslucentTopoGraphSorter.Result triangleTopo = TranslucentTopoGraphSorter.sortTriangles(
                            geometry, null, null, null, true);
                    edgeTests += triangleTopo.edgeTests();
                    if (triangleTopo.success()) {
                        this.topologyGeometry = null;
                        this.staticElements = createElements(geometry, triangleTopo);
                        this.sortType = SortType.STATIC_TRIANGLE_TOPO;
                        this.topologyEdgeTests = edgeTests;
                        this.distanceCenters = null;
                        SodiumModernBackport.recordTranslucencyTriangleSplit(quads.length, false);
                        return;
                    }
                }
                // No static order exists; keep the geometry to sort per camera position.
                this.topologyGeometry = geometry;
                this.staticElements = null;
                this.sortType = SortType.DYNAMIC_TOPO;
                this.topologyEdgeTests = edgeTests;
                this.distanceCenters = null;
                SodiumModernBackport.recordTranslucencyTopoCycle(false);
                return;
            }

            this.topologyGeometry = null;
            this.staticElements = null;
            this.sortType = SortType.DISTANCE_FALLBACK;
            this.topologyEdgeTests = 0;
            // Centers are stored flat, quad i at entries 3i to 3i+2, in the same order as
            // meshQuadIndices.
            this.distanceCenters = new float[quads.length * 3];
            for (int i = 0; i < quads.length; i++) {
                distanceCenters[i * 3] = quads[i].center.x;
                distanceCenters[i * 3 + 1] = quads[i].center.y;
                distanceCenters[i * 3 + 2] = quads[i].center.z;
            }
            return;
        }

        this.bsp = null;
        this.topologyGeometry = null;
        this.staticElements = null;
        this.sortType = SortType.ANY_ORDER;
        this.topologyEdgeTests = 0;
        this.distanceCenters = null;
    }

    public int quadCount() {
        return quadCount;
    }

    public int elementCount() {
        // Two triangles of three indices each per quad.
        return quadCount * 6;
    }

    public SortType sortType() {
        return sortType;
    }

    public int bspPartitions() {
        return bsp == null ? 0 : bsp.partitionCount();
    }

    public int topologyEdgeTests() {
        return topologyEdgeTests;
    }

    public long generation() {
        return generation;
    }

    public long geometrySignature() {
        return geometrySignature;
    }

    /**
     * A previously retained section may inherit CPU sort state only when its element count and
     * exact primitive/vertex layout match. If uploaded geometry changes, disable reuse instead
     * of applying a stale permutation to the new vertex buffer.
     */
    public boolean isIndexCompatibleWith(TranslucentSectionData previous) {
        // Matching sort type as well as the signature keeps, for example, BSP plane sides from
        // being read as topology state even if the geometry hashes agree.
        return previous != null
                && quadCount == previous.quadCount
                && sortType == previous.sortType
                && geometrySignature == previous.geometrySignature;
    }

    /**
     * Copies camera state and runtime mode only, never generation, so the new section starts at
     * generation zero yet resorts only when the inherited camera state calls for it. The side
     * array is cloned so the two sections never share it, and previous is locked so its fields are
     * read as one consistent set.
     */
    public synchronized void inheritSortStateFrom(TranslucentSectionData previous) {
        if (!isIndexCompatibleWith(previous)) return;
        synchronized (previous) {
            lastCameraX = previous.lastCameraX;
            lastCameraY = previous.lastCameraY;
            lastCameraZ = previous.lastCameraZ;
            lastBspSides = previous.lastBspSides == null ? null : previous.lastBspSides.clone();
            lastDynamicMode = previous.lastDynamicMode;
        }
    }

    public synchronized ResortDecision shouldResort(
            double absoluteCameraX,
            double absoluteCameraY,
            double absoluteCameraZ,
            int sectionOriginX,
            int sectionOriginY,
            int sectionOriginZ,
            double fallbackDistance) {
        // Local coordinates are relative to the section origin and narrowed to float for the plane
        // tests; the movement test below keeps full double precision.
        float localX = (float) (absoluteCameraX - sectionOriginX);
        float localY = (float) (absoluteCameraY - sectionOriginY);
        float localZ = (float) (absoluteCameraZ - sectionOriginZ);

        // Nothing published yet, so every sort type resorts once, with no crossings reported.
        if (Double.isNaN(lastCameraX)) return new ResortDecision(true, 0, "initial");
        // These orders do not depend on the camera, so after the first sort they never need
        // redoing.
        if (sortType == SortType.ANY_ORDER
                || sortType == SortType.STATIC_NORMAL_RELATIVE
                || sortType == SortType.STATIC_TOPO
                || sortType == SortType.STATIC_TRIANGLE_TOPO) {
            return ResortDecision.NO;
        }

        if (sortType == SortType.BSP) {
            // Compares the sides saved at the last publish with the camera's current side of each
            // plane; each plane crossed is counted.
            int crossings = bsp.countCrossings(lastBspSides, localX, localY, localZ);
            return crossings > 0 ? new ResortDecision(true, crossings, "bsp-plane") : ResortDecision.NO;
        }

        // While the topology sort last succeeded, only its trigger planes crossed between the old
        // and new positions matter; both positions are made local to the current origin. After it
        // fell back to distance order, this section takes the movement test below like
        // DISTANCE_FALLBACK.
        if (sortType == SortType.DYNAMIC_TOPO && lastDynamicMode != RuntimeMode.DISTANCE) {
            float oldLocalX = (float) (lastCameraX - sectionOriginX);
            float oldLocalY = (float) (lastCameraY - sectionOriginY);
            float oldLocalZ = (float) (lastCameraZ - sectionOriginZ);
            int crossings = topologyGeometry.countTriggerCrossings(
                    oldLocalX, oldLocalY, oldLocalZ, localX, localY, localZ);
            return crossings > 0 ? new ResortDecision(true, crossings, "topology-plane") : ResortDecision.NO;
        }

        // CPU fallback: distance movement only, never every angular change.
        double dx = absoluteCameraX - lastCameraX;
        double dy = absoluteCameraY - lastCameraY;
        double dz = absoluteCameraZ - lastCameraZ;
        // Squared lengths avoid a square root: with fallbackDistance 1.0, a move of (0.6, 0.6,
        // 0.6) has squared length 1.08 and resorts, while (0.5, 0.5, 0.5) gives 0.75 and does not.
        double threshold2 = fallbackDistance * fallbackDistance;
        if (dx * dx + dy * dy + dz * dz < threshold2) return ResortDecision.NO;
        return new ResortDecision(true, 0, "distance");
    }

    /**
     * planeCrossings is nonzero only for BSP and topology triggers; reason is a short label for
     * the case that fired.
     */
    public record ResortDecision(boolean needed, int planeCrossings, String reason) {
        static final ResortDecision NO = new ResortDecision(false, 0, "none");
    }

    /**
     * A sort computed without publishing it yet; it is applied later through
     * {@link #acceptDetachedSort} if the generation has not changed meanwhile.
     */
    public record DetachedSort(
            NativeBuffer buffer,
            RuntimeMode runtimeMode,
            long baseGeneration) {}

    /**
     * createIndexBuffer changes camera state, BSP sides, runtime mode and generation, so all of
     * them are saved first and restored in finally, leaving the section unchanged whether the
     * build succeeds or throws. Only the buffer and the runtime mode the build reached leave,
     * tagged with the generation seen before the build.
     */
    public synchronized DetachedSort createDetachedIndexBuffer(
            double absoluteCameraX,
            double absoluteCameraY,
            double absoluteCameraZ,
            int sectionOriginX,
            int sectionOriginY,
            int sectionOriginZ) {
        double oldX = lastCameraX;
        double oldY = lastCameraY;
        double oldZ = lastCameraZ;
        byte[] oldBsp = lastBspSides;
        RuntimeMode oldMode = lastDynamicMode;
        long oldGeneration = generation;
        try {
            NativeBuffer buffer = createIndexBuffer(
                    absoluteCameraX, absoluteCameraY, absoluteCameraZ,
                    sectionOriginX, sectionOriginY, sectionOriginZ);
            // Read here because writeDynamicTopology sets the mode during the build and finally is
            // about to restore the old one.
            RuntimeMode generatedMode = lastDynamicMode;
            return new DetachedSort(buffer, generatedMode, oldGeneration);
        } finally {
            lastCameraX = oldX;
            lastCameraY = oldY;
            lastCameraZ = oldZ;
            lastBspSides = oldBsp;
            lastDynamicMode = oldMode;
            generation = oldGeneration;
        }
    }

    /**
     * Returns false and changes nothing when another sort was published after this one was built;
     * the caller still holds the buffer, which this method never frees. On success it takes the
     * sort's runtime mode, records the given camera, recomputes BSP sides from it and advances
     * generation.
     */
    public synchronized boolean acceptDetachedSort(
            DetachedSort sort,
            double absoluteCameraX,
            double absoluteCameraY,
            double absoluteCameraZ,
            int sectionOriginX,
            int sectionOriginY,
            int sectionOriginZ) {
        if (sort.baseGeneration != generation) return false;
        this.lastDynamicMode = sort.runtimeMode;
        float localX = (float) (absoluteCameraX - sectionOriginX);
        float localY = (float) (absoluteCameraY - sectionOriginY);
        float localZ = (float) (absoluteCameraZ - sectionOriginZ);
        updateCamera(absoluteCameraX, absoluteCameraY, absoluteCameraZ, localX, localY, localZ);
        generation++;
        return true;
    }

    /** View-relative index buffer for the given camera position. */
    public synchronized NativeBuffer createIndexBuffer(
            double absoluteCameraX,
            double absoluteCameraY,
            double absoluteCameraZ,
            int sectionOriginX,
            int sectionOriginY,
            int sectionOriginZ) {

        // Six 4-byte indices per quad; the floor of one byte keeps an empty section from asking
        // for a zero-byte allocation.
        NativeBuffer nativeBuffer = new NativeBuffer(Math.max(1, quadCount * 6 * Integer.BYTES));
        // Stays false if anything throws, so the finally block frees the native buffer instead of
        // leaking it.
        boolean success = false;
        try {
            ByteBuffer bytes = nativeBuffer.getDirectBuffer();
            IntBuffer output = bytes.asIntBuffer();
            float localX = (float) (absoluteCameraX - sectionOriginX);
            float localY = (float) (absoluteCameraY - sectionOriginY);
            float localZ = (float) (absoluteCameraZ - sectionOriginZ);
            // An empty section writes nothing but records the camera, so shouldResort stops
            // reporting initial; generation is not advanced on this path.
            if (quadCount == 0) {
                updateCamera(absoluteCameraX, absoluteCameraY, absoluteCameraZ, localX, localY, localZ);
                success = true;
                return nativeBuffer;
            }

            switch (sortType) {
                case ANY_ORDER -> {
                    for (int meshQuad : meshQuadIndices) writeQuad(output, meshQuad);
                }

                case BSP -> {
                    // Temporary native buffer of quad positions: writeQuadOrder fills it, flip
                    // readies it for reading, and each position is mapped through meshQuadIndices.
                    // It is freed even if writing throws.
                    IntBuffer order = MemoryUtil.memAllocInt(quadCount);
                    try {
                        bsp.writeQuadOrder(order, localX, localY, localZ);
                        order.flip();
                        while (order.hasRemaining()) writeQuad(output, meshQuadIndices[order.get()]);
                    } finally {
                        MemoryUtil.memFree(order);
                    }
                }

                case STATIC_NORMAL_RELATIVE, STATIC_TOPO, STATIC_TRIANGLE_TOPO -> {
                    output.put(staticElements);
                }

                case DYNAMIC_TOPO -> writeDynamicTopology(output, localX, localY, localZ);

                case DISTANCE_FALLBACK -> writeDistanceOrder(output, distanceCenters, localX, localY, localZ);
            }

            // Camera state and generation change only after the buffer is fully written, so a
            // failure leaves the last published state in place.
            updateCamera(absoluteCameraX, absoluteCameraY, absoluteCameraZ, localX, localY, localZ);
            generation++;
            success = true;
            return nativeBuffer;
        } finally {
            if (!success) nativeBuffer.free();
        }
    }

    /**
     * Tries a quad order for this camera, then, if enabled, a triangle order, and finally a
     * distance order, recording which one succeeded in lastDynamicMode for the next shouldResort
     * call.
     */
    private void writeDynamicTopology(IntBuffer output, float localX, float localY, float localZ) {
        TranslucentTopoGraphSorter.Result quadTopo = TranslucentTopoGraphSorter.sortQuads(
                topologyGeometry, localX, localY, localZ, false);
        if (quadTopo.success()) {
            writeResult(output, topologyGeometry, quadTopo);
            lastDynamicMode = RuntimeMode.TOPO_QUADS;
            SodiumModernBackport.recordTranslucencyDynamicTopo(false, quadTopo.edgeTests());
            return;
        }
        // A cycle is recorded once for the failed quad sort and again below if the triangle sort
        // also fails.
        SodiumModernBackport.recordTranslucencyTopoCycle(true);
        if (SodiumModernBackport.CONFIG.translucencyTriangleSplitting) {
            TranslucentTopoGraphSorter.Result triangleTopo = TranslucentTopoGraphSorter.sortTriangles(
                    topologyGeometry, localX, localY, localZ, false);
            if (triangleTopo.success()) {
                writeResult(output, topologyGeometry, triangleTopo);
                lastDynamicMode = RuntimeMode.TOPO_TRIANGLES;
                SodiumModernBackport.recordTranslucencyTriangleSplit(quadCount, true);
                SodiumModernBackport.recordTranslucencyDynamicTopo(true, quadTopo.edgeTests() + triangleTopo.edgeTests());
                return;
            }
            SodiumModernBackport.recordTranslucencyTopoCycle(true);
        }
        // Topology sorting failed for this camera position; fall back to distance order.
        writeDistanceOrder(output, topologyGeometry, localX, localY, localZ);
        lastDynamicMode = RuntimeMode.DISTANCE;
        SodiumModernBackport.recordTranslucencyRuntimeDistanceFallback();
    }

    /**
     * Bakes a sorted result into a fixed element array. A quad order writes six indices per entry;
     * a triangle order writes three, so it must list two triangles per quad.
     */
    private static int[] createElements(
            TopologyGeometry geometry, TranslucentTopoGraphSorter.Result result) {
        int[] elements = new int[geometry.quadCount() * 6];
        int p = 0;
        for (int i = 0; i < result.count(); i++) {
            int primitive = result.order()[i];
            if (!result.triangles()) {
                int v = geometry.meshQuadIndex(primitive) * 4;
                elements[p++] = v; elements[p++] = v + 1; elements[p++] = v + 2;
                elements[p++] = v + 2; elements[p++] = v + 3; elements[p++] = v;
            } else {
                // In triangle orders a primitive is one half of a quad: triangle 0 is (v, v+1,
                // v+2) and the other is (v+2, v+3, v), the same split writeQuad uses.
                int q = geometry.primitiveQuad(primitive, true);
                int tri = geometry.primitiveTriangle(primitive, true);
                int v = geometry.meshQuadIndex(q) * 4;
                if (tri == 0) { elements[p++] = v; elements[p++] = v + 1; elements[p++] = v + 2; }
                else { elements[p++] = v + 2; elements[p++] = v + 3; elements[p++] = v; }
            }
        }
        // Any mismatch means the order skipped or repeated primitives, and the array would hold
        // unwritten zero indices.
        if (p != elements.length) throw new IllegalStateException("topology element count " + p + "/" + elements.length);
        return elements;
    }

    /**
     * Same mapping as createElements but streams into output with no count check.
     */
    private static void writeResult(IntBuffer output, TopologyGeometry geometry, TranslucentTopoGraphSorter.Result result) {
        for (int i = 0; i < result.count(); i++) {
            int primitive = result.order()[i];
            if (!result.triangles()) {
                writeQuad(output, geometry.meshQuadIndex(primitive));
            } else {
                int q = geometry.primitiveQuad(primitive, true);
                int tri = geometry.primitiveTriangle(primitive, true);
                writeTriangle(output, geometry.meshQuadIndex(q), tri);
            }
        }
    }

    /**
     * Orders quads by squared distance from the camera to their stored centers, reusing this
     * thread's scratch arrays; only the first quadCount entries are filled and sorted, and any
     * beyond are left from larger sections.
     */
    private void writeDistanceOrder(IntBuffer output, float[] centers, float localX, float localY, float localZ) {
        DistanceScratch scratch = DISTANCE_SCRATCH.get();
        if (scratch.ensure(quadCount)) {
            SodiumModernBackport.recordDistanceScratchReuse();
        }
        int[] order = scratch.order;
        int[] keys = scratch.keys;
        for (int i = 0; i < quadCount; i++) {
            int center = i * 3;
            float dx = centers[center] - localX;
            float dy = centers[center + 1] - localY;
            float dz = centers[center + 2] - localZ;
            // Squared distances rank the same as distances. For non-negative floats, raw bits rank
            // like the values, and inverting them reverses that: 4.0f (0x40800000) becomes
            // 0xbf7fffff and 1.0f (0x3f800000) becomes 0xc07fffff, so the farther quad gets the
            // smaller key in both signed and unsigned order.
            float distance2 = dx * dx + dy * dy + dz * dz;
            order[i] = i;
            keys[i] = ~Float.floatToRawIntBits(distance2); // descending when radix sorting ascending
        }
        RadixSort.sortIndirect(order, keys, quadCount, false);
        for (int i = 0; i < quadCount; i++) writeQuad(output, meshQuadIndices[order[i]]);
    }

    private void writeDistanceOrder(IntBuffer output, TopologyGeometry geometry, float localX, float localY, float localZ) {
        DistanceScratch scratch = DISTANCE_SCRATCH.get();
        if (scratch.ensure(quadCount)) {
            SodiumModernBackport.recordDistanceScratchReuse();
        }
        int[] order = scratch.order;
        int[] keys = scratch.keys;
        for (int i = 0; i < quadCount; i++) {
            float dx = geometry.centerX(i) - localX;
            float dy = geometry.centerY(i) - localY;
            float dz = geometry.centerZ(i) - localZ;
            float distance2 = dx * dx + dy * dy + dz * dz;
            order[i] = i;
            keys[i] = ~Float.floatToRawIntBits(distance2);
        }
        RadixSort.sortIndirect(order, keys, quadCount, false);
        // Quad i here is a topology geometry quad, so its mesh index comes from the geometry
        // rather than meshQuadIndices.
        for (int i = 0; i < quadCount; i++) writeQuad(output, geometry.meshQuadIndex(order[i]));
    }

    /**
     * Mixes each quad's mesh index, facing ordinal and the raw bits of every vertex float into a
     * 64-bit FNV-1a hash, one value at a time in quad order. A change in quad order, facing or any
     * vertex bit changes the result except by collision; raw bits make 0.0f and -0.0f differ.
     */
    private static long computeGeometrySignature(TranslucentQuad[] quads) {
        long h = 0xcbf29ce484222325L;
        for (TranslucentQuad q : quads) {
            h ^= q.meshQuadIndex;
            h *= 0x100000001b3L;
            h ^= q.facing.ordinal();
            h *= 0x100000001b3L;
            for (float v : q.vertices) {
                h ^= Float.floatToRawIntBits(v);
                h *= 0x100000001b3L;
            }
        }
        return h;
    }

    /**
     * Compares every normal with the first quad's within 1e-5 per component; fewer than two quads
     * gives false.
     */
    private static boolean hasSingleNormal(TranslucentQuad[] quads) {
        if (quads.length < 2) return false;
        Vector3f n = quads[0].normal;
        for (int i = 1; i < quads.length; i++) {
            Vector3f q = quads[i].normal;
            if (Math.abs(n.x - q.x) > 1.0e-5f || Math.abs(n.y - q.y) > 1.0e-5f || Math.abs(n.z - q.z) > 1.0e-5f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a fixed element array for quads that share one normal, ordering them by their plane
     * distance along that normal and expanding each into two triangles.
     */
    private static int[] createNormalRelativeElements(TranslucentQuad[] quads) {
        int[] order = new int[quads.length];
        int[] keys = new int[quads.length];
        for (int i = 0; i < quads.length; i++) {
            order[i] = i;
            int bits = Float.floatToRawIntBits(quads[i].planeDistance);
            // Turns float bits into an int that orders like the float under signed comparison:
            // positive values are unchanged, and negative ones have their low 31 bits flipped, so
            // -2.0f (0xc0000000) becomes 0xbfffffff, which is below -1.0f's 0xc07fffff.
            keys[i] = bits ^ ((bits >> 31) & 0x7fffffff);
        }
        RadixSort.sortIndirect(order, keys, true);
        int[] elements = new int[quads.length * 6];
        int p = 0;
        for (int idx : order) {
            int v = quads[idx].meshQuadIndex * 4;
            elements[p++] = v;
            elements[p++] = v + 1;
            elements[p++] = v + 2;
            elements[p++] = v + 2;
            elements[p++] = v + 3;
            elements[p++] = v;
        }
        return elements;
    }

    /**
     * Every quad is classified against the first quad's plane; one non-coplanar result ends the
     * scan.
     */
    private static boolean allCoplanar(TranslucentQuad[] quads) {
        if (quads.length <= 1) return true;
        TranslucentQuad reference = quads[0];
        for (int i = 1; i < quads.length; i++) {
            if (quads[i].classifyAgainst(reference.normal, reference.planeDistance) != TranslucentQuad.Side.COPLANAR) {
                return false;
            }
        }
        return true;
    }

    /**
     * Absolute coordinates feed the movement test and the topology trigger test; local ones give
     * the BSP side classification compared on the next check.
     */
    private void updateCamera(double x, double y, double z, float localX, float localY, float localZ) {
        lastCameraX = x;
        lastCameraY = y;
        lastCameraZ = z;
        if (bsp != null) lastBspSides = bsp.classifyCamera(localX, localY, localZ);
    }

    /**
     * Quad 5 starts at vertex 20 and writes 20, 21, 22, 22, 23, 20.
     */
    private static void writeQuad(IntBuffer output, int quadIndex) {
        int v = quadIndex * 4;
        output.put(v).put(v + 1).put(v + 2)
              .put(v + 2).put(v + 3).put(v);
    }

    private static void writeTriangle(IntBuffer output, int quadIndex, int triangle) {
        int v = quadIndex * 4;
        if (triangle == 0) output.put(v).put(v + 1).put(v + 2);
        else output.put(v + 2).put(v + 3).put(v);
    }
}
