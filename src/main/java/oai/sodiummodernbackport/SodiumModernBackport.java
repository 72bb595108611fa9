/*
 * Loads the mod's config into a static field and keeps process-wide diagnostic counters for
 * translucency sorting. When diagnostics and periodic diagnostics are both on, onInitializeClient
 * starts a timer that logs diagnosticsLine at a fixed rate. The record methods bump counters only
 * while CONFIG.diagnostics is set. They read CONFIG, so onInitializeClient must have run first or
 * the field is still null. Counters are never reset, so readers compare values over an interval
 * rather than treating them as totals.
 */
package oai.sodiummodernbackport;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;

import oai.sodiummodernbackport.config.BackportConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SodiumModernBackport implements ClientModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("SodiumModernBackport/Diagnostics");

	/**
	 * Replaced on every onInitializeClient call, so code that reads it sees whichever config the
	 * latest call loaded.
	 */
	public static BackportConfig CONFIG;

	/**
	 * Atomic so the timer thread can read counts written on other threads without locks; they keep
	 * counting across config reloads.
	 */
	private static final AtomicLong TRIANGLE_SPLITS = new AtomicLong();
	private static final AtomicLong DYNAMIC_TRIANGLE_SPLITS = new AtomicLong();
	private static final AtomicLong TRIANGLE_SPLIT_QUADS = new AtomicLong();
	private static final AtomicLong TOPO_CYCLES = new AtomicLong();
	private static final AtomicLong DYNAMIC_TOPO_CYCLES = new AtomicLong();
	private static final AtomicLong DYNAMIC_TOPO_SORTS = new AtomicLong();
	private static final AtomicLong DYNAMIC_TRIANGLE_TOPO_SORTS = new AtomicLong();
	private static final AtomicLong DYNAMIC_TOPO_EDGE_TESTS = new AtomicLong();
	private static final AtomicLong RUNTIME_DISTANCE_FALLBACKS = new AtomicLong();
	private static final AtomicLong DISTANCE_SCRATCH_REUSES = new AtomicLong();
	private static final AtomicLong TOPOLOGY_SCRATCH_REUSES = new AtomicLong();

	@Override
	public void onInitializeClient() {
		CONFIG = BackportConfig.load();
		if (CONFIG.diagnostics && CONFIG.periodicDiagnostics) {
			// Multiplied as a long so large second counts cannot overflow int; 30 seconds gives a
			// 30000 ms first delay and period, so the first line is logged one period after start.
			long periodMillis = CONFIG.periodicDiagnosticsSeconds * 1000L;
			// A daemon thread, so it does not keep the JVM alive; each call of onInitializeClient
			// with these flags set starts one more timer.
			new Timer("SodiumModernBackport-Diagnostics", true).scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					LOGGER.info(diagnosticsLine());
				}
			}, periodMillis, periodMillis);
		}
	}

	/**
	 * The line that the periodic diagnostics log.
	 */
	public static String diagnosticsLine() {
		// Space-separated name=value pairs after a fixed prefix; the test parses this layout, so
		// names must stay unique and free of spaces and equals signs.
		return "[DIAGNOSTICS] triangleSplits=" + TRIANGLE_SPLITS.get()
				+ " dynamicTriangleSplits=" + DYNAMIC_TRIANGLE_SPLITS.get()
				+ " triangleSplitQuads=" + TRIANGLE_SPLIT_QUADS.get()
				+ " topoCycles=" + TOPO_CYCLES.get()
				+ " dynamicTopoCycles=" + DYNAMIC_TOPO_CYCLES.get()
				+ " dynamicTopoSorts=" + DYNAMIC_TOPO_SORTS.get()
				+ " dynamicTriangleTopoSorts=" + DYNAMIC_TRIANGLE_TOPO_SORTS.get()
				+ " dynamicTopoEdgeTests=" + DYNAMIC_TOPO_EDGE_TESTS.get()
				+ " runtimeDistanceFallbacks=" + RUNTIME_DISTANCE_FALLBACKS.get()
				+ " distanceScratchReuses=" + DISTANCE_SCRATCH_REUSES.get()
				+ " topologyScratchReuses=" + TOPOLOGY_SCRATCH_REUSES.get();
	}

	public static void recordTranslucencyTriangleSplit(int quadCount, boolean dynamic) {
		if (!CONFIG.diagnostics) return;
		(dynamic ? DYNAMIC_TRIANGLE_SPLITS : TRIANGLE_SPLITS).incrementAndGet();
		// The quad count is added for dynamic and non-dynamic splits alike, so this counter totals
		// both.
		TRIANGLE_SPLIT_QUADS.addAndGet(quadCount);
	}

	public static void recordTranslucencyTopoCycle(boolean dynamic) {
		if (!CONFIG.diagnostics) return;
		(dynamic ? DYNAMIC_TOPO_CYCLES : TOPO_CYCLES).incrementAndGet();
	}

	public static void recordTranslucencyDynamicTopo(boolean triangles, int edgeTests) {
		if (!CONFIG.diagnostics) return;
		(triangles ? DYNAMIC_TRIANGLE_TOPO_SORTS : DYNAMIC_TOPO_SORTS).incrementAndGet();
		// Edge tests accumulate for triangle and quad sorts alike.
		DYNAMIC_TOPO_EDGE_TESTS.addAndGet(edgeTests);
	}

	public static void recordTranslucencyRuntimeDistanceFallback() {
		if (CONFIG.diagnostics) RUNTIME_DISTANCE_FALLBACKS.incrementAndGet();
	}

	public static void recordDistanceScratchReuse() {
		if (CONFIG.diagnostics) DISTANCE_SCRATCH_REUSES.incrementAndGet();
	}

	public static void recordTopologyScratchReuse() {
		if (CONFIG.diagnostics) TOPOLOGY_SCRATCH_REUSES.incrementAndGet();
	}
}
