/*
 * Builds small sets of translucent quads in a section at origin (32, -16, 48), lets
 * TranslucentSectionData choose a sort type from them and their BspOrderTree, then reads back the
 * index buffer to check the draw order. Cameras are given section-local and offset by the origin
 * in each helper. Before each test the config file is deleted and the client initializer runs.
 * Some tests then switch translucencyTopology and later translucencyBsp off in CONFIG to reach the
 * BSP and distance paths. Other tests cover when shouldResort asks for a new sort, when a detached
 * sort is accepted and when a rebuilt section may keep the old sort state.
 */
package oai.sodiummodernbackport.translucency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import oai.sodiummodernbackport.SodiumModernBackport;
import oai.sodiummodernbackport.config.BackportConfig;
import oai.sodiummodernbackport.translucency.TranslucentSectionData.SortType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TranslucentSectionDataTest {
    /** The section's origin in world blocks; cameras below are given section-local. */
    private static final int X = 32, Y = -16, Z = 48;

    /** Facing +z at z = 8, the whole section wide. */
    private static final float[] WIDE_Z8 = {0, 0, 8, 16, 0, 8, 16, 16, 8, 0, 16, 8};
    /** Facing +x at x = 8, crossing WIDE_Z8. */
    private static final float[] WIDE_X8 = {8, 0, 0, 8, 16, 0, 8, 16, 16, 8, 0, 16};
    /** Facing +x at x = 4, behind WIDE_Z8 and touching it. */
    private static final float[] SHORT_X4 = {4, 0, 0, 4, 16, 0, 4, 16, 8, 4, 0, 8};

    @BeforeEach
    void start() throws IOException {
        // Removing any saved file first means the initializer does not pick up settings written by
        // an earlier run.
        Files.deleteIfExists(BackportConfig.path());
        new SodiumModernBackport().onInitializeClient();
    }

    private static TranslucentQuad quad(int meshQuadIndex, ModelQuadFacing facing, float... vertices) {
        return new TranslucentQuad(meshQuadIndex, facing, vertices);
    }

    private static TranslucentQuad[] crossing() {
        return new TranslucentQuad[] {quad(0, ModelQuadFacing.POS_Z, WIDE_Z8), quad(1, ModelQuadFacing.POS_X, WIDE_X8)};
    }

    private static TranslucentQuad[] touching() {
        return new TranslucentQuad[] {quad(0, ModelQuadFacing.POS_Z, WIDE_Z8), quad(1, ModelQuadFacing.POS_X, SHORT_X4)};
    }

    /**
     * Every helper call also asserts the sort type, so a quad set that lands in another category
     * fails here rather than at the index check.
     */
    private static TranslucentSectionData section(TranslucentQuad[] quads, SortType expected) {
        TranslucentSectionData data = new TranslucentSectionData(quads, BspOrderTree.build(quads));
        assertEquals(expected, data.sortType());
        return data;
    }

    private static int[] sort(TranslucentSectionData data, float x, float y, float z) {
        // Both the world camera and the section origin are passed; the int indices are copied out
        // in the buffer's own byte order, and the buffer is freed at once.
        NativeBuffer buffer = data.createIndexBuffer(X + x, Y + y, Z + z, X, Y, Z);
        int[] indices = new int[data.elementCount()];
        buffer.getDirectBuffer().asIntBuffer().get(indices);
        buffer.free();
        return indices;
    }

    private static boolean resort(TranslucentSectionData data, float x, float y, float z) {
        // 0.5 is the movement threshold for every resort check in these tests; only the needed
        // flag is returned.
        return data.shouldResort(X + x, Y + y, Z + z, X, Y, Z, 0.5).needed();
    }

    /**
     * Each quad's four vertices form triangles (0,1,2) and (2,3,0), shifted by 4 per quad, so quad
     * 1 uses 4 to 7.
     */
    private static final int[] QUAD_0_THEN_1 = {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
    private static final int[] QUAD_1_THEN_0 = {4, 5, 6, 6, 7, 4, 0, 1, 2, 2, 3, 0};

    @Test
    void eachSortTypeDrawsBackToFront() {
        TranslucentSectionData coplanar = section(new TranslucentQuad[] {
                quad(0, ModelQuadFacing.POS_Z, 0, 0, 5, 8, 0, 5, 8, 8, 5, 0, 8, 5),
                quad(1, ModelQuadFacing.POS_Z, 8, 0, 5, 16, 0, 5, 16, 8, 5, 8, 8, 5)}, SortType.ANY_ORDER);
        // Both quads lie in z = 5 with the same facing, so any order works and the indices stay in
        // quad order.
        assertArrayEquals(QUAD_0_THEN_1, sort(coplanar, 4, 4, 12));

        // Parallel tilted panes with the normal (-1, 0, 1) / sqrt(2): plane distances -2.83, 2.83 and -1.41.
        TranslucentSectionData parallel = section(new TranslucentQuad[] {
                quad(0, ModelQuadFacing.UNASSIGNED, 6, 0, 2, 12, 0, 8, 12, 8, 8, 6, 8, 2),
                quad(1, ModelQuadFacing.UNASSIGNED, 2, 0, 6, 8, 0, 12, 8, 8, 12, 2, 8, 6),
                quad(2, ModelQuadFacing.UNASSIGNED, 5, 0, 3, 11, 0, 9, 11, 8, 9, 5, 8, 3)}, SortType.STATIC_NORMAL_RELATIVE);
        // The camera (0, 4, 16) lies at 11.31 along the normal. Its gaps to the planes are 14.1
        // for quad 0, 12.7 for quad 2 and 8.5 for quad 1, so the farthest is drawn first and the
        // order is 0, 2, 1.
        assertArrayEquals(new int[] {0, 1, 2, 2, 3, 0, 8, 9, 10, 10, 11, 8, 4, 5, 6, 6, 7, 4}, sort(parallel, 0, 4, 16));

        // The camera is in front of both panes, and the x = 4 pane lies behind the z = 8 pane, so
        // quad 1 goes first.
        assertArrayEquals(QUAD_1_THEN_0, sort(section(touching(), SortType.STATIC_TOPO), 10, 8, 12));

        // Two tilted panes crossing along a shared diagonal: as quads a cycle, as triangles ordered.
        TranslucentSectionData tilted = section(new TranslucentQuad[] {
                quad(0, ModelQuadFacing.UNASSIGNED, 8, 8, 2, 12, 12, 8, 8, 8, 14, 4, 4, 8),
                quad(1, ModelQuadFacing.UNASSIGNED, 8, 8, 2, 12, 4, 8, 8, 8, 14, 4, 12, 8)}, SortType.STATIC_TRIANGLE_TOPO);
        // The order interleaves triangles: quad 0's first, quad 1's second, quad 0's second, then
        // quad 1's first.
        assertArrayEquals(new int[] {0, 1, 2, 6, 7, 4, 2, 3, 0, 4, 5, 6}, sort(tilted, 0, 0, 0));

        // The camera behind the +x pane: that pane goes first.
        TranslucentSectionData dynamic = section(crossing(), SortType.DYNAMIC_TOPO);
        // Here x = 4 lies behind the x = 8 pane, so quad 1 goes first; at z = 4, behind the z = 8
        // pane, quad 0 goes first.
        assertArrayEquals(QUAD_1_THEN_0, sort(dynamic, 4, 8, 12));
        assertArrayEquals(QUAD_0_THEN_1, sort(dynamic, 12, 8, 4));

        // Quad 2 above quad 3 with a gap along x; the camera lies behind quad 3 along x, and so
        // does quad 4's +x plane, which must not count as a separator: quad 3 goes before quad 2.
        TranslucentQuad[] gap = {crossing()[0], crossing()[1],
                quad(2, ModelQuadFacing.POS_Y, 4, 12, 0, 4, 12, 8, 6, 12, 8, 6, 12, 0),
                quad(3, ModelQuadFacing.POS_Y, 0, 4, 0, 0, 4, 8, 2, 4, 8, 2, 4, 0),
                quad(4, ModelQuadFacing.POS_X, 1.5f, 5, 0, 1.5f, 7, 0, 1.5f, 7, 8, 1.5f, 5, 8)};
        // The expected order is quads 0, 1, 4, 3, 2.
        assertArrayEquals(new int[] {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4, 16, 17, 18, 18, 19, 16,
                12, 13, 14, 14, 15, 12, 8, 9, 10, 10, 11, 8}, sort(section(gap, SortType.DYNAMIC_TOPO), 1, 14, 2));

        SodiumModernBackport.CONFIG.translucencyTopology = false;
        // With topology off, the crossing pair goes to a BSP with two partitions, and the side of
        // the z = 8 plane decides the order.
        TranslucentSectionData bsp = section(crossing(), SortType.BSP);
        assertEquals(2, bsp.bspPartitions());
        assertArrayEquals(QUAD_1_THEN_0, sort(bsp, 12, 8, 12));
        assertArrayEquals(QUAD_0_THEN_1, sort(bsp, 12, 8, 4));

        SodiumModernBackport.CONFIG.translucencyBsp = false;
        // With BSP off too, distance decides. By centres (8,8,8) and (4,8,4), the camera at z = 20
        // is 12.6 from quad 0 and 16 from quad 1, so quad 1 goes first. At z = -10 the distances
        // are 18.4 and 14, so quad 0 goes first.
        TranslucentSectionData distance = section(touching(), SortType.DISTANCE_FALLBACK);
        assertArrayEquals(QUAD_1_THEN_0, sort(distance, 4, 8, 20));
        assertArrayEquals(QUAD_0_THEN_1, sort(distance, 4, 8, -10));
    }

    @Test
    void resortsOnlyWhenTheCameraMovesPastWhatTheOrderDependsOn() {
        TranslucentSectionData fixed = section(touching(), SortType.STATIC_TOPO);
        // Before any sort the reason is "initial". After one sort a static order never needs
        // resorting, even from far away.
        assertEquals("initial", fixed.shouldResort(X, Y, Z, X, Y, Z, 0.5).reason());
        sort(fixed, 10, 8, 12);
        assertFalse(resort(fixed, -20, 30, -40));

        TranslucentSectionData dynamic = section(crossing(), SortType.DYNAMIC_TOPO);
        sort(dynamic, 4, 8, 12);
        // (6, 9, 13) stays on the same side of both planes x = 8 and z = 8, while x = 10 crosses
        // the +x pane.
        assertFalse(resort(dynamic, 6, 9, 13));
        assertTrue(resort(dynamic, 10, 8, 12));

        SodiumModernBackport.CONFIG.translucencyTopology = false;
        TranslucentSectionData bsp = section(crossing(), SortType.BSP);
        sort(bsp, 12, 8, 12);
        assertFalse(resort(bsp, 13, 9, 13));
        // z = 4 crosses the z = 8 splitting plane, which the reason names.
        assertEquals("bsp-plane", bsp.shouldResort(X + 12, Y + 8, Z + 4, X, Y, Z, 0.5).reason());

        SodiumModernBackport.CONFIG.translucencyBsp = false;
        TranslucentSectionData distance = section(touching(), SortType.DISTANCE_FALLBACK);
        sort(distance, 4, 8, 20);
        // A move of 0.4 stays under the 0.5 threshold and 0.6 goes over it.
        assertFalse(resort(distance, 4.4f, 8, 20));
        assertTrue(resort(distance, 4.6f, 8, 20));
    }

    @Test
    void detachedSortIsAcceptedOnlyWhileNothingWasPublished() {
        TranslucentSectionData data = section(crossing(), SortType.DYNAMIC_TOPO);
        TranslucentSectionData.DetachedSort sort = data.createDetachedIndexBuffer(X + 4, Y + 8, Z + 12, X, Y, Z);
        // Creating a detached sort publishes nothing, so a resort is still needed until it is
        // accepted.
        assertTrue(resort(data, 4, 8, 12));
        assertTrue(data.acceptDetachedSort(sort, X + 4, Y + 8, Z + 12, X, Y, Z));
        assertFalse(resort(data, 4, 8, 12));

        TranslucentSectionData.DetachedSort stale = data.createDetachedIndexBuffer(X + 12, Y + 8, Z + 4, X, Y, Z);
        // A regular sort published after the detached one was created makes the detached one
        // stale, so it is rejected.
        sort(data, 4, 8, 12);
        assertFalse(data.acceptDetachedSort(stale, X + 12, Y + 8, Z + 4, X, Y, Z));
    }

    @Test
    void rebuiltSectionInheritsSortStateOnlyFromTheSameGeometry() {
        TranslucentSectionData previous = section(touching(), SortType.STATIC_TOPO);
        sort(previous, 10, 8, 12);

        TranslucentSectionData same = section(touching(), SortType.STATIC_TOPO);
        // Identical geometry inherits the sort done for the same camera, so no resort is needed.
        same.inheritSortStateFrom(previous);
        assertFalse(resort(same, 10, 8, 12));

        TranslucentQuad[] moved = touching();
        // Moving quad 1 from x = 4 to x = 5 changes the geometry, so the old state is not
        // inherited.
        moved[1] = quad(1, ModelQuadFacing.POS_X, 5, 0, 0, 5, 16, 0, 5, 16, 8, 5, 0, 8);
        TranslucentSectionData other = section(moved, SortType.STATIC_TOPO);
        other.inheritSortStateFrom(previous);
        assertTrue(resort(other, 10, 8, 12));
    }
}
