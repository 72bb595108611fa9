/*
 * Lets a section carry its translucent data, read through a getter and replaced through a setter.
 */
package oai.sodiummodernbackport.api;

import oai.sodiummodernbackport.translucency.TranslucentSectionData;

public interface BackportTranslucentSection {
	TranslucentSectionData sodiumModernBackport$getTranslucentData();

	void sodiumModernBackport$setTranslucentData(TranslucentSectionData data);
}
