/*
 * Checked exception signalling that an execution environment could not be set up, carrying a
 * message and optionally the cause.
 */
package org.meltelin.artifact.resolver.manager.execenv.exception;

/**
 * An environment could not be set up.
 */
public class EnvironmentInitializationFailure extends Exception {

    public EnvironmentInitializationFailure(String message) {
        super(message);
    }

    public EnvironmentInitializationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
