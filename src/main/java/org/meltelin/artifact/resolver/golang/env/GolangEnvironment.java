/*
 * Runs go mod download inside a Kubernetes container and copies the resulting module zip to a host
 * path, optionally carrying a host-side VCS cache into and out of the container. getSourceArchive
 * drives each call. When GOPROXY is "direct", it first copies matching host cache entries (an
 * <address>.tar plus an <address>.info) into the container. It then runs the download and, after
 * deleting the container cache entries of erroring git origins, retries once; it parses the single
 * JSON response, downloads the zip and checks that it is a non-empty regular file. Afterwards,
 * again only for "direct", it tars the container entries whose .info names the response's origin
 * URL and pulls them back to the host. Proxy and Go settings become container environment
 * variables at construction; a closed flag makes getSourceArchive fail after close, and the
 * instance monitor serializes the public calls.
 */
package org.meltelin.artifact.resolver.golang.env;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.client.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.golang.GolangModuleReference;
import org.meltelin.artifact.resolver.golang.VcsCacheUtils;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

/**
 * Environment for handling golang go mod download logic.
 */
@Slf4j
public class GolangEnvironment extends ConstructableEnvironment<GolangEnvironmentParameters> {
    /**
     * Limit passed to VcsCacheUtils.getVcsCacheCandidates when looking up host cache entries for a
     * reference.
     */
    private static final int maxCacheEntries = 4;

    /**
     * Container directory holding the VCS cache. Each entry is a directory named by its address
     * with a sibling <address>.info file, and temporary <address>.tar archives are written beside
     * them.
     */
    @NonNull
    private final String containerVcsCachePath;

    /**
     * Set once by close() and read by ensureOpen at the start of getSourceArchive; both are
     * synchronized, so the flag is always read and written under the instance monitor.
     */
    private boolean closed = false;

    /**
     * Accepts the generic parameter type and casts it while evaluating the arguments, so
     * parameters of another class fail with ClassCastException before the superclass constructor
     * runs.
     */
    public GolangEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle,
            @NonNull EnvironmentParameters<? extends ConstructableEnvironment<?>> params) throws EnvironmentInitializationFailure {
        this(kubeconfig, namespaceHandle, (GolangEnvironmentParameters) params);
    }

    public GolangEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle,
            @NonNull GolangEnvironmentParameters params) throws EnvironmentInitializationFailure {
        // The env var list comes from a static helper because it must be handed to the superclass
        // constructor before any instance field can be used.
        super(kubeconfig, namespaceHandle, params, getEnvVarList(params));
        this.containerVcsCachePath = params.getContainerVcsCachePath();
    }

    /**
     * Proxy variables are added only when a ProxyConfig is present, with one proxy string for both
     * HTTP_PROXY and HTTPS_PROXY. The five Go variables are added in every case, even when a
     * parameter value is null.
     */
    private static List<EnvVar> getEnvVarList(GolangEnvironmentParameters params) {
        List<EnvVar> envVars = new ArrayList<>();

        final ProxyConfig proxyConfig = params.getProxyConfig();
        if (proxyConfig != null) {
            final String proxyString = proxyConfig.getProxyString();
            envVars.add(new EnvVar("HTTP_PROXY", proxyString, null));
            envVars.add(new EnvVar("HTTPS_PROXY", proxyString, null));

            envVars.add(new EnvVar("NO_PROXY", proxyConfig.getNonProxyHosts(), null));
        }
        envVars.add(new EnvVar("GOPRIVATE", params.getGoPrivate(), null));
        envVars.add(new EnvVar("GOPROXY", params.getGoProxy(), null));
        envVars.add(new EnvVar("GONOSUMDB", params.getGoNoSumDb(), null));
        envVars.add(new EnvVar("GOSUMDB", params.getGoSumDb(), null));
        envVars.add(new EnvVar("GOVCS", params.getGoVcs(), null));

        return envVars;
    }

    /**
     * Reads stdout as a sequence of concatenated JSON values rather than one document, so each
     * object becomes one list element in output order. A parse error is logged with the raw stdout
     * and rethrown as EnvironmentOperationFailure, so callers never receive a partially filled
     * list.
     */
    private static List<GolangModuleDownloadResponse> parseResponses(String resultStdout, GolangModuleReference ref) throws EnvironmentOperationFailure {
        try {
            try (MappingIterator<GolangModuleDownloadResponse> it = new ObjectMapper()
                    .readerFor(GolangModuleDownloadResponse.class)
                    .readValues(resultStdout)
            ) {
                final List<GolangModuleDownloadResponse> parsedResponses = new ArrayList<>();
                it.forEachRemaining(parsedResponses::add);
                return parsedResponses;
            }
        } catch (IOException e) {
            log.error("Failed to parse response json(s) from stdout [{}] processing ref [{}].", resultStdout, ref, e);
            throw new EnvironmentOperationFailure("Failed to parse command response json.", e);
        }
    }

    private void ensureOpen() throws IllegalStateException {
        if (closed) {
            throw new IllegalStateException("Environment has already been destroyed.");
        }
    }

    /**
     * Uploads a host file to a container path and returns whether that worked. When uploadFile
     * reports false, it runs rm -f on the destination, waiting 5 seconds, so a partial .info is
     * not left beside a cache directory. The result is false for a failed upload or any
     * IOException, whether or not the cleanup succeeded.
     */
    private boolean transferInfoFileToContainer(@NonNull EnvironmentAccess access, @NonNull Path path,
            @NonNull String destination) {
        try (InputStream infoStream = Files.newInputStream(path)) {
            if (access.uploadFile(infoStream, destination)) {
                return true;
            } else {
                try (KubernetesContainerCommandProcess deleteProcess = access.executeCommand("rm", "-f", destination)) {
                    deleteProcess.waitFor(5, TimeUnit.SECONDS);
                    // If rm is still running after the wait, exitValue throws
                    // IllegalThreadStateException, which is handled below like an interruption.
                    int exitValue = deleteProcess.exitValue();
                    if (exitValue != 0) {
                        log.debug("Clean deletion of container file [{}] (after unsuccessful upload) failed.", destination);
                    }
                } catch (InterruptedException | IllegalThreadStateException e) {
                    log.debug("Clean deletion of container file [{}] (after unsuccessful upload) was interrupted or timed out. " +
                            "Ignoring, but may cause issues with vcs cache.", destination);
                }

                return false;
            }
        } catch (IOException e) {
            // The IOException may come from opening the host file or from starting the rm command.
            log.debug("Unexpectedly failed to transfer [{}] and/or [{}].", path, destination);
            return false;
        }
    }


    /**
     * Copies one host cache entry into the container in three steps: it ensures the container
     * cache directory exists, streams <address>.tar into tar -x running in that directory, then
     * uploads <address>.info. Every failure is logged and ends the method without throwing. A
     * broken entry therefore only means the download proceeds without that cache entry.
     */
    private void transferCacheEntryToContainer(@NonNull EnvironmentAccess access, @NonNull Path vcsCachePath,
            @NonNull GolangModuleReference reference, @NonNull String address) {
        log.trace("Transferring stored vcs cache entry with address hash [{}] from [{}].", address,
                vcsCachePath);

        final Path tarPath = vcsCachePath.resolve(address + ".tar");
        final Path infoPath = vcsCachePath.resolve(address + ".info");

        // Both files must be regular files; if either is missing, the entry is skipped entirely
        // instead of being restored partially.
        if (!Files.isRegularFile(tarPath)
            || !Files.isRegularFile(infoPath)) {
            log.debug("Ignoring cache entry: File [{}] or info file [{}] were not regular files.", tarPath, infoPath);
            return;
        }

        log.trace("Attempting creation of vcs cache dir.");
        try (KubernetesContainerCommandProcess process = access.executeCommand("mkdir", "-p",
                containerVcsCachePath)) {

            // If mkdir is still running after 10 seconds, exitValue throws
            // IllegalThreadStateException and the transfer is abandoned in the catch below.
            process.waitFor(10L, TimeUnit.SECONDS);

            int exitValue = process.exitValue();
            if (exitValue != 0) {
                log.info("Could not run directory creation of [{}] in container. No doing vcs cache transfer.", containerVcsCachePath);
                return;
            }

        } catch (IOException | InterruptedException | IllegalThreadStateException e) {
            log.info("Unexpected exception while trying to run vcs cache.", e);
            return;
        }

        // tar reads the archive from its stdin, so the host file is piped into the process. The
        // copy runs asynchronously so this thread can wait on tar with a timeout while the data
        // flows.
        try (KubernetesContainerCommandProcess transferProcess = access.executeCommand("tar", "-C", containerVcsCachePath, "-x");
                InputStream tarInputStream = Files.newInputStream(tarPath)) {
            CompletableFuture<Void> copyFuture = CompletableFuture.runAsync(() -> {
                try {
                    IOUtils.copy(tarInputStream, transferProcess.getOutputStream(), 65536);
                } catch (IOException e) {
                    log.debug("Ignoring cache entry [{}] due to IOException while trying to copy streams asynchronously.", address, e);
                }
            });

            // tar gets at most 120 seconds. If it is still running, exitValue throws
            // IllegalThreadStateException, which is caught below as a failed transfer.
            transferProcess.waitFor(120L, TimeUnit.SECONDS);
            int exitValue = transferProcess.exitValue();

            // Check if tar command failed to run
            if (exitValue != 0
                    || !copyFuture.isDone()
                    || copyFuture.isCompletedExceptionally()) {
                // A copy that is still running or that failed counts as a failed transfer even
                // when tar exited with 0, because tar may have received only part of the archive.
                copyFuture.cancel(true);
                log.debug("Failed to run: Exit value was [{}], stderr [{}], stdout [{}]. Closing streams and returning nothing.",
                        exitValue,
                        new String(transferProcess.getAllStdErr(), StandardCharsets.UTF_8),
                        new String(transferProcess.getAllStdOut(), StandardCharsets.UTF_8)
                );
                return;
            }
            log.trace("Successful transfer and extraction of tar [{}].", tarPath);

        } catch (IOException | IllegalThreadStateException e) {
            // IllegalThreadStateException here means tar had not finished within the 120-second
            // wait.
            log.info("Ignoring cache entry: transfer and/or extraction of [{}] to [{}] failed.", tarPath, containerVcsCachePath, e);
            return;
        } catch (InterruptedException e) {
            log.info("Interrupted while transferring [{}] to vcs cache dir [{}].", tarPath, containerVcsCachePath, e);
            return;
        }

        // The .info is uploaded only after the tar extracted without error. It is placed directly
        // under the container cache directory as <address>.info, which is the name
        // findUpdatedEntries later scans for.
        if (!transferInfoFileToContainer(access, infoPath, containerVcsCachePath + "/" + address + ".info")) {
            log.debug("Ignoring cache entry [{}] for [{}]: At least one transfer failed.", address, reference);
            return;
        }

        log.trace("Assuming correct transfer of cache files for address [{}].", address);
    }

    /**
     * Runs the download command and captures its exit code and output. It waits one minute, and
     * when the process is still alive and GOPROXY is "direct", another nine, for ten in total. A
     * process still running after that yields the marker result (-1, "", ""), which
     * getSourceArchive treats as a timeout that is not retried. Any exception, including one
     * raised by close, becomes EnvironmentOperationFailure.
     */
    private synchronized GoModDownloadResult runDownload(EnvironmentAccess access, String[] command,
            GolangModuleReference reference) throws EnvironmentOperationFailure {
        log.debug("Running download for ref [{}] with command [{}].", reference, Arrays.toString(command));

        try (KubernetesContainerCommandProcess process = access.executeCommand(command)) {
            process.waitFor(1L, TimeUnit.MINUTES);
            if (process.isAlive()
                    && "direct".equals(getParams().getGoProxy())) {
                log.debug("While running download for [{}]: Giving additional time since GOPROXY is 'direct'.", reference);
                process.waitFor(9L, TimeUnit.MINUTES);
            }

            final int exitValue;
            try {
                exitValue = process.exitValue();
            } catch (IllegalThreadStateException e) {
                log.info("Command timed out: Download of [{}] ran [{}].", reference, Arrays.toString(command));
                // Empty strings satisfy the @NonNull fields and make the result ineligible for
                // retry, since a retry needs non-blank stdout.
                return new GoModDownloadResult(-1, "", "");
            }

            return new GoModDownloadResult(exitValue,
                    new String(process.getAllStdErr(), StandardCharsets.UTF_8),
                    new String(process.getAllStdOut(), StandardCharsets.UTF_8)
            );
        } catch (Exception e) {
            log.error("Could not run go command due to unexpected Exception.", e);
            throw new EnvironmentOperationFailure("Failed to run go mod download.", e);
        }

    }

    /**
     * Gives a failed download one more attempt, but only when its stdout parses and contains error
     * responses with a git origin. For each such origin URL it removes the matching container
     * cache directory and .info, so the retry must fetch the repository again. If any removal
     * fails or is unconfirmed after 20 seconds, the old result is returned unchanged. For example,
     * two erroring git responses lead to two rm commands and then exactly one runDownload.
     */
    private GoModDownloadResult attemptRetry(EnvironmentAccess access, GoModDownloadResult oldResult,
            GolangModuleReference reference, String[] command) throws EnvironmentOperationFailure {
        List<String> originUrlsToDelete = new ArrayList<>();

        try {
            // Collects the origin URL of every response that carries an error and has a git
            // origin. Any exception here, including a response without an origin, makes the old
            // result final with no retry.
            parseResponses(oldResult.stdOut, reference).stream()
                    .filter(response -> StringUtils.isNotBlank(response.getError()))
                    .filter(response -> StringUtils.equals(response.getOrigin().get("VCS").toString(), "git"))
                    .map(response -> response.getOrigin().get("URL").toString())
                    .forEach(originUrlsToDelete::add);

            // More than one URL is only logged; every collected URL is still cleaned before the
            // single retry.
            if (originUrlsToDelete.size() > 1) {
                log.debug("Unusual: got multiple responses from command [{}] and stdout [{}]. Carrying on in this case.",
                        command, oldResult.stdOut);
            }
        } catch (Exception e) {
            log.debug("Failure to parse json in [{}] with exception makes object uneligible for retry.", oldResult.stdOut, e);
            return oldResult;
        }

        if (!originUrlsToDelete.isEmpty()) {
            for (String originUrl : originUrlsToDelete) {
                // The cache address is the digest of the UTF-8 bytes of "git3:" followed by the
                // origin URL. The directory and its .info file sit directly under
                // containerVcsCachePath.
                String address = VcsCacheUtils.getStringDigest(("git3:" + originUrl).getBytes(StandardCharsets.UTF_8));
                String containerVcsDir = containerVcsCachePath + "/" + address;
                String containerInfoFile = containerVcsDir + ".info";

                log.info("After first failure: Deleting vcs dir [{}] and info file (in container) for clean retry.", containerVcsDir);
                try (KubernetesContainerCommandProcess process = access.executeCommand("rm", "-rf", containerVcsDir,
                        containerInfoFile)) {

                    process.waitFor(20L, TimeUnit.SECONDS);

                    // -1 stands for "still running after 20 seconds". It fails the check below, so
                    // a slow deletion cancels the retry rather than racing the new download.
                    int exitValue = -1;
                    try {
                        exitValue = process.exitValue();
                    } catch (IllegalThreadStateException e) {
                        // process is still running.. ignore
                    }
                    if (exitValue != 0) {
                        log.error("Not retrying after vcs cache deletion failed with exit code [{}], stderr [{}], stdout [{}].",
                                exitValue, process.getAllStdErr(), process.getAllStdOut());
                        return oldResult;
                    }
                } catch (IOException | InterruptedException e) {
                    log.warn("Failed to execute vcs cache deletion of [{}] for [{}].", containerVcsCachePath, reference,
                            e);
                    return oldResult;
                }
            }

            log.info("Retrying download of [{}] with [{}] after exit code [{}], stdout [{}], stderr [{}].",
                    reference, command, oldResult.stdOut, oldResult.stdErr, oldResult.exitValue);
            // The retry result is returned as it is; no further attempt follows even if it fails
            // again.
            return runDownload(access, command, reference);
        }

        log.debug("Nothing to delete, nothing to retry for ref [{}].", reference);
        // if no retry, or empty
        return oldResult;
    }

    /**
     * Restores host cache entries before a download. It asks VcsCacheUtils for candidate
     * addresses, passing maxCacheEntries, and skips each candidate whose directory already exists
     * in the container, so existing container entries are left alone. The rest are transferred one
     * after another in stream order. A null candidate list only produces a debug log.
     */
    private void attemptCacheRestore(@NonNull EnvironmentAccess access, @NonNull GolangModuleReference reference,
            Path localVcsCachePath) {
        List<String> potentialEntries = VcsCacheUtils.getVcsCacheCandidates(reference, localVcsCachePath, maxCacheEntries);

        if (potentialEntries != null) {
            if (potentialEntries.size() > 1
                    && log.isDebugEnabled()) {
                log.debug("Found more than one vcs cache entry: [{}].", Arrays.toString(potentialEntries.toArray()));
            }

            potentialEntries.stream()
                    // filter all known cache entries down to those which don't exist in container.
                    .filter(address -> {
                        final String containerVcsCacheEntry = this.containerVcsCachePath + "/" + address;
                        // test -d exits 0 when the directory exists. A non-zero code, a timeout
                        // after 5 seconds or any exception counts as missing, so the worst outcome
                        // is a redundant transfer.
                        try (KubernetesContainerCommandProcess process = access.executeCommand("test", "-d", containerVcsCacheEntry)) {
                            process.waitFor(5L, TimeUnit.SECONDS);
                            return process.exitValue() != 0;
                        } catch (IOException | InterruptedException | IllegalThreadStateException e) {
                            // check failed; assume it does not exist.
                            if (log.isDebugEnabled()) {
                                log.debug("Exception while checking whether file exists in container: [{}].", containerVcsCacheEntry, e);
                            }
                            return true;
                        }
                    })
                    // transfer entry to container
                    .forEach(address -> transferCacheEntryToContainer(access, localVcsCachePath, reference, address));
        } else {
            log.debug("No local vcs cache entries for [{}] at cache path [{}].", reference, localVcsCachePath);
        }
    }

    /**
     * Lists the addresses of container cache entries whose .info content names the response's git
     * origin URL. It needs a git origin with a URL longer than 10 characters, then scans the top
     * level of containerVcsCachePath with find. Each record is split into path and content, the
     * text after the content's first colon is compared with the URL, and the address is the file
     * name without ".info". Every failure yields an empty list, never null.
     */
    @NonNull
    private List<String> findUpdatedEntries(EnvironmentAccess access, GolangModuleDownloadResponse parsedResponse,
            GolangModuleReference reference) {
        if (parsedResponse.getOrigin() == null) {
            log.trace("Not processing entries since origin is null.");
            return Collections.emptyList();
        }

        if (parsedResponse.getOrigin().get("VCS") == null
                || !StringUtils.equals(parsedResponse.getOrigin().get("VCS").toString(), "git")) {
            log.trace("Not processing entries since origin is not git.");
            return Collections.emptyList();
        }

        // VCS is git.
        if (parsedResponse.getOrigin().get("URL") == null
                || StringUtils.isBlank(parsedResponse.getOrigin().get("URL").toString())) {
            log.trace("Not processing entries since origin url is blank.");
            return Collections.emptyList();
        }
        final String originUrl = parsedResponse.getOrigin().get("URL").toString();
        if (originUrl.length() <= 10) {
            log.warn("Skipping impossibly short url [{}] while processing for [{}].", originUrl, reference);
            return Collections.emptyList();
        }

        // Each -exec ... ; runs once per file, so each file emits its path, a NUL, its content and
        // then two NULs. The Java literals hold a backslash and a zero, which printf itself turns
        // into NUL bytes.
        final String[] command = new String[]{
                "find",
                containerVcsCachePath,
                "-maxdepth",
                "1", // just search flat entries
                "-type",
                "f",
                "-iname",
                "*.info",
                "-exec",
                "printf",
                "%s\\0",
                "{}",
                ";",
                "-exec",
                "cat",
                "{}",
                ";",
                "-exec",
                "printf",
                "\\0\\0",
                ";"
        };
        try (KubernetesContainerCommandProcess process = access.executeCommand(command)) {
            process.waitFor(10L, TimeUnit.SECONDS);

            // -1 marks a find still running after 10 seconds and leads to the empty result below.
            int exitValue = -1;
            try {
                exitValue = process.exitValue();
            } catch (IllegalThreadStateException e) {
                log.info("Command for vcs entry collection timed out: [{}] for ref [{}].",
                        Arrays.toString(command), reference);
            }

            if (exitValue != 0) {
                log.debug("Command [{}] exited with exit value [{}], stderr [{}], stdout [{}].",
                        Arrays.toString(command),
                        exitValue,
                        new String(process.getAllStdErr(), StandardCharsets.UTF_8),
                        new String(process.getAllStdOut(), StandardCharsets.UTF_8)
                );
                return Collections.emptyList();
            }

            List<String> updatedEntries = new ArrayList<>();
            // Splitting on a double NUL gives one record per file, and trailing empty strings are
            // dropped by String.split.
            Arrays.stream(new String(process.getAllStdOut(), StandardCharsets.UTF_8).split("\0\0"))
                    .forEachOrdered(s -> {
                        final String[] parts = s.split("\0");
                        // Content that itself contains a NUL splits into more than two parts, and
                        // that record is skipped.
                        if (parts.length != 2) {
                            log.warn("Should not happen: parts not size of two. Ignoring [{}] from ref [{}].",
                                    parts, reference);
                            return;
                        }
                        final String filename = parts[0];
                        final String content = parts[1];
                        // Without a colon, indexOf returns -1 and the whole content is compared
                        // with the URL.
                        final String urlFromContent = content.substring(content.indexOf(':') + 1);
                        // The base name must also pass VcsCacheUtils.possiblyInfoFile before its
                        // content is compared.
                        if (!filename.endsWith("/")
                                && VcsCacheUtils.possiblyInfoFile(filename.substring(filename.lastIndexOf('/') + 1))) {
                            if (StringUtils.equals(urlFromContent, originUrl)) {
                                // Strips the directory and the 5-character ".info" suffix: for
                                // "/c/abc.info", the start is 3 and the end is 11 - 5 = 6, giving
                                // "abc".
                                updatedEntries.add(filename.substring(filename.lastIndexOf("/") + 1,
                                        filename.length() - 5));
                            } else {
                                log.trace("Not equal: [{}] and [{}].", urlFromContent, originUrl);
                            }
                        } else {
                            log.trace("Skipping entry [{}] as it's not a valid info file.", filename);
                        }
                    });

            return updatedEntries;
        } catch (IOException | InterruptedException e) {
            log.info("Collecting updated VCS entries exited with unexpected exception.", e);
            return Collections.emptyList();
        }
    }

    /**
     * After a successful download, copies each container cache entry that matches the response's
     * origin back to the host as <address>.tar and <address>.info under localVcsCachePath. For
     * each entry, it skips the work when the host tar is recent; otherwise it tars the directory
     * in the container, downloads the tar and the .info, and deletes the container tar. The early
     * returns exit the whole method, so a recent or failing entry also ends processing of any
     * later entries.
     */
    private synchronized void fetchUpdatedVcsCacheEntries(EnvironmentAccess access, GolangModuleReference reference,
            GolangModuleDownloadResponse parsedResponse, Path localVcsCachePath) throws EnvironmentOperationFailure {

        List<String> updatedEntries = findUpdatedEntries(access, parsedResponse, reference);
        if (updatedEntries.size() > 1) {
            log.info("Unexpectedly handling multiple updated entries [{}] when expecting one while processing [{}].",
                    Arrays.toString(updatedEntries.toArray()), reference);
        }

        if (updatedEntries.isEmpty()
            && "direct".equals(getParams().getGoProxy())) {
            log.debug("Found 0 updated cache entries.");
        }

        for (String entryAddress : updatedEntries) {
            String containerVcsCacheEntry = this.containerVcsCachePath + "/" + entryAddress;
            Path localTarPath = localVcsCachePath.resolve(entryAddress + ".tar");

            try {
                // The cutoff is two days: a tar modified 47 hours ago is not before now minus 48
                // hours and counts as recent, while one modified 49 hours ago is refreshed. If the
                // time can't be read, the entry is refreshed anyway.
                if (Files.exists(localTarPath)
                        && !Files.getLastModifiedTime(localTarPath).toInstant()
                                .isBefore(Instant.now().minus(2, ChronoUnit.DAYS))) {
                    log.debug("Not updating vcs cache entry [{}]: Probably recent enough.", localTarPath);
                    return;
                }
            } catch (IOException e) {
                log.info("Could not determine modification time of vcs cache file [{}]. Vcs cache may retransfer needlessly, degrading performance.", localTarPath, e);
            }

            log.trace("Starting to tar up vcs cache entry [{}].", containerVcsCacheEntry);
            // The archive is written beside the entry directory as <address>.tar, so it can be
            // downloaded under a predictable container path.
            try (KubernetesContainerCommandProcess tarProcess = access.executeCommand("tar", "-f",
                    containerVcsCacheEntry + ".tar",
                    "-c",
                    containerVcsCacheEntry)) {

                tarProcess.waitFor(120L, TimeUnit.SECONDS);
                int exitValue = tarProcess.exitValue();
                if (exitValue != 0) {
                    log.debug("Failed to tar up bare repo: Exit value was [{}], stderr [{}], stdout [{}].",
                            exitValue,
                            new String(tarProcess.getAllStdErr(), StandardCharsets.UTF_8),
                            new String(tarProcess.getAllStdOut(), StandardCharsets.UTF_8)
                    );
                    return;
                }
            } catch (IOException | InterruptedException | IllegalThreadStateException e) {
                log.info("Exception while handling cache for entry [{}] after processing [{}].", entryAddress, reference,
                        e);
                return;
            }

            log.trace("Transferring vcs cache tar [{}]...", containerVcsCacheEntry + ".tar");
            access.downloadFile(containerVcsCacheEntry + ".tar", localTarPath);
            log.trace("Transferring vcs cache info file [{}]...", containerVcsCacheEntry + ".info");
            access.downloadFile(containerVcsCacheEntry + ".info", localVcsCachePath.resolve(entryAddress + ".info"));

            // Removing the container tar only frees space in the pod, and a later run writes a
            // fresh archive with -c anyway, so failures are logged and ignored.
            try (KubernetesContainerCommandProcess process = access.executeCommand("rm", "-f", containerVcsCacheEntry + ".tar")) {
                process.waitFor(10, TimeUnit.SECONDS);
                int exitValue = process.exitValue();
                if (exitValue != 0) {
                    // Thrown so that a non-zero exit shares the logging path of the other
                    // failures.
                    throw new IOException("Failed to delete tar in container.");
                }
            } catch (IOException | InterruptedException | IllegalThreadStateException e) {
                log.info("Failed to delete tar. Not crucial; not doing anything to remediate. The pod may take up more space now, though.");
            }
        }
    }

    /**
     * Loads a go mod archive to within the container, and transfers it to {@code outputPath}. The {@code outputPath}
     * location must be writable by the current user.
     *
     * @param reference The reference of the archive to load.
     * @param outputPath The path the archive shall be copied to.
     * @throws EnvironmentOperationFailure If transfer into environment could not be performed. Likely environment
     * not initialized correctly or failed / cancelled during operation.
     */
    public synchronized void getSourceArchive(@NonNull GolangModuleReference reference, @NonNull Path outputPath,
            Path localVcsCachePath) throws EnvironmentOperationFailure {
        // localVcsCachePath is used only when GOPROXY is "direct". The steps run in a fixed order:
        // cache restore, download, optional retry, parse, zip transfer, sanity check, cache
        // fetch-back. As a result, host cache files are refreshed only after a download that
        // produced a usable zip.
        ensureOpen();

        // The access is closed when this block exits, on success as well as on every exception.
        try (EnvironmentAccess access = getAccess()) {
            if (!reference.isValid()) {
                throw new IllegalArgumentException("Reference invalid.");
            }
            // Transfer potentially useful entries from host to pod
            if (StringUtils.equals(getParams().getGoProxy(), "direct")) {
                attemptCacheRestore(access, reference, localVcsCachePath);
            }

            final String[] command = new String[]{"go", "mod", "download", "-json", reference.getPath() + "@" + reference.getVersion()};

            GoModDownloadResult result = runDownload(access, command, reference);

            // A retry happens only when the command really finished with a failing code and
            // printed something. -1 is the timeout marker from runDownload, and blank stdout
            // contains no JSON error responses to examine.
            if (result.exitValue != 0
                    && result.exitValue != -1 // timed out
                    && StringUtils.isNotBlank(result.stdOut)) {
                // Retry if go mod download returned json with git errors in it.
                // Retry causes directory in container to be deleted and new download to be forced, which in turn may
                // improve or worsen performance
                result = attemptRetry(access, result, reference, command);
            } else if (result.exitValue != 0) {
                log.debug("Uneligible for retry based on git error. Falling through to handle failure.");
            }

            // The result checked here may come from the retry, which can itself have failed.
            if (result.exitValue != 0) {
                log.error("stderr: [{}]", result.stdErr);
                log.error("Failed to execute download with command [{}]: exit value [{}].",
                        Arrays.toString(command), result.exitValue);
                throw new EnvironmentOperationFailure("Could not do go mod download; bad exit value.");
            }

            List<GolangModuleDownloadResponse> parsedResponses = parseResponses(result.stdOut, reference);
            // Zero responses also fail here, not just more than one.
            if (parsedResponses.size() != 1) {
                log.error("Refusing to handle multiple responses from go mod download command. Failed resolve for [{}].",
                        reference);
                throw new EnvironmentOperationFailure("Don't know how to handle multiple response jsons for module download.");
            }
            GolangModuleDownloadResponse parsedResponse = parsedResponses.stream().findFirst().get();

            // The zip path comes from the response and refers to a file inside the container.
            final String pathInContainer = parsedResponse.getZip();
            try {
                log.trace("Starting transfer from container's [{}] to host's [{}].", pathInContainer, outputPath);
                access.downloadFile(pathInContainer, outputPath);
            } catch (Exception e) {
                log.error("Failed to transfer the source archive for [{}].", reference);
                throw new EnvironmentOperationFailure("Environment operation failed", e);
            }

            // ensure output is "sane"
            try {
                if (!Files.isRegularFile(outputPath)) {
                    log.error("Transferred file did not create a regular file.");
                    throw new EnvironmentOperationFailure("Mustn't happen: Transferred output was not a regular file.");
                }
                final long size = Files.size(outputPath);
                if (size < 1) {
                    log.error("Transferred file [{}] appears to be empty (size [{}]).",
                            outputPath, size);
                    throw new EnvironmentOperationFailure("Mustn't happen: transferred file appears to be empty.");
                }
            } catch (IOException e) {
                throw new EnvironmentOperationFailure("Operation failed due to unexpected Exception.", e);
            }

            // Cache entries are pulled back only after the zip reached the host and passed the
            // checks, so a failed download never updates the host cache.
            if (StringUtils.equals(getParams().getGoProxy(), "direct")) {
                fetchUpdatedVcsCacheEntries(access, reference, parsedResponse, localVcsCachePath);
            }
        }
    }

    /**
     * A second close does nothing, so the superclass close runs only once. Because this method is
     * synchronized, it cannot run in the middle of getSourceArchive.
     */
    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            super.close();
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @ToString
    protected static class GoModDownloadResult {
        @NonNull
        private final Integer exitValue;

        @NonNull
        private final String stdErr;

        @NonNull
        private final String stdOut;
    }
}
