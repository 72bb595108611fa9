package oai.sodiummodernbackport.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings persisted as JSON in the Fabric config directory, and load() always rewrites the file
 * in normalized form.
 */
public final class BackportConfig {
	/**
	 * Parsed form of importantRebuildDeferMode, produced by deferMode().
	 */
	public enum DeferMode {
		ALWAYS,
		ONE_FRAME,
		ZERO_FRAMES
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("SodiumModernBackport/Config");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("sodium-modern-backport.json");

	public boolean drawCommandCombining = true;
	public boolean drawBatchCaching = true;
	public boolean adaptiveArena = true;
	public boolean modernScheduler = true;
	public boolean modernUploadBudget = true;

	/**
	 * Important (non-schedulable) rebuilds are deferred until a background section
	 * rebuild makes them schedulable:
	 *   ALWAYS     - always deferred (every frame without new schedulable work).
	 *   ONE_FRAME  - deferred by exactly one frame.
	 *   ZERO_FRAMES - never deferred; flushed in the same frame they are enqueued.
	 */
	public String importantRebuildDeferMode = "always";

	public boolean modernRenderLists = true;
	public boolean modernVisibilityTree = true;

	public boolean modernTranslucency = true;

	/**
	 * Near translucent caches are rebuilt synchronously whenever the direct view
	 * orientation changes. Fast camera rotation cannot see stale geometry before
	 * worker results arrive, while normal motion keeps the cheaper fallback path.
	 */
	public boolean translucencyNearbyZeroFrameSorts = true;

	/** Bound for ZERO_FRAMES and synchronous translucency resolves, in milliseconds. */
	public int zeroFrameWaitTimeoutMs = 1000;

	/**
	 * One immediate present per physical vsync. Rendering follows an
	 * emulated fence that paces CPU/GPU, and presentation respects the FIFO
	 * swapchain so frames sync to the display rate rather than being paced
	 * by driver present latency.
	 */
	public boolean immediatePresentation = true;

	public boolean translucencyBsp = true;
	public int translucencyMaxBspQuads = 1024;
	public boolean translucencyTopology = true;
	public boolean translucencyTriangleSplitting = true;

	/** Conservative decision-aware splitting law integrated with exact BSP/topology. */
	public boolean translucencyInterpolatingSplitting = true;
	/** Maximum quads in a slab before it is partitioned for fresh ordering decisions. */
	public int translucencySplitMaxQuads = 384;
	/** Maximum indices per original quad after recursive BSP splitting. */
	public double translucencySplitMaxAmplification = 3.0;
	/**
	 * A section may use patch-topological ordering only when the patch graph fits
	 * within this bound. Summed graph diameter is also capped to this limit, and
	 * bounded Kahn's scratch arrays are allocated once at this size. Larger sections still
	 * use the exact but less local BSP path.
	 */
	public int translucencyMaxTopoQuads = 1000;

	/**
	 * Guarantees that a translucent-only section re-enters the remote
	 * triangle-sorting pipeline within this simulated camera displacement even if
	 * its owner runs a deadline-partitioned BFS. This bound is chunk-size-neutral
	 * rather than a section count.
	 */
	public double translucencyFallbackResortDistance = 0.5;

	/** Always forced off when the config is sanitized. */
	public boolean particleFastPath = false;

	public boolean radixTransparentSorting = true;

	public boolean mappedStagingFenceCleanup = true;

	public boolean asyncSortCoalescing = true;
	public int maxAsyncSortsInFlight = 256;

	public boolean arenaFragmentationCompaction = true;
	public boolean arenaRecycleOnDelete = true;
	public int arenaRecyclePoolMiB = 128;

	public boolean topologyScratchReuse = true;
	public boolean diagnostics = false;
	public boolean periodicDiagnostics = false;
	/**
	 * Set to 1 on every load, so a file without this key is in the pre-revision format.
	 */
	public int configRevision = 1;
	public int periodicDiagnosticsSeconds = 30;

	public static BackportConfig load() {
		BackportConfig cfg = new BackportConfig();
		if (Files.isRegularFile(PATH)) {
			try (Reader reader = Files.newBufferedReader(PATH)) {
				// A top level that is not an object, such as an empty file or an array, throws
				// here and lands in the catch below.
				JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
				// Gson builds through the no-arg constructor, so fields missing from the file keep
				// the defaults declared above.
				BackportConfig parsed = GSON.fromJson(root, BackportConfig.class);
				if (parsed != null) {
					cfg = parsed;
					// The old generated defaults enabled diagnostics. Force one normalization
					// from that unambiguous pre-revision shape; future removals are never touched.
					if (!root.has("configRevision") && legacyDevelopmentDiagnostics(root)) {
						cfg.diagnostics = false;
						cfg.periodicDiagnostics = false;
					}
				}
			} catch (Exception e) {
				LOGGER.warn("[CONFIG] Failed to read {}; using defaults", PATH, e);
				backupBrokenConfig();
			}
		}
		// Stamped after parsing so that the next load skips the legacy diagnostics check.
		cfg.configRevision = 1;
		// Clamping runs before the write, so the rewritten file never keeps out-of-range values.
		cfg.sanitize();
		writeNormalizedConfig(cfg);
		return cfg;
	}

	/**
	 * True only for the old generated shape, where both diagnostics flags are on or absent and the
	 * period is 30 seconds. A wrongly typed value counts as not legacy.
	 */
	private static boolean legacyDevelopmentDiagnostics(JsonObject root) {
		try {
			boolean diagnostics = !root.has("diagnostics") || root.get("diagnostics").getAsBoolean();
			boolean periodic = !root.has("periodicDiagnostics") || root.get("periodicDiagnostics").getAsBoolean();
			int seconds = root.has("periodicDiagnosticsSeconds")
					? root.get("periodicDiagnosticsSeconds").getAsInt()
					: 30;
			return diagnostics && periodic && seconds == 30;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Copies the unreadable file to a sibling such as
	 * "sodium-modern-backport.json.broken-<millis>" so the normalized rewrite does not destroy it.
	 */
	private static void backupBrokenConfig() {
		try {
			if (!Files.isRegularFile(PATH)) {
				return;
			}
			Path backup = PATH.resolveSibling(PATH.getFileName() + ".broken-" + System.currentTimeMillis());
			Files.copy(PATH, backup, StandardCopyOption.REPLACE_EXISTING);
			LOGGER.warn("[CONFIG] Preserved unreadable config as {}", backup);
		} catch (IOException backupError) {
			LOGGER.warn("[CONFIG] Could not preserve unreadable config {}", PATH, backupError);
		}
	}

	private static void writeNormalizedConfig(BackportConfig cfg) {
		// The config is written to a sibling temp file and then moved over the target, so the
		// target is never left half-written where atomic moves are supported.
		Path temp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(temp)) {
				GSON.toJson(cfg, writer);
			}
			try {
				Files.move(temp, PATH, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException ignored) {
				// Fall back to a plain replacing move.
				Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// A write failure is only logged, and load() still returns the in-memory config.
			LOGGER.warn("[CONFIG] Failed to write normalized config {}", PATH, e);
		} finally {
			try {
				// Removes a leftover temp file after a failed write or move. After a successful
				// move the file is already gone.
				Files.deleteIfExists(temp);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Repairs hand-edited values: an unknown or null defer mode falls back to "always", and
	 * numeric fields are clamped into fixed ranges.
	 */
	private void sanitize() {
		particleFastPath = false;
		if (importantRebuildDeferMode == null) {
			importantRebuildDeferMode = "always";
		}
		// Case and surrounding whitespace are ignored, so " ONE_FRAME " becomes "one_frame".
		importantRebuildDeferMode = importantRebuildDeferMode.toLowerCase(Locale.ROOT).trim();

		if (!importantRebuildDeferMode.equals("always")
				&& !importantRebuildDeferMode.equals("one_frame")
				&& !importantRebuildDeferMode.equals("zero_frames")) {
			importantRebuildDeferMode = "always";
		}

		// For example, 2 becomes 5 and 1000 becomes 600.
		periodicDiagnosticsSeconds = Math.max(5, Math.min(600, periodicDiagnosticsSeconds));
		zeroFrameWaitTimeoutMs = Math.max(50, Math.min(10000, zeroFrameWaitTimeoutMs));
		maxAsyncSortsInFlight = Math.max(16, Math.min(2048, maxAsyncSortsInFlight));
		// Zero is allowed here, while every other clamp has a positive floor.
		arenaRecyclePoolMiB = Math.max(0, Math.min(2048, arenaRecyclePoolMiB));
		translucencyMaxBspQuads = Math.max(16, Math.min(16384, translucencyMaxBspQuads));
		translucencyMaxTopoQuads = Math.max(16, Math.min(4096, translucencyMaxTopoQuads));
		translucencySplitMaxQuads = Math.max(8, Math.min(2048, translucencySplitMaxQuads));
		// NaN and infinities are replaced first because Math.max and Math.min pass NaN through
		// unchanged.
		if (!Double.isFinite(translucencySplitMaxAmplification)) {
			translucencySplitMaxAmplification = 3.0;
		}
		translucencySplitMaxAmplification = Math.max(1.25, Math.min(8.0, translucencySplitMaxAmplification));
		if (!Double.isFinite(translucencyFallbackResortDistance)) {
			translucencyFallbackResortDistance = 0.5;
		}
		translucencyFallbackResortDistance =
				Math.max(0.05, Math.min(8.0, translucencyFallbackResortDistance));
	}

	/**
	 * Relies on sanitize() having normalized the string, and any other value maps to ALWAYS.
	 */
	public DeferMode deferMode() {
		return switch (importantRebuildDeferMode) {
			case "one_frame" -> DeferMode.ONE_FRAME;
			case "zero_frames" -> DeferMode.ZERO_FRAMES;
			default -> DeferMode.ALWAYS;
		};
	}

	public static Path path() {
		return PATH;
	}
}
