/*
 * Adds two flags to a draw batch: whether it has been filled and whether it uses indexed
 * translucency.
 */
package oai.sodiummodernbackport.api;

public interface BackportBatchState {
	boolean sodiumModernBackport$isFilled();

	void sodiumModernBackport$setFilled(boolean filled);

	boolean sodiumModernBackport$isIndexedTranslucency();

	void sodiumModernBackport$setIndexedTranslucency(boolean indexedTranslucency);
}
