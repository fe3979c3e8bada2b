/*
 * Runs shell commands inside environments and turns their outcomes into failures or debug logs. A
 * command is wrapped in `sh -c` after a `cd` into a single-quoted path. runCommandDemandSuccess
 * executes it through an EnvironmentAccess, waits a bounded time, and turns a nonzero exit, an
 * unfinished process or an IOException into EnvironmentOperationFailure.
 */
package org.meltelin.artifact.resolver.manager.execenv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.exception.CommandExecutionFailed;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;
import org.slf4j.Logger;

@Slf4j
public class EnvironmentUtils {

    /**
     * Each embedded single quote becomes '"'"', which closes the quote, adds a double-quoted quote
     * and reopens it. For example, it's becomes 'it'"'"'s', which the shell reads back as it's.
     */
    public static String squote(String input) {
        return "'" + input.replaceAll("'", "'\"'\"'") + "'";
    }

    public static String[] cdAndRunCommand(String absolutePath, @NonNull String command) {
        // Only the path is quoted; the command is appended raw so it can use shell syntax. Because
        // of &&, it runs only if the cd succeeds: "/tmp" and "ls" give "cd '/tmp' && ls".
        return new String[] {"sh", "-c", "cd " + squote(absolutePath) + " && "+command};
    }

    public static void runCommandDemandSuccess(EnvironmentAccess access, String[] command, long time, TimeUnit timeUnit)
            throws EnvironmentOperationFailure, InterruptedException {

        try {
            int exitValue;
            String stdout;
            String stderr;
            try (var process = access.executeCommand(command)) {
                // wait for process execution
                process.waitFor(time, timeUnit);

                // The exit value and output are copied out while the process is still open,
                // because the exit check runs after try-with-resources has closed it.
                exitValue = process.exitValue();
                stdout = new String(process.getAllStdOut(), StandardCharsets.UTF_8);
                stderr = new String(process.getAllStdErr(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // seems like an actual error
                throw new EnvironmentOperationFailure("Operation failed due to unexpected IOException", e);
            }

            // assert exit value 0
            if (exitValue != 0) {
                log.debug("Failed command stdout: [{}]", stdout);
                log.debug("Failed command stderr: [{}]", stderr);
                // The outer catch rewraps this, so a nonzero exit reaches callers as
                // EnvironmentOperationFailure.
                throw new CommandExecutionFailed("Failed to execute: command failed with exit value " + exitValue);
            }
        } catch (CommandExecutionFailed e) {
            // caught if exit code not 0
            throw new EnvironmentOperationFailure("Failed due to command execution failure.", e);
        } catch (IllegalThreadStateException e) {
            // thrown by exitValue if the process has not finished in time
            throw new EnvironmentOperationFailure("Failed due to exception (probably timeout).", e);
        }
    }

    public static void runCommandDemandSuccess(ConstructableEnvironment<?> environment, String[] command, long time,
            TimeUnit timeUnit)
            throws EnvironmentOperationFailure, InterruptedException {
        // The access is closed once the command finishes, whether it succeeds or throws.
        try (var access = environment.getAccess()) {
            runCommandDemandSuccess(access, command, time, timeUnit);
        }
    }

    /**
     * Logs through the caller's logger, so the dump appears under the caller's log category.
     */
    public static void commandErrorDumpToDebug(@NonNull KubernetesContainerCommandProcess process,
            @NonNull Logger log) {

        String stdout = new String(process.getAllStdOut(), StandardCharsets.UTF_8);
        String stderr = new String(process.getAllStdErr(), StandardCharsets.UTF_8);

        log.debug(
                "Command [{}] failed with exit value [{}], stdout [{}], stderr [{}].",
                Arrays.toString(process.getCommand()),
                process.exitValue(),
                stdout,
                stderr
        );
    }


}
