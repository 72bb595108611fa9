/*
 * Exercises config loading and the diagnostic counters through the mod's real startup path. start
 * writes a JSON config to the path BackportConfig reports and then runs onInitializeClient, so
 * each test overwrites that file and replaces CONFIG. The counters are static and never reset, so
 * the diagnostics test reads them before and after sorting and compares differences, not totals.
 */
package oai.sodiummodernbackport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import oai.sodiummodernbackport.config.BackportConfig;
import oai.sodiummodernbackport.translucency.TranslucentQuad;
import oai.sodiummodernbackport.translucency.TranslucentSectionData;

import org.junit.jupiter.api.Test;

class SodiumModernBackportTest {
	private static void start(String json) throws IOException {
		// Parent directories are created first so writeString does not fail when the config
		// directory does not exist yet.
		Files.createDirectories(BackportConfig.path().getParent());
		Files.writeString(BackportConfig.path(), json);
		new SodiumModernBackport().onInitializeClient();
	}

	@Test
	void startLoadsAndNormalizesTheConfig() throws IOException {
		start("{\"translucencyMaxTopoQuads\": 200, \"importantRebuildDeferMode\": \"zero_frames\"}");
		assertEquals(200, SodiumModernBackport.CONFIG.translucencyMaxTopoQuads);
		// The test expects the lower-case defer mode string to resolve to ZERO_FRAMES, and
		// unspecified keys to take defaults such as 1024 BSP quads.
		assertEquals(BackportConfig.DeferMode.ZERO_FRAMES, SodiumModernBackport.CONFIG.deferMode());
		assertEquals(1024, SodiumModernBackport.CONFIG.translucencyMaxBspQuads);
		assertTrue(SodiumModernBackport.CONFIG.translucencyTopology);

		// Reads back the file the load rewrote: the given value is kept, and the test expects
		// configRevision 1 and drawCommandCombining true to have been added.
		JsonObject written = JsonParser.parseString(Files.readString(BackportConfig.path())).getAsJsonObject();
		assertEquals(200, written.get("translucencyMaxTopoQuads").getAsInt());
		assertEquals(1, written.get("configRevision").getAsInt());
		assertTrue(written.get("drawCommandCombining").getAsBoolean());
	}

	private static Map<String, Long> counters() {
		String line = SodiumModernBackport.diagnosticsLine();
		assertTrue(line.startsWith("[DIAGNOSTICS] "));
		// Relies on diagnosticsLine's prefix and its space-separated name=value layout; toMap
		// throws if a name appears twice.
		return Arrays.stream(line.substring("[DIAGNOSTICS] ".length()).split(" "))
				.map(entry -> entry.split("="))
				.collect(Collectors.toMap(entry -> entry[0], entry -> Long.parseLong(entry[1])));
	}

	/** A pane facing +z crossed by one facing +x (a cycle), and two crossing tilted panes that triangles order. */
	private static void sortSections() {
		TranslucentSectionData crossing = new TranslucentSectionData(new TranslucentQuad[] {
				new TranslucentQuad(0, ModelQuadFacing.POS_Z, new float[] {0, 0, 8, 16, 0, 8, 16, 16, 8, 0, 16, 8}),
				new TranslucentQuad(1, ModelQuadFacing.POS_X, new float[] {8, 0, 0, 8, 16, 0, 8, 16, 16, 8, 0, 16}),
		}, null);
		// Two camera positions, one on each side of the x = 8 pane, give two sorts; the buffers
		// are freed because only the counters matter here.
		crossing.createIndexBuffer(12, 8, 12, 0, 0, 0).free();
		crossing.createIndexBuffer(4, 8, 12, 0, 0, 0).free();
		// Built only for what its constructor records; the test expects it to count one triangle
		// split of two quads.
		new TranslucentSectionData(new TranslucentQuad[] {
				new TranslucentQuad(0, ModelQuadFacing.UNASSIGNED, new float[] {8, 8, 2, 12, 12, 8, 8, 8, 14, 4, 4, 8}),
				new TranslucentQuad(1, ModelQuadFacing.UNASSIGNED, new float[] {8, 8, 2, 12, 4, 8, 8, 8, 14, 4, 12, 8}),
		}, null);
	}

	@Test
	void diagnosticsCountOnlyWhileOn() throws IOException {
		start("{\"diagnostics\": true, \"configRevision\": 1}");
		Map<String, Long> before = counters();
		sortSections();
		Map<String, Long> after = counters();
		assertEquals(1, after.get("topoCycles") - before.get("topoCycles"));
		assertEquals(2, after.get("dynamicTopoCycles") - before.get("dynamicTopoCycles"));
		assertEquals(1, after.get("runtimeDistanceFallbacks") - before.get("runtimeDistanceFallbacks"));
		assertEquals(1, after.get("dynamicTopoSorts") - before.get("dynamicTopoSorts"));
		assertEquals(1, after.get("triangleSplits") - before.get("triangleSplits"));
		assertEquals(2, after.get("triangleSplitQuads") - before.get("triangleSplitQuads"));
		assertTrue(after.get("topologyScratchReuses") > before.get("topologyScratchReuses"));

		// With an empty config the test expects diagnostics to be off, so a second round of
		// sorting must leave every counter as it was.
		start("{}");
		sortSections();
		assertEquals(after, counters());
	}
}
