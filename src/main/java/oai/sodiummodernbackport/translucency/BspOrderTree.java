package oai.sodiummodernbackport.translucency;

import java.nio.IntBuffer;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import oai.sodiummodernbackport.SodiumModernBackport;
import oai.sodiummodernbackport.config.BackportConfig;

/**
 * Binary space partition of a section's translucent quads. Each node splits by the plane of one of
 * its quads and keeps the quads on that plane; quads are never split, so a quad spanning a plane
 * goes to the side of its centre.
 */
public final class BspOrderTree {
    /** Four per node: the plane's normal x, y, z and distance. */
    private final float[] planes;
    private final int[] frontChild;
    private final int[] backChild;
    /** Positions in the array given to build, not mesh quad indices. */
    private final int[][] nodeQuads;
    private int nodeCount;

    /**
     * Null when the BSP is off, when the section is too large for it, or when topology sorting takes
     * the section.
     */
    public static BspOrderTree build(TranslucentQuad[] quads) {
        BackportConfig config = SodiumModernBackport.CONFIG;
        if (!config.translucencyBsp || quads.length > config.translucencyMaxBspQuads
                || config.translucencyTopology && quads.length <= config.translucencyMaxTopoQuads) {
            return null;
        }
        return new BspOrderTree(quads);
    }

    private BspOrderTree(TranslucentQuad[] quads) {
        planes = new float[quads.length * 4];
        frontChild = new int[quads.length];
        backChild = new int[quads.length];
        nodeQuads = new int[quads.length][];
        IntArrayList all = new IntArrayList(quads.length);
        for (int i = 0; i < quads.length; i++) all.add(i);
        buildNode(quads, all);
    }

    private int buildNode(TranslucentQuad[] quads, IntArrayList members) {
        if (members.isEmpty()) return -1;
        int node = nodeCount++;
        // The splitter stays in its node even if its own vertices are not all on its plane.
        TranslucentQuad splitter = quads[members.getInt(0)];
        IntArrayList onPlane = IntArrayList.of(members.getInt(0));
        IntArrayList inFront = new IntArrayList();
        IntArrayList behind = new IntArrayList();
        for (int i = 1; i < members.size(); i++) {
            int index = members.getInt(i);
            TranslucentQuad quad = quads[index];
            switch (quad.classifyAgainst(splitter.normal, splitter.planeDistance)) {
                case COPLANAR -> onPlane.add(index);
                case FRONT -> inFront.add(index);
                case BACK -> behind.add(index);
                case SPANNING -> (splitter.normal.dot(quad.center) > splitter.planeDistance ? inFront : behind).add(index);
            }
        }
        planes[node * 4] = splitter.normal.x;
        planes[node * 4 + 1] = splitter.normal.y;
        planes[node * 4 + 2] = splitter.normal.z;
        planes[node * 4 + 3] = splitter.planeDistance;
        nodeQuads[node] = onPlane.toIntArray();
        frontChild[node] = buildNode(quads, inFront);
        backChild[node] = buildNode(quads, behind);
        return node;
    }

    public int partitionCount() {
        return nodeCount;
    }

    private boolean cameraInFront(int node, float x, float y, float z) {
        return planes[node * 4] * x + planes[node * 4 + 1] * y + planes[node * 4 + 2] * z > planes[node * 4 + 3];
    }

    /**
     * Puts each quad's position once, back to front for a camera at section-local (x, y, z).
     */
    public void writeQuadOrder(IntBuffer order, float x, float y, float z) {
        if (nodeCount > 0) writeNode(0, order, x, y, z);
    }

    private void writeNode(int node, IntBuffer order, float x, float y, float z) {
        if (node < 0) return;
        boolean inFront = cameraInFront(node, x, y, z);
        writeNode(inFront ? backChild[node] : frontChild[node], order, x, y, z);
        order.put(nodeQuads[node]);
        writeNode(inFront ? frontChild[node] : backChild[node], order, x, y, z);
    }

    /** One byte a node: 1 when the camera is in front of the node's plane, else 0. */
    public byte[] classifyCamera(float x, float y, float z) {
        byte[] sides = new byte[nodeCount];
        for (int node = 0; node < nodeCount; node++) sides[node] = (byte) (cameraInFront(node, x, y, z) ? 1 : 0);
        return sides;
    }

    public int countCrossings(byte[] lastSides, float x, float y, float z) {
        if (lastSides == null) return nodeCount;
        byte[] sides = classifyCamera(x, y, z);
        int crossings = 0;
        for (int node = 0; node < nodeCount; node++) {
            if (sides[node] != lastSides[node]) crossings++;
        }
        return crossings;
    }
}
