/*
 * Fills a VisibilityForest with section coordinates and traverses it through a fixed 70-degree
 * viewport at (8, 72, -8) looking along -z. The tests record the visited sections in order and
 * read the leaf count from the returned stats. They cover frustum and distance culling, visiting
 * the nearer trees first, and how the tree count changes after removals and traversals.
 */
package oai.sodiummodernbackport.visibility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class VisibilityForestTest {
    /** At block (8, 72, -8), in section (0, 4, -1), looking along -z. */
    private static final Viewport VIEWPORT = new Viewport(
            new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 4096f), 8, 72, -8);

    /**
     * leavesVisited is a one-slot out parameter, because the helper returns the visited list.
     */
    private static List<List<Integer>> traverse(VisibilityForest forest, float distance, long[] leavesVisited) {
        List<List<Integer>> visited = new ArrayList<>();
        VisibilityForest.ForestTraversalStats stats = forest.traverse((x, y, z) -> visited.add(List.of(x, y, z)),
                VIEWPORT, distance);
        leavesVisited[0] = stats.leavesVisited();
        return visited;
    }

    @Test
    void visitsThePresentSectionsInViewNearestTreeFirst() {
        VisibilityForest forest = new VisibilityForest();
        // Added first, so only the sort puts the camera's tree before it.
        forest.add(-1, 4, -70);
        forest.add(0, 4, -3);
        forest.add(1, 4, -5);
        forest.add(0, 4, -4);
        // A section removed before traversal must not be visited.
        forest.remove(0, 4, -4);

        long[] leaves = new long[1];
        List<List<Integer>> visited = traverse(forest, 2048, leaves);
        assertEquals(3, visited.size());
        // Only the set of the first two is checked, because their order is left open; the far
        // section comes last although it was added first.
        assertEquals(Set.of(List.of(0, 4, -3), List.of(1, 4, -5)), Set.copyOf(visited.subList(0, 2)));
        assertEquals(List.of(-1, 4, -70), visited.get(2));
        // The three leaves match the three visited sections.
        assertEquals(3, leaves[0]);
    }

    @Test
    void skipsSectionsOutOfViewAndDropsEmptiedTrees() {
        VisibilityForest forest = new VisibilityForest();
        // (0, 4, 3) lies behind a camera looking along -z, and (0, 4, -36) lies beyond the 520
        // limit, so only (-2, 4, -10) is visited.
        forest.add(0, 4, 3);
        forest.add(0, 4, -36);
        forest.add(-2, 4, -10);
        long[] leaves = new long[1];
        // The node of (0, 4, -36) holds section centres 512 blocks away, its own centre is 560 away.
        assertEquals(List.of(List.of(-2, 4, -10)), traverse(forest, 520, leaves));

        forest.remove(-2, 4, -10);
        // Removing the last section of a tree leaves the tree counted until the next traversal,
        // which drops it; adding a section there again brings the count back to 3.
        assertEquals(3, forest.treeCount());
        assertEquals(List.of(), traverse(forest, 520, leaves));
        assertEquals(2, forest.treeCount());
        forest.add(-2, 4, -12);
        assertEquals(List.of(List.of(-2, 4, -12)), traverse(forest, 520, leaves));
        assertEquals(3, forest.treeCount());
    }
}
