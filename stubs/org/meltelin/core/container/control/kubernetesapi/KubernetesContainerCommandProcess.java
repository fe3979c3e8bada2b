package org.meltelin.core.container.control.kubernetesapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Plain stand-in for Kubernetes (replacement of the core library's exec process): wraps a local process started
 * by {@link KubernetesCommandExecutor}. Stdout and stderr are collected while it runs and can be read after it
 * ended; stdin is the process' stdin. Closing kills the process if it still runs.
 */
public class KubernetesContainerCommandProcess extends Process implements Closeable {

    private static final long READER_JOIN_MILLIS = 5000;

    @Getter
    private final String[] command;
    private final Process process;
    private final ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
    private final Thread stdOutReader;
    private final Thread stdErrReader;

    KubernetesContainerCommandProcess(String[] command, Process process) {
        this.command = command;
        this.process = process;
        this.stdOutReader = collect(process.getInputStream(), stdOut);
        this.stdErrReader = collect(process.getErrorStream(), stdErr);
    }

    private static Thread collect(InputStream in, OutputStream out) {
        final Thread thread = new Thread(() -> {
            try (in) {
                in.transferTo(out);
            } catch (IOException ignored) {
                // stream closed: the process was killed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * The output collected so far; all of it once the process has ended.
     */
    private byte[] collected(Thread reader, ByteArrayOutputStream buffer) {
        if (!process.isAlive()) {
            try {
                reader.join(READER_JOIN_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return buffer.toByteArray();
    }

    public byte[] getAllStdOut() {
        return collected(stdOutReader, stdOut);
    }

    public byte[] getAllStdErr() {
        return collected(stdErrReader, stdErr);
    }

    @Override
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(getAllStdOut());
    }

    @Override
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(getAllStdErr());
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        return process.waitFor(timeout, unit);
    }

    @Override
    public int exitValue() {
        return process.exitValue();
    }

    @Override
    public boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public void destroy() {
        process.destroy();
    }

    @Override
    public void close() throws IOException {
        if (process.isAlive()) {
            process.destroyForcibly();
        }
        process.getOutputStream().close();
    }
}
