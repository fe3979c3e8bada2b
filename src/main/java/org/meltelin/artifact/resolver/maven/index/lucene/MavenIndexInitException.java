/*
 * Checked exception that carries a message, a cause or both, with each constructor passing them
 * straight to Exception.
 */
package org.meltelin.artifact.resolver.maven.index.lucene;

public class MavenIndexInitException extends Exception {
    public MavenIndexInitException(String message) {
        super(message);
    }
    public MavenIndexInitException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * With no message given, Exception takes it from the cause's toString, or leaves it null when
     * the cause is null.
     */
    public MavenIndexInitException(Throwable cause) {
        super(cause);
    }
}
