/*
 * Checks EnvironmentManager. createIfAvailable depends on reaching the Kubernetes API.
 * getEnvironment caches environments by their parameters within maxEnvironments and evicts the
 * least recently used. Closing the manager, evicting an environment or purging it makes getAccess
 * fail and ends commands still running in it. FileFetchEnvironment is used throughout; its access
 * copies files from given paths and runs commands.
 */
package org.meltelin.artifact.resolver.manager.execenv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.basic.FileFetchEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.basic.FileFetchEnvironmentParameters;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.support.KubernetesApi;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;

import static org.junit.jupiter.api.Assertions.*;

class EnvironmentManagerTest {

    @TempDir
    File tempDir;

    @Test
    void createIfAvailableAsksTheKubernetesApiForItsVersion() throws Exception {
        try (KubernetesApi api = new KubernetesApi()) {
            // Creation asks the API for /version. Once the API is stopped, createIfAvailable
            // returns null rather than throwing.
            final EnvironmentManager manager = EnvironmentManager.createIfAvailable(new EnvironmentManagerConfig());
            assertNotNull(manager);
            manager.close();
            assertTrue(api.requests().contains("/version"));

            api.stop();
            assertNull(EnvironmentManager.createIfAvailable(new EnvironmentManagerConfig()));
        }
    }

    @Test
    void getEnvironmentCachesByParametersEvictsLeastRecentlyUsedAndCloseEndsThem() throws Exception {
        final EnvironmentManagerConfig config = new EnvironmentManagerConfig();
        // A limit of two means the third distinct image forces an eviction.
        config.setMaxEnvironments(2);
        final EnvironmentManager manager = new EnvironmentManager(config);

        final FileFetchEnvironment a = manager.getEnvironment(new FileFetchEnvironmentParameters("image-a"));
        // Equal parameters return the same instance, so the parameters act as the cache key.
        assertSame(a, manager.getEnvironment(new FileFetchEnvironmentParameters("image-a")));
        final FileFetchEnvironment b = manager.getEnvironment(new FileFetchEnvironmentParameters("image-b"));
        // Using image-a again leaves b as the least recently used entry before c arrives.
        manager.getEnvironment(new FileFetchEnvironmentParameters("image-a"));
        // past the limit: b, the least recently used, is closed and dropped
        final FileFetchEnvironment c = manager.getEnvironment(new FileFetchEnvironmentParameters("image-c"));
        // The evicted environment is closed, so its getAccess throws. A new request for image-b
        // then builds a fresh instance.
        assertThrows(EnvironmentOperationFailure.class, b::getAccess);
        assertNotSame(b, manager.getEnvironment(new FileFetchEnvironmentParameters("image-b")));

        // a cached environment works on files at the given paths and runs commands
        final Path source = Files.writeString(tempDir.toPath().resolve("in.txt"), "content");
        final KubernetesContainerCommandProcess running;
        try (EnvironmentAccess access = c.getAccess()) {
            assertTrue(access.downloadFile(source.toString(), tempDir.toPath().resolve("out/copy.txt")));
            assertEquals("content", Files.readString(tempDir.toPath().resolve("out/copy.txt")));
            // The sleep is started and not awaited, and its process handle outlives the access
            // block.
            running = access.executeCommand("sleep", "60");
        }
        manager.close();
        assertThrows(EnvironmentOperationFailure.class, c::getAccess);
        // Closing the manager closed c, which has to end the sleep well before its 60 seconds run
        // out.
        assertTrue(running.waitFor(10, TimeUnit.SECONDS), "closing the environment ends what runs in it");

        // A limit of -1 lifts the cap: after nine images the first is still the cached instance.
        config.setMaxEnvironments(-1);
        final EnvironmentManager unlimited = new EnvironmentManager(config);
        final FileFetchEnvironment first = unlimited.getEnvironment(new FileFetchEnvironmentParameters("image-1"));
        for (int i = 2; i <= 9; i++) {
            unlimited.getEnvironment(new FileFetchEnvironmentParameters("image-" + i));
        }
        assertSame(first, unlimited.getEnvironment(new FileFetchEnvironmentParameters("image-1")));
        unlimited.close();

        // A limit of 0 makes every getEnvironment fail with EnvironmentInitializationFailure.
        config.setMaxEnvironments(0);
        final EnvironmentManager refusing = new EnvironmentManager(config);
        assertThrows(EnvironmentInitializationFailure.class,
                () -> refusing.getEnvironment(new FileFetchEnvironmentParameters("image-a")));
        refusing.close();
    }

    @Test
    void purgeEndsAnEnvironmentWhoseAccessAnotherThreadStillHolds() throws Exception {
        final EnvironmentManager manager = new EnvironmentManager(new EnvironmentManagerConfig());
        final FileFetchEnvironment environment = manager.getEnvironment(new FileFetchEnvironmentParameters("image-a"));
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The holder keeps an access open until release is counted down, so the purge meets an
        // environment that is in use.
        final Thread holder = new Thread(() -> {
            try (EnvironmentAccess access = environment.getAccess()) {
                held.countDown();
                release.await();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        holder.start();
        held.await();

        // The purge, given 100 ms, has to return without error while the access is still held.
        // Afterwards the environment is closed, so getAccess fails even with a one-second wait.
        assertDoesNotThrow(() -> manager.purgeEnvironments(100, TimeUnit.MILLISECONDS));
        release.countDown();
        holder.join();
        assertThrows(EnvironmentOperationFailure.class, () -> environment.getAccess(1, TimeUnit.SECONDS));
        manager.close();
    }
}
