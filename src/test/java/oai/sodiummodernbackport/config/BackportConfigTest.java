/*
 * Checks how BackportConfig.load() treats JSON that is malformed, old-style or out of range. Every
 * test writes raw text to the real config path through load() and reads it straight back, so all
 * the tests share that one file. The tests cover three cases: a non-object document falls back to
 * defaults and is kept under a broken- name, diagnostics flags from files without a revision are
 * switched off, and hand-edited values are clamped or replaced.
 */
package oai.sodiummodernbackport.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BackportConfigTest {
	/**
	 * The config directory may not exist yet, so it is created before writing; writeString
	 * replaces the whole file, so no earlier test's content survives into this load.
	 */
	private static BackportConfig load(String json) throws IOException {
		Files.createDirectories(BackportConfig.path().getParent());
		Files.writeString(BackportConfig.path(), json);
		return BackportConfig.load();
	}

	@Test
	void unreadableFileGivesDefaultsAndIsKept() throws IOException {
		// A JSON array is valid JSON but not an object, and that is enough to fall back to the
		// defaults of 1000 quads and BSP on.
		BackportConfig config = load("[\"not an object\"]");
		assertEquals(1000, config.translucencyMaxTopoQuads);
		assertTrue(config.translucencyBsp);
		try (Stream<Path> siblings = Files.list(BackportConfig.path().getParent())) {
			// Exactly one copy under the broken- prefix is expected; deleting it afterwards keeps
			// a rerun from finding two.
			List<Path> broken = siblings.filter(p -> p.getFileName().toString().startsWith("sodium-modern-backport.json.broken-")).toList();
			assertEquals(1, broken.size());
			assertEquals("[\"not an object\"]", Files.readString(broken.get(0)));
			Files.delete(broken.get(0));
		}
	}

	@Test
	void legacyDiagnosticsAreNormalizedOffOnlyWithoutRevision() throws IOException {
		// Without configRevision both flags come back false even though the file sets them true;
		// adding configRevision 1 keeps them as written.
		BackportConfig legacy = load("{\"diagnostics\": true, \"periodicDiagnostics\": true}");
		assertFalse(legacy.diagnostics);
		assertFalse(legacy.periodicDiagnostics);

		BackportConfig revised = load("{\"diagnostics\": true, \"periodicDiagnostics\": true, \"configRevision\": 1}");
		assertTrue(revised.diagnostics);
		assertTrue(revised.periodicDiagnostics);
	}

	@Test
	void sanitizeRepairsHandEditedValues() throws IOException {
		// The NaN literal must not stop parsing, since the other fields still arrive. The test
		// expects five repairs: particleFastPath is forced off, " ONE_FRAME " is trimmed and
		// lowercased, 2 seconds is raised to 5, 100000 is capped at 2048 and NaN becomes 3.0.
		BackportConfig config = load("{\"particleFastPath\": true, \"importantRebuildDeferMode\": \" ONE_FRAME \","
				+ " \"periodicDiagnosticsSeconds\": 2, \"maxAsyncSortsInFlight\": 100000,"
				+ " \"translucencySplitMaxAmplification\": NaN}");
		assertFalse(config.particleFastPath);
		assertEquals("one_frame", config.importantRebuildDeferMode);
		assertEquals(BackportConfig.DeferMode.ONE_FRAME, config.deferMode());
		assertEquals(5, config.periodicDiagnosticsSeconds);
		assertEquals(2048, config.maxAsyncSortsInFlight);
		assertEquals(3.0, config.translucencySplitMaxAmplification);

		// A mode string that matches no DeferMode is replaced by "always" rather than kept.
		BackportConfig unknown = load("{\"importantRebuildDeferMode\": \"sometimes\"}");
		assertEquals("always", unknown.importantRebuildDeferMode);
		assertEquals(BackportConfig.DeferMode.ALWAYS, unknown.deferMode());
	}
}
