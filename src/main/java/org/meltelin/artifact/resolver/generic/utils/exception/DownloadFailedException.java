/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package org.meltelin.artifact.resolver.generic.utils.exception;

/**
 * A download did not complete.
 */
public class DownloadFailedException extends Exception {

    public DownloadFailedException() {
        super();
    }

    public DownloadFailedException(String message) {
        super(message);
    }

    public DownloadFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DownloadFailedException(Throwable cause) {
        super(cause);
    }
}
