// The host's part, and no more: starts the mod as the Fabric loader would, sorts one section's
// translucent panes as the host renderer's meshing would, then walks a visibility forest as its
// render-list pass would.
import java.nio.IntBuffer;
import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import oai.sodiummodernbackport.SodiumModernBackport;
import oai.sodiummodernbackport.translucency.BspOrderTree;
import oai.sodiummodernbackport.translucency.TranslucentQuad;
import oai.sodiummodernbackport.translucency.TranslucentSectionData;
import oai.sodiummodernbackport.visibility.VisibilityForest;

import org.joml.Matrix4f;

public final class Example {
	public static void main(String[] args) {
		new SodiumModernBackport().onInitializeClient();

		// A pane facing +z at z = 8 crossed by one facing +x at x = 8, and a narrow pane facing +z at z = 2.
		TranslucentQuad[] quads = {
				new TranslucentQuad(0, ModelQuadFacing.POS_Z, new float[] {0, 0, 8, 16, 0, 8, 16, 16, 8, 0, 16, 8}),
				new TranslucentQuad(1, ModelQuadFacing.POS_X, new float[] {8, 0, 0, 8, 16, 0, 8, 16, 16, 8, 0, 16}),
				new TranslucentQuad(2, ModelQuadFacing.POS_Z, new float[] {0, 0, 2, 6, 0, 2, 6, 16, 2, 0, 16, 2}),
		};
		TranslucentSectionData section = new TranslucentSectionData(quads, BspOrderTree.build(quads));
		int originX = 16, originY = 64, originZ = 32;
		System.out.println("sort type: " + section.sortType());
		System.out.println("camera at local (4, 8, 12): " + indices(section.createIndexBuffer(
				originX + 4, originY + 8, originZ + 12, originX, originY, originZ), section.elementCount()));
		System.out.println("moved to local (12, 8, 4): " + section.shouldResort(originX + 12, originY + 8, originZ + 4,
				originX, originY, originZ, SodiumModernBackport.CONFIG.translucencyFallbackResortDistance));
		System.out.println("camera at local (12, 8, 4): " + indices(section.createIndexBuffer(
				originX + 12, originY + 8, originZ + 4, originX, originY, originZ), section.elementCount()));

		VisibilityForest forest = new VisibilityForest();
		int[][] sections = {{0, 4, -1}, {1, 4, -3}, {0, 4, 2}, {-70, 4, -2}, {0, 4, -40}};
		for (int[] s : sections) forest.add(s[0], s[1], s[2]);
		// At block (8, 72, 8), looking along -z.
		Viewport viewport = new Viewport(new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 2048f),
				8, 72, 8);
		System.out.println("sections added: " + Arrays.deepToString(sections));
		VisibilityForest.ForestTraversalStats stats = forest.traverse(
				(x, y, z) -> System.out.println("visit section " + x + ", " + y + ", " + z), viewport, 512);
		System.out.println(stats);
	}

	private static String indices(NativeBuffer buffer, int count) {
		IntBuffer ints = buffer.getDirectBuffer().asIntBuffer();
		int[] out = new int[count];
		ints.get(out);
		buffer.free();
		return Arrays.toString(out);
	}
}
