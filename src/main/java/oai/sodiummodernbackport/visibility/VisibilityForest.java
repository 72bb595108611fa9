/*
 * Spreads section coordinates over trees covering 64 sections per axis, kept in a map keyed by
 * packed tree coordinates. add and remove route each coordinate to its tree, trying the most
 * recently used tree first, and mark the forest as changed. prepareForTraversal prepares every
 * tree and drops empty ones, but only after a change. traverse visits the trees in ascending order
 * of a camera-dependent sort key and sums their statistics.
 */
package oai.sodiummodernbackport.visibility;

import it.unimi.dsi.fastutil.longs.Long2ReferenceLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.Comparator;

import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.class_4076;

/**
 * Sparse collection of visibility trees in section space, keyed by tree
 * coordinates. Trees are created on demand and dropped once empty.
 */
public final class VisibilityForest {
    /**
     * The linked map iterates in insertion order, which sets the order sortedTrees holds before
     * sorting.
     */
    private final Long2ReferenceLinkedOpenHashMap<VisibilityTree> trees = new Long2ReferenceLinkedOpenHashMap<>();
    /**
     * Reused by every traverse call instead of allocating a new list.
     */
    private final ReferenceArrayList<VisibilityTree> sortedTrees = new ReferenceArrayList<>();
    /**
     * Cache of the last tree touched; cleared when that tree is dropped so it never points at a
     * tree outside the map.
     */
    private VisibilityTree lastTree;
    /**
     * False after any add or remove until prepareForTraversal runs; starts true because an empty
     * forest needs no preparation.
     */
    private boolean treesReady = true;

    public void ensureCapacity(int renderDistanceChunks) {
    }

    public void add(int x, int y, int z) {
        treesReady = false;
        // When the cached tree's add returns true, the map lookup is skipped.
        if (lastTree != null && lastTree.add(x, y, z)) return;

        VisibilityTree tree = treeFor(x, y, z, true);
        tree.add(x, y, z);
        lastTree = tree;
    }

    public void remove(int x, int y, int z) {
        treesReady = false;
        if (lastTree != null && lastTree.remove(x, y, z)) return;

        // Removal never creates a tree; a coordinate whose tree doesn't exist is ignored.
        VisibilityTree tree = treeFor(x, y, z, false);
        if (tree != null) {
            tree.remove(x, y, z);
            lastTree = tree;
        }
    }

    private VisibilityTree treeFor(int x, int y, int z, boolean create) {
        // Each tree spans 64 sections per axis.
        int treeX = x >> 6;
        int treeY = y >> 6;
        int treeZ = z >> 6;
        long key = class_4076.method_18685(treeX, treeY, treeZ);
        VisibilityTree tree = trees.get(key);
        if (tree == null && create) {
            tree = new VisibilityTree(treeX << 6,
                    treeY << 6,
                    treeZ << 6);
            trees.put(key, tree);
        }
        return tree;
    }

    public void prepareForTraversal() {
        if (treesReady) return;

        for (ObjectIterator<VisibilityTree> iterator = trees.values().iterator(); iterator.hasNext(); ) {
            VisibilityTree tree = iterator.next();
            tree.prepareForTraversal();
            if (tree.isEmpty()) {
                iterator.remove();
                // Dropping the cache stops later adds from writing into a tree no longer in the
                // map.
                if (lastTree == tree) lastTree = null;
            }
        }
        treesReady = true;
    }

    public ForestTraversalStats traverse(CoordinateSectionVisitor visitor, Viewport viewport,
                                         float distanceLimit) {
        prepareForTraversal();
        class_4076 camera = viewport.getChunkCoord();
        sortedTrees.clear();
        sortedTrees.ensureCapacity(trees.size());
        sortedTrees.addAll(trees.values());
        for (VisibilityTree tree : sortedTrees) {
            // Sort keys depend on the camera section, so they are recomputed on every traversal
            // before sorting.
            tree.updateSortKeyFor(camera.method_10263(), camera.method_10264(), camera.method_10260());
        }
        // The sort is unstable, so trees with equal keys may be visited in any order.
        sortedTrees.unstableSort(Comparator.comparingInt(VisibilityTree::getSortKey));

        VisibilityTree.TraversalStats aggregate = VisibilityTree.TraversalStats.EMPTY;
        for (VisibilityTree tree : sortedTrees) {
            aggregate = aggregate.add(tree.traverse(visitor, viewport, distanceLimit));
        }
        return new ForestTraversalStats(sortedTrees.size(),
                aggregate.nodeTests(), aggregate.leafTests(), aggregate.leavesVisited());
    }

    public int treeCount() {
        return trees.size();
    }

    public void clear() {
        trees.clear();
        sortedTrees.clear();
        // Setting treesReady keeps an empty forest from preparing again, and clearing lastTree
        // stops adds from reaching a discarded tree.
        lastTree = null;
        treesReady = true;
    }

    public record ForestTraversalStats(int trees, long nodeTests, long leafTests, long leavesVisited) {
    }
}
