/*
 * A checked exception that callers must catch or declare, built with an optional message and an
 * optional cause.
 */
package org.meltelin.artifact.resolver.deb.index.packages.parser;

public class PackagesEntryParsingException extends Exception {
	/**
	 * Leaves both the message and the cause null.
	 */
	public PackagesEntryParsingException() {
	}

	public PackagesEntryParsingException(String message) {
		super(message);
	}

	public PackagesEntryParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	public PackagesEntryParsingException(Throwable cause) {
		super(cause);
	}
}
