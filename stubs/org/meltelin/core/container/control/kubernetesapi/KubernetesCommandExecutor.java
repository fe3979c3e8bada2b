package org.meltelin.core.container.control.kubernetesapi;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.client.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Plain stand-in for Kubernetes (replacement of the core library's pod executor): no pod is started. Each command
 * runs as a local process on this machine (working directory "/") with the given environment variables on top of
 * this process' environment; the image and the container command are only logged. Files are read and written at
 * the given paths of this machine.
 */
@Slf4j
public class KubernetesCommandExecutor implements AutoCloseable {

    private final String image;
    private final Map<String, String> environment = new LinkedHashMap<>();
    private final Set<Process> processes = ConcurrentHashMap.newKeySet();
    private volatile boolean closed = false;

    public KubernetesCommandExecutor(Config kubeconfig, String namespace, String image, List<EnvVar> env,
            List<String> command) {
        this.image = image;
        for (EnvVar envVar : env) {
            environment.put(envVar.getName(), envVar.getValue() == null ? "" : envVar.getValue());
        }
        log.info("Stand-in pod in namespace [{}] for image [{}] (container command [{}]): commands run on this machine.",
                namespace, image, command);
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Executor for image [" + image + "] already closed.");
        }
    }

    /**
     * Starts the command. A missing program ends the process with exit value 127, as in a container, because
     * the command is started through sh's exec.
     */
    public KubernetesContainerCommandProcess executeCommand(String... command) throws InterruptedException {
        ensureOpen();
        final String[] shExec = Stream.concat(Stream.of("sh", "-c", "exec \"$0\" \"$@\""), Stream.of(command))
                .toArray(String[]::new);
        final ProcessBuilder builder = new ProcessBuilder(shExec).directory(new File("/"));
        builder.environment().putAll(environment);
        try {
            final Process process = builder.start();
            processes.add(process);
            process.onExit().thenRun(() -> processes.remove(process));
            return new KubernetesContainerCommandProcess(command, process);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not start sh for command.", e);
        }
    }

    public boolean downloadFile(String pathInContainer, Path destination) {
        ensureOpen();
        try {
            if (destination.getParent() != null) {
                Files.createDirectories(destination.getParent());
            }
            Files.copy(Paths.get(pathInContainer), destination, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log.debug("Could not copy [{}] to [{}].", pathInContainer, destination, e);
            return false;
        }
    }

    public InputStream readFile(String pathInContainer) {
        ensureOpen();
        try {
            return Files.newInputStream(Paths.get(pathInContainer));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read [" + pathInContainer + "].", e);
        }
    }

    /**
     * Writes the stream to the destination, creating missing parent folders.
     */
    public boolean uploadFile(InputStream inputStream, String destination) {
        ensureOpen();
        try {
            final Path target = Paths.get(destination);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log.debug("Could not write [{}].", destination, e);
            return false;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Ends the stand-in pod: processes still running are killed.
     */
    @Override
    public void close() {
        closed = true;
        processes.forEach(Process::destroyForcibly);
        log.debug("Stand-in pod for image [{}] closed.", image);
    }
}
