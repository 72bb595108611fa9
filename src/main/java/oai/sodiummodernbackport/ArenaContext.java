/*
 * Holds an inverse fill fraction for each thread, starting at 1.0, so work on one thread can set
 * it and read it later; clear() returns it to 1.0.
 */
package oai.sodiummodernbackport;

public final class ArenaContext {
	private static final ThreadLocal<Float> REGION_FILL_FRACTION_INV =
			ThreadLocal.withInitial(() -> 1.0f);

	private ArenaContext() {
	}

	public static void setRegionFillFractionInv(float fillFractionInv) {
		REGION_FILL_FRACTION_INV.set(fillFractionInv);
	}

	public static float getRegionFillFractionInv() {
		return REGION_FILL_FRACTION_INV.get();
	}

	public static void clear() {
		REGION_FILL_FRACTION_INV.remove();
	}
}
