package org.meltelin.core.container.control.exception;

/**
 * Replacement of the core library's exception (not served by any registry): a command in a container failed.
 */
public class CommandExecutionFailed extends Exception {

    public CommandExecutionFailed(String message) {
        super(message);
    }
}
