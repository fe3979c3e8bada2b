/*
 * Hands out one caller's use of a Kubernetes command executor: each download, read, command run
 * and upload first checks that this handle is still open, then passes straight through to the
 * executor. A random UUID tags the handle in log messages. Closing runs the given callback at most
 * once. The owning environment passes a callback that clears its current access and releases its
 * lock, so other callers wait until the holder closes this handle.
 */
package org.meltelin.artifact.resolver.manager.execenv.base;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.kubernetesapi.KubernetesCommandExecutor;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;

/**
 * Access instances are not wrapped and purely delegate to the executor.
 *
 */
@Slf4j
public class EnvironmentAccess implements AutoCloseable {
    /**
     * Set by close through getAndSet, so the callback runs once even when the holder and a forced
     * environment close both call close.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private final KubernetesCommandExecutor executor;
    private final Runnable onClose;


    @Getter
    private final UUID uuid = UUID.randomUUID();

    public EnvironmentAccess(@NonNull KubernetesCommandExecutor executor, @NonNull Runnable onClose) {
        this.executor = executor;
        this.onClose = onClose;

        if (log.isTraceEnabled()) {
            log.trace("Constructed access object with UUID [{}].", uuid);
        }
    }

    /**
     * The check and the executor call that follows are not one atomic step, so a close between
     * them is not caught; use after a seen close throws an unchecked IllegalStateException.
     */
    private void bestEffortThrowIfClosed() {
        if (closed.get()) {
            log.error("Grave thread-safety issue: Environment access object already closed! Please use try-with-resources. [{}]", getUuid());
            throw new IllegalStateException("Environment access object used after closure.");
        }
    }

    public boolean downloadFile(String pathInContainer, Path destination) throws EnvironmentOperationFailure {
        if (log.isTraceEnabled()) {
            log.trace("Access [{}] is starting download.", uuid);
        }

        bestEffortThrowIfClosed();

        boolean ret = executor.downloadFile(pathInContainer, destination);

        if (log.isTraceEnabled()) {
            log.trace("Access [{}] is done with download.", uuid);
        }

        return ret;
    }

    public InputStream readFile(String pathInContainer) {
        if (log.isTraceEnabled()) {
            log.trace("Access [{}] is returning file read input stream.", uuid);
        }

        bestEffortThrowIfClosed();

        return executor.readFile(pathInContainer);
    }

    public KubernetesContainerCommandProcess executeCommand(String... command) throws InterruptedException {
        if (log.isTraceEnabled()) {
            log.trace("Access [{}] is starting command (no done message).", uuid);
        }

        bestEffortThrowIfClosed();

        return executor.executeCommand(command);
    }

    public boolean uploadFile(InputStream inputStream, String destination) {
        if (log.isTraceEnabled()) {
            log.trace("Access [{}] is starting upload.", uuid);
        }

        bestEffortThrowIfClosed();

        return executor.uploadFile(inputStream, destination);
    }

    @Override
    public void close() {
        log.trace("Trying to close accessor [{}].", uuid);

        if (!closed.getAndSet(true)) {
            if (log.isTraceEnabled()) {
                log.trace("Closing EnvironmentAccess with uuid [{}].", uuid);
            }
            // Runs on the closing thread; the environment's callback unlocks only if that thread
            // holds the lock.
            onClose.run();
        }
    }
}
