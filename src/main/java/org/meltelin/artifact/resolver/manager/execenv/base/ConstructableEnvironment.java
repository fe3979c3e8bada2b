package org.meltelin.artifact.resolver.manager.execenv.base;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.client.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.kubernetesapi.KubernetesCommandExecutor;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

/**
 * Environments are backed by a command executor. The constructor allocates heavy resources.
 *
 */
@Slf4j
public abstract class ConstructableEnvironment<T extends EnvironmentParameters<?>> implements AutoCloseable {
    @NonNull
    @Getter
    protected final T params;

    @NonNull
    protected KubernetesCommandExecutor executor;

    /**
     * Fair lock, so threads waiting in getAccess get it in arrival order. Holding it means owning
     * the environment, and an access object keeps it until that access is closed.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Atomic so that close runs its cleanup only once, even when called repeatedly or from several
     * threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public static final int gracefulClosureTimeoutSeconds = 60;

    // tracked to clean up the current access on close
    private EnvironmentAccess currentAccess = null;

    public ConstructableEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle, @NonNull T params, @NonNull List<EnvVar> envVars) throws EnvironmentInitializationFailure {
        // Passes a null command on to the full constructor.
        this(kubeconfig, namespaceHandle, params, envVars, null);
    }

    public ConstructableEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle, @NonNull T params, @NonNull List<EnvVar> envVars, List<String> command) throws EnvironmentInitializationFailure {
        this.params = params;

        try {
            // Any failure here is wrapped, so callers only need to handle
            // EnvironmentInitializationFailure.
            executor = new KubernetesCommandExecutor(kubeconfig, namespaceHandle.getName(), params.getImageIdentifier(), envVars, command);
        } catch (Exception e) {
            throw new EnvironmentInitializationFailure("Failed to initialize command executor.", e);
        }
    }

    /**
     * Must run under the lock, so the closed checks still hold while the caller hands out access.
     */
    private void ensureOpen() throws EnvironmentOperationFailure {
        if (!lock.isHeldByCurrentThread()) {
            log.warn("Lock not held by current thread; only use ensureOpen in parent class and within lock!");
            throw new IllegalStateException("Called by thread that didn't hold the lock (see stack trace).");
        }

        if (closed.get()) {
            throw new EnvironmentOperationFailure("Environment was already closed.");
        }

        if (executor.isClosed()) {
            throw new EnvironmentOperationFailure("Executor was already closed.");
        }
    }

    /**
     * Calling getAccess(long, TimeUnit) with default parameters.
     *
     * @return An instance of the environment access class for controlling the environment.
     *
     * @throws EnvironmentOperationFailure if anything goes wrong.
     */
    @NonNull
    public EnvironmentAccess getAccess() throws EnvironmentOperationFailure {
        final long defaultTimeoutHours = 24;
        // Callers without their own timeout may block for up to a day.
        return getAccess(defaultTimeoutHours, TimeUnit.HOURS);
    }

    /**
     * Returns an access object for managing this environment. This marks the current executor as busy. Other threads
     * requesting access in parallel wait until the access is closed and are denied once the timeout is reached.
     *
     * The developer is advised to use try-with-resources for dealing with access instances.
     *
     * @param timeout  The timeout for waiting for access.
     * @param timeUnit The time units to use for the timeout.
     * @return An instance of the environment access class for controlling the environment.
     *
     * @throws EnvironmentOperationFailure if anything goes wrong.
     */
    @NonNull
    public EnvironmentAccess getAccess(long timeout, @NonNull TimeUnit timeUnit) throws EnvironmentOperationFailure {
        try {
            // The lock is reentrant, so a thread that already holds it gets it again at once and
            // raises the hold count.
            boolean locked = lock.tryLock(timeout, timeUnit);
            if (!locked) {
                log.warn("Didn't acquire environment lock on environment within specified timeout ([{}], [{}]).", timeout, timeUnit);
                throw new EnvironmentOperationFailure("Didn't acquire lock on environment within specified timeout.");
            }

            try {
                ensureOpen();
            } catch (Exception e) {
                // No access object will exist to release the lock, so it is released here before
                // rethrowing.
                lock.unlock();
                log.trace("Denying access since this object was already closed.", e);
                throw e;
            }

            // The lock stays held after returning. Only closing the returned access releases it,
            // through this callback. The access is cleared before the unlock, so it cannot clear
            // the access of the next holder; a forced close from another thread cannot unlock.
            currentAccess = new EnvironmentAccess(executor, () -> {
                log.trace("Running onClose for accessor of environment with params [{}]...", params);
                currentAccess = null;
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            });

            return currentAccess;
        } catch (InterruptedException e) {
            throw new EnvironmentOperationFailure("Failed to create access object due to interruption.", e);
        }
    }

    @Override
    public void close() {
        close(gracefulClosureTimeoutSeconds, TimeUnit.SECONDS);
    }

    /**
     * Marks the environment closed exactly once. Waits up to the timeout for the current access to
     * end. With the lock, an access held by this thread is closed, then the executor. Without it,
     * the executor is closed while the access may still be in use.
     */
    public void close(final long timeout, @NonNull final TimeUnit timeUnit) {
        // we still have copies of access. this may be a graceful request. However, we advise the developer to ensure
        // closure of the environment (and thus all access instances derived from it)

        boolean locked = lock.tryLock();

        try {
            if (!locked) {
                // this request has not the lock. We check whether we can get the lock within timeout period
                try {
                    locked = lock.tryLock(timeout, timeUnit);

                    if (!locked) {
                        log.debug("Graceful closure timeout reached for environment [{}].", params);
                    }
                } catch (InterruptedException e) {
                    log.warn("Thread interrupted while trying to lock. Ignoring (may cause ungraceful closure).", e);
                }
            }

            // we do not need to keep access, since we are closed
            if (!closed.getAndSet(true)) {
                EnvironmentAccess localCurrentAccess = currentAccess;

                // With the lock held here, a non-null current access can only belong to this
                // thread, so the hold count is two. Closing the access drops one, and the finally
                // block drops the other.
                if (locked) {
                    // got the lock. close access.
                    if (localCurrentAccess != null) {
                        localCurrentAccess.close();
                        // -> will unlock the lock
                    }
                    // no access left: end the environment's container
                    executor.close();
                } else {
                    // no lock, the environment is still in use. Forcefully clean up.
                    log.warn("Closing environment forcefully. Dangling accessor: [{}]. Params: [{}]", localCurrentAccess == null ? null : localCurrentAccess.getUuid(), params);
                    executor.close();

                    // forcefully close the access
                    if (localCurrentAccess != null) {
                        localCurrentAccess.close();
                        currentAccess = null;
                    }
                }
            }
        } finally {
            // if we got the lock, we have to unlock
            if (locked) {
                // Balances the tryLock above; the access close has already released its own hold.
                lock.unlock();
            }
        }
    }

}
