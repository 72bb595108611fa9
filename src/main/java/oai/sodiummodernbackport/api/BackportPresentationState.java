/*
 * Lets callers start a chunk update cycle and check whether the graph is finalized.
 */
package oai.sodiummodernbackport.api;

public interface BackportPresentationState {
	void sodiumModernBackport$beginChunkUpdateCycle();

	boolean sodiumModernBackport$isGraphFinalized();
}
