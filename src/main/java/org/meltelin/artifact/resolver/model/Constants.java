/*
 * Holds shared string constants; being abstract, it cannot be instantiated directly.
 */
package org.meltelin.artifact.resolver.model;

public abstract class Constants {

	public static final String KEY_PURL = "PURL";

}
