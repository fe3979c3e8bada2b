package org.meltelin.artifact.resolver.maven.index.timer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.OffsetDateTime;

import lombok.Generated;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps handle a (usually UTC-based) {@code Timer} file containing various timestamps (composed by
 * {@link Timestamps}).
 */
public class TimestampsMarkerHelper {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(TimestampsMarkerHelper.class);

    private final Path timerFile;
    private final Duration attemptCooldown;
    private final Duration successCooldown;
    private final Clock clock;

    /**
     * @param timerFile        Path to the timer file.
     * @param attemptCooldown  Duration until an attempt is supposed to be tried again for the first time.
     * @param successCooldown  Duration until a success is supposed to be triggered again for the first time.
     */
    public TimestampsMarkerHelper(Path timerFile, Duration attemptCooldown, Duration successCooldown) {
        this.timerFile = timerFile;
        this.attemptCooldown = attemptCooldown;
        this.successCooldown = successCooldown;
        this.clock = Clock.systemUTC();
    }

    @Generated
    public TimestampsMarkerHelper(Path timerFile, Duration attemptCooldown, Duration successCooldown, Clock clock) {
        this.timerFile = timerFile;
        this.attemptCooldown = attemptCooldown;
        this.successCooldown = successCooldown;
        this.clock = clock;
    }

    public synchronized void updateLastAttempt() {
        try {
            new Timestamps(OffsetDateTime.now(clock),
                    readTimerFileOrReturnEmpty().lastSuccess())
                    .writeTo(timerFile);
        } catch (IOException e) {
            log.warn("Could not update timer file at [{}] (attempt time).", timerFile, e);
        }
    }

    public synchronized void updateLastSuccess() {
        try {
            new Timestamps(
                    readTimerFileOrReturnEmpty().lastAttempt(), OffsetDateTime.now(clock)
            ).writeTo(timerFile);
        } catch (IOException e) {
            log.warn("Could not update timer file at [{}].", timerFile, e);
        }
    }

    public synchronized void invalidateSuccess() {
        try {
            new Timestamps(
                    readTimerFileOrReturnEmpty().lastAttempt(), OffsetDateTime.MIN
            ).writeTo(timerFile);
        } catch (IOException e) {
            log.warn("Unexpected issue while invalidating last success for timer file [{}].", timerFile, e);
        }
    }

    @NonNull
    public synchronized Timestamps readTimerFileOrReturnEmpty() {
        try {
            return Timestamps.readFrom(timerFile);
        } catch (IOException e) {
            log.warn("Defaulting far past timestamps for corrupt timestamps [{}] (after unexpected exception).",
                    timerFile, e);
            return new Timestamps();
        }
    }

    public synchronized boolean shouldReattemptNow() {
        try {
            final var timestamps = Timestamps.readFrom(timerFile);

            OffsetDateTime now = OffsetDateTime.now(clock);
            if (timestamps.lastAttempt().isBefore(now.minus(attemptCooldown))) {
                if (timestamps.lastSuccess().isBefore(now.minus(successCooldown))) {
                    return true;
                } else {
                    // lastSuccess is still too recent
                }
            } else {
                // lastAttempt is still too recent
            }

        } catch (IOException e) {
            log.warn("Could not get proper timestamps from [{}]. Defaulting to signal reattempt.", timerFile, e);
            return true;
        }

        return false;
    }

    /**
     * Checks whether a successful previous execution has been recorded in the timer file.
     *
     * @return true if there exists at least one recorded successful previous execution,
     *      false if no success has been recorded
     */
    public synchronized boolean hasSuccess() {
        try {
            final var timestamps = Timestamps.readFrom(timerFile);
            return timestamps.lastSuccess().isAfter(OffsetDateTime.MIN);
        } catch (IOException e) {
            log.warn("Could not get proper timestamps.");
            // fallback
            return true;
        }
    }

    public TimestampsMarkerWriter getWriter() {
        return new TimestampsMarkerWriter(this);
    }

}
