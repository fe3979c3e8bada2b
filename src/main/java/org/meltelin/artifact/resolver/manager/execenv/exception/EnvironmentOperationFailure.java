/*
 * Checked exception for a failed operation inside an execution environment, with a message and an
 * optional cause.
 */
package org.meltelin.artifact.resolver.manager.execenv.exception;

/**
 * An operation in an environment failed.
 */
public class EnvironmentOperationFailure extends Exception {

    public EnvironmentOperationFailure(String message) {
        super(message);
    }

    public EnvironmentOperationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
