package org.meltelin.artifact.resolver.manager.execenv;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.VersionInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

/**
 * Keeps an access-ordered LRU cache of environments keyed by their parameters, all sharing one
 * namespace. Two shutdown hooks close the environments and then the namespace.
 */
@Slf4j
public class EnvironmentManager {

    /*
    Caching map
     */
    /**
     * Stores environment objects in access order. The map is synchronized by EnvironmentManager object itself.
     */
    private final LinkedHashMap<EnvironmentParameters<?>, ConstructableEnvironment<?>> environments
            = new LinkedHashMap<>(16, 0.75f, true);


    /*
    Config & kubernetes
     */
    @Getter
    private final EnvironmentManagerConfig environmentManagerConfig;
    @Getter
    private final Config kubeconfig;
    @Getter
    private final NamespaceHandle namespaceHandle;


    /*
    Environment manager namespace
     */
    /**
     * Maximum time to wait for graceful closure (in seconds).
     */
    @Getter
    public static final int gracefulClosureTimeoutSeconds = 10;

    /**
     * These hook threads are kept as fields so close() can run and deregister the same threads
     * instead of leaving them for JVM exit.
     */
    private final Thread threadGraceful;
    private final Thread threadUngraceful;

    // Constructor and intializers

    /**
     * Constructor. Creates the namespace handle and registers the shutdown hooks.
     *
     * @param environmentManagerConfig Config for environment manager.
     */
    public EnvironmentManager(EnvironmentManagerConfig environmentManagerConfig) {
        this.environmentManagerConfig = environmentManagerConfig;
        this.kubeconfig = null;
        // One namespace is created per manager, and every environment constructed here is placed
        // in it.
        this.namespaceHandle = new NamespaceHandle(kubeconfig);
        log.info("Namespace [{}] created.", namespaceHandle.getName());

        // The graceful hook sets this once the close thread of every environment has ended.
        // The ungraceful hook polls it so it can stop waiting early.
        AtomicBoolean gracefulClosureFinished = new AtomicBoolean(false);

        /*
         * Create shutdown hook.
         *
         * - Graceful: try to shut down everything before delete
         * - Ungraceful: delete namespace after timout
         */
        log.debug("Adding shutdown hook: graceful closure of namespace [{}].", namespaceHandle.getName());
        threadGraceful = new Thread(() -> {
            log.info("Namespace [{}] shutdown hook called. Attempting graceful shutdown of environments...",
                namespaceHandle.getName());
            final List<Thread> stopThreads = new ArrayList<>();
            synchronized (EnvironmentManager.this) {
                for (var entry : environments.entrySet()) {
                    var stopThread = new Thread(() -> {
                        try {
                            entry.getValue().close();
                        } catch (Exception e) {
                            // An exception here ends only this close thread. The other environments
                            // and the hook itself keep going.
                            throw new RuntimeException("Shutdown couldn't gracefully close environment", e);
                        }
                    });
                    stopThread.start();
                    stopThreads.add(stopThread);
                }
            }
            try {
                for (Thread stopThread : stopThreads) {
                    stopThread.join();
                }
            } catch (InterruptedException e) {
                log.info("Graceful closure wait interrupted.", e);
            }

            log.info("Namespace [{}] shutdown gracefully.", namespaceHandle.getName());
            gracefulClosureFinished.set(true);
        });

        // add shutdown hook.
        Runtime.getRuntime().addShutdownHook(
            threadGraceful
        );

        log.debug("Adding shutdown hook: timed ungraceful deletion of namespace [{}].", namespaceHandle.getName());
        // This hook runs alongside the graceful one, because the JVM starts all shutdown hooks at
        // once in no fixed order.
        threadUngraceful = new Thread(() -> {
            try {
                // give some timout for graceful closure.
                int checkDelayMs = 100;
                // It polls every 100 ms. 10 s * 1000 / 100 gives 100 checks, so the wait lasts at
                // most about 10 seconds.
                for (int i = 0; i < gracefulClosureTimeoutSeconds * 1000 / checkDelayMs; i++) {
                    if (gracefulClosureFinished.get()) {
                        break;
                    }
                    Thread.sleep(checkDelayMs);
                }
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the namespace is still closed below.
                log.info("Graceful closure wait interrupted.", e);
            }

            if (!gracefulClosureFinished.get()) {
                log.info("Namespace [{}] shutdown timout. Killing environments...", namespaceHandle.getName());
            }

            // instantly try to kill the namespace
            try {
                // This runs whether or not graceful closure finished, so the namespace is closed
                // in both cases.
                namespaceHandle.close();
            } catch (Exception e) {
                throw new RuntimeException("Shutdown hook: got exception while closing namespace handle", e);
            }

            log.info("Namespace [{}] closed.", namespaceHandle.getName());
        });

        Runtime.getRuntime().addShutdownHook(
            threadUngraceful
        );
    }

    /**
     * Check if kubernetes is available to current config.
     *
     * @param config Kubernetes config to check for.
     * @return true if kubernetes is available, false otherwise.
     */
    public static boolean checkKubernetesAvailable(Config config) {
        log.info("Checking kubernetes availability. May take a while (will probably timeout) if unavailable.");
        // try-with-resources closes the client either way. Any failure other than the tolerated
        // one below ends in false.
        try (KubernetesClient client = new KubernetesClientBuilder().withConfig(config).build()) {
            // workaround for the outdated fabric8 client interface on java 8: the version request may fail on
            // unrecognized properties even though Kubernetes is available
            try {
                VersionInfo versionInfo = client.getKubernetesVersion();
                log.debug("Detected Kubernetes version: {}.{}", versionInfo.getMajor(), versionInfo.getMinor());
            } catch (KubernetesClientException e) {
                // treat it as valid
                if (ExceptionUtils.hasCause(ExceptionUtils.getRootCause(e), UnrecognizedPropertyException.class)) {
                    log.warn("Kubernetes client crashed while checking availability... Seems available, though. " +
                        "(Working around bug with outdated fabric8 interface in java 8.)", e);
                } else {
                    throw e;
                }
            }

            return true;
        } catch (Exception e) {
            log.debug("Check request failed. Kubernetes environment is not available.", e);
            return false;
        }
    }

    /**
     * Returns null instead of throwing when Kubernetes is unreachable, so callers must check for
     * null.
     */
    public static EnvironmentManager createIfAvailable(EnvironmentManagerConfig environmentManagerConfig) {
        Config dummyConfig = Config.autoConfigure(null);
        // Retries are limited so the availability probe fails sooner when no cluster answers.
        dummyConfig.setRequestRetryBackoffLimit(2);
        if (checkKubernetesAvailable(dummyConfig)) {
            return new EnvironmentManager(environmentManagerConfig);
        }
        return null;
    }

    // Details, utilities


    /**
     * Construct a new environment via reflection and add it to the map.
     * <br/><br/>
     * This method is syncronized on the EnvironmentManager object, ensuring that the underlying map is not modified
     * simultaneously elsewhere.
     *
     * @param parameters Parameter object specifying the environment to construct.
     * @param <T>        Result type.
     *
     * @return The newly constructed environment.
     *
     * @throws EnvironmentInitializationFailure Instantiation via reflection failed.
     */
    @NonNull
    private synchronized <T extends ConstructableEnvironment<?>> T constructNewEnvironment(
            EnvironmentParameters<T> parameters) throws EnvironmentInitializationFailure {
        try {
            // The class must declare a constructor with exactly (Config, NamespaceHandle, runtime
            // class of parameters). A constructor declared for a parent parameter type does not
            // match.
            T execEnv = parameters.getEnvironmentClass()
                    .getDeclaredConstructor(Config.class, NamespaceHandle.class, parameters.getClass())
                    .newInstance(kubeconfig, namespaceHandle, parameters);

            // The new environment goes in at the tail of the access-ordered map, which marks it
            // most recently used.
            environments.put(parameters, execEnv);
            return execEnv;
        } catch (NoSuchMethodException e) {
            log.error("Environment class [{}] of params [{}] did not contain suitable constructor",
                    parameters.getEnvironmentClass(), parameters.getClass().getCanonicalName());
            // A missing constructor becomes an unchecked IllegalStateException. Failures inside
            // the constructor become the checked EnvironmentInitializationFailure.
            throw new IllegalStateException("Environment class invalid.", e);
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new EnvironmentInitializationFailure("Exception while instantiating environment via reflection", e);
        }
    }

    // Provided only by EnvironmentManager

    /**
     * Get ConstructableEnvironment for given EnvironmentParameters. If instance already exists in LRU cache, the
     * object is pulled from cache to front. Otherwise, the object is instantiated and placed in front of cache.
     * <br/><br/>
     * This method is syncronized on the EnvironmentManager object, ensuring that the underlying map is not modified
     * simultaneously elsewhere.
     *
     * @param parameters Immutable parameter object specifying the environment necessary.
     * @param <T>        Result type.
     *
     * @return Constructable environment corresponding to parameters.
     *
     * @throws EnvironmentInitializationFailure
     */
    @NonNull
    public synchronized <T extends ConstructableEnvironment<?>> T getEnvironment(EnvironmentParameters<T> parameters)
            throws EnvironmentInitializationFailure {
        // -1 means no size limit
        if (environmentManagerConfig.getMaxEnvironments() <= 0 && environmentManagerConfig.getMaxEnvironments() != -1) {
            // Any limit of zero or below except -1, for example 0 or -2, rejects every request.
            log.warn("Config sets maximum number of environments to 0 (actually [{}]). Exiting.",
                    environmentManagerConfig.getMaxEnvironments());
            throw new EnvironmentInitializationFailure("Config sets maximum number of environments to 0.");
        }
        // This is checked after the limit, so a bad limit is reported even when parameters are
        // null.
        if (parameters == null) {
            log.warn("No environment parameters supplied. Returning null.");
            throw new EnvironmentInitializationFailure("No environment parameters supplied.");
        }

        // A hit moves the entry to the tail as most recently used. A miss gives null, and
        // cast(null) stays null.
        var genericEnv = environments.get(parameters);
        T execEnv = parameters.getEnvironmentClass().cast(genericEnv);
        if (execEnv == null) {
            log.debug("Creating new environment for parameters [{}].", parameters);

            // Remove element if "max_environments" reached
            if (environmentManagerConfig.getMaxEnvironments() != -1
                    && environments.size() >= environmentManagerConfig.getMaxEnvironments()) {
                // access-ordered map: the first entry is the least recently used
                var oldest = environments.entrySet().stream().findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "Impossible: should have at least one object in this situation."));
                // Exactly one entry, the least recently used, is evicted before adding. With limit
                // 8 and 8 cached, the map stays at 8. The entry is already out of the map even if
                // close throws.
                try {
                    environments.remove(oldest.getKey()).close();
                } catch (Exception e) {
                    throw new RuntimeException("Environment closure failed unexpectedly", e);
                }
            }

            // If construction fails here, the evicted environment has already been closed and
            // removed.
            execEnv = constructNewEnvironment(parameters);
        }

        return execEnv;
    }

    /**
     * Purges existing environments from map, calling the environments' close methods with the given timeout.
     *
     * @param timeout  Timeout passed to each environment's close method.
     * @param timeUnit Unit of the timeout.
     */
    public synchronized void purgeEnvironments(long timeout, @NonNull TimeUnit timeUnit) {
        log.debug("Purging existing environments from namespace [{}]...", namespaceHandle.getName());
        Map.Entry<EnvironmentParameters<?>, ConstructableEnvironment<?>> entry;
        // Each round takes any remaining entry until the map is empty. If a close throws, that
        // entry stays in the map and later ones are not purged.
        while ((entry = environments.entrySet().stream().findAny().orElse(null)) != null) {
            entry.getValue().close(timeout, timeUnit);
            environments.entrySet().remove(entry);
        }
    }

    /**
     * Purges with the same 10-second limit, then runs both hooks at once and deregisters them so
     * they do not run again at JVM exit.
     */
    public void close() {
        log.info("Asynchronously closing EnvironmentManager for namespace [{}].", namespaceHandle.getName());

        // Try to purge environments; failures are only logged
        try {
            purgeEnvironments(gracefulClosureTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug("Purge of environment manager's namespace [{}] failed with exception.",
                    namespaceHandle.getName(), e);
        }

        // Start thread, deleting graceful if possible, hard ungraceful after allowed timeout
        try {
            // Only a thread that has never run is started. A hook already started by JVM shutdown
            // is left alone.
            if (threadGraceful.getState() == Thread.State.NEW) {
                threadGraceful.start();
            }
            // removeShutdownHook throws IllegalStateException once the JVM is shutting down; that
            // is caught below.
            Runtime.getRuntime().removeShutdownHook(threadGraceful);

            if (threadUngraceful.getState() == Thread.State.NEW) {
                threadUngraceful.start();
            }
            Runtime.getRuntime().removeShutdownHook(threadUngraceful);
        } catch (IllegalStateException | IllegalThreadStateException e) {
            log.error("Could not start shutdown for EnvironmentManager manually.", e);
        }
    }

}
