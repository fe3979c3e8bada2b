/*
 * Exposes only the attempt and success updates, forwarding each call unchanged to the wrapped
 * helper.
 */
package org.meltelin.artifact.resolver.maven.index.timer;

public record TimestampsMarkerWriter(TimestampsMarkerHelper helper) {

    public synchronized void updateLastAttempt() {
        helper.updateLastAttempt();
    }

    public synchronized void updateLastSuccess() {
        helper.updateLastSuccess();
    }

}
