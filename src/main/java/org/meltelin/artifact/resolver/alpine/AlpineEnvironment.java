package org.meltelin.artifact.resolver.alpine;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.client.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.alpine.bodge.CurlDownloadReference;
import org.meltelin.artifact.resolver.alpine.bodge.StringPieceAssembler;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentUtils;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.exception.CommandExecutionFailed;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

/**
 * Runs an Alpine container with a shallow aports clone at the configured tag, and indexes every
 * "name-ver" that abuild lists to its APKBUILD directory. Source work is synchronized, so only one
 * abuild run touches the container at a time.
 */
@Slf4j
public class AlpineEnvironment extends ConstructableEnvironment<AlpineEnvironmentParameters> {

    /**
     * Keys are the entries printed by "abuild -F listpkg" and values are directory paths inside
     * the container. The map is unmodifiable once the constructor finishes.
     */
    private final Map<String, String> pkgNameVerToAportsPath;
    /**
     * Keeps super.close() to a single run no matter how often close() is called.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public AlpineEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle,
                             @NonNull AlpineEnvironmentParameters params) throws Exception {
        // The proxy variables come from a static method because they must exist before the
        // superclass creates the container.
        super(kubeconfig, namespaceHandle, params, createProxyEnvVars(params));

        try (final EnvironmentAccess access = getAccess()) {
            // git is needed for the clone, abuild for listpkg, fetch, verify and srcpkg, and curl
            // for the explicit fallback downloads.
            runInitCommand( "apk", "add", "git", "coreutils", "curl", "abuild", "tar");
            // Clone APKBUILD repo
            runInitCommand("git", "clone", "--depth", "1", "--branch", params.getAlpineSourcesTag(), "https://git.alpinelinux.org/aports", "/aports");

            // Build an index of alpine package references to a path in /aports
            pkgNameVerToAportsPath = Collections.unmodifiableMap(buildAlpinePackageIndexWithAbuild(access));
        }
    }

    /**
     * Creates the proxy environment variables for the container from the proxy configuration of the given
     * parameters.
     *
     * @param params additional parameters to customize the setup of the specific environment
     * @return a collection of environment variables
     */
    protected static List<EnvVar> createProxyEnvVars(@NonNull AlpineEnvironmentParameters params) {
        List<EnvVar> envVars = new ArrayList<>();
        ProxyConfig proxyConfig = params.getProxyConfig();
        if (proxyConfig != null) {
            String proxyString = proxyConfig.getProxyString();
            envVars.add(new EnvVar("HTTP_PROXY", proxyString, null));
            envVars.add(new EnvVar("HTTPS_PROXY", proxyString, null));
            envVars.add(new EnvVar("NO_PROXY", proxyConfig.getNonProxyHosts(), null));
        }
        return envVars;
    }

    /**
     * Runs a command with a ten minute limit. Any failure, including a non-zero exit, reaches the
     * caller wrapped in a single EnvironmentInitializationFailure.
     */
    private void runInitCommand(@NonNull String ...command) throws EnvironmentInitializationFailure {
        try {
            log.trace("Running command [{}].", Arrays.toString(command));
            final int exitValue;
            try (
                    KubernetesContainerCommandProcess process = getAccess().executeCommand(command)
            ) {
                process.waitFor(10, TimeUnit.MINUTES);
                exitValue = process.exitValue();
                // Output can only be read while the process is still open, so it is logged here
                // rather than after the try block.
                if (exitValue != 0) {
                    log.error("stdout: [{}]", new String(process.getAllStdOut(), StandardCharsets.UTF_8));
                    log.error("stderr: [{}]", new String(process.getAllStdErr(), StandardCharsets.UTF_8));
                }
            }
            if (exitValue != 0) {
                log.error("Failed to execute init command [{}]: exit value [{}].", Arrays.toString(command), exitValue);
                throw new EnvironmentInitializationFailure("Failed to execute init command: exit value " + exitValue);
            }
        } catch (Exception e) {
            throw new EnvironmentInitializationFailure("Failed to run init command", e);
        }

    }

    /**
     * Writes one line per APKBUILD: the directory, then its listpkg entries joined by spaces. The
     * listing is copied to the host and parsed into the "name-ver" to directory map.
     */
    private Map<String, String> buildAlpinePackageIndexWithAbuild(EnvironmentAccess access)
            throws EnvironmentInitializationFailure {
        Map<String, String> nameVerToPath = new HashMap<>();
        Path packagesListingPath;
        Path tempDir = null;
        try {
            tempDir = Files.createTempDirectory("aecc-");
            packagesListingPath = tempDir.resolve("subpackagesListing.txt");

            // we start with listing all APKBUILD files (skipping "testing") in a single file.
            runInitCommand("sh",
                    "-c",
                    "find /aports -type f -name 'APKBUILD' -print -o -type d -name \"testing\" -prune > /aports/apkbuildList.txt");
            log.debug("Starting to generate subpackage names (this may take a while)...");
            // sed strips the trailing "APKBUILD" so that cd enters the recipe directory. -F lets
            // abuild run as root.
            runInitCommand("sh",
                    "-c",
                    "cat /aports/apkbuildList.txt | sed \"s/APKBUILD\\$//g\" | while read i; do cd \"$i\" ; printf \"%s \" \"$PWD\"; abuild -F listpkg | tr \"\\n\" \" \"; printf \"\\n\"; done > " +
                            "/aports/subpackagesListing.txt");

            // then we transfer it out of the container.
            access.downloadFile("/aports/subpackagesListing.txt", packagesListingPath);

            // check the produced file is somewhat valid (avoid discovering invalid outputs in later stages)
            if (!packagesListingPath.toFile().exists()) {
                throw new EnvironmentInitializationFailure("Panic: subpackagesListing.txt could not be transferred.");
            } else if (!Files.isRegularFile(packagesListingPath)) {
                throw new EnvironmentInitializationFailure("Panic: subpackagesListing.txt was not a regular file.");
            } else if (Files.size(packagesListingPath) < 1) {
                throw new EnvironmentInitializationFailure("Panic: Transferred subpackagesListing.txt appears to be empty");
            } else if (Files.readAllLines(packagesListingPath).size() < 512) {
                // add logging output
                log.error("subpackages listing file output: [{}]", Files.readAllLines(packagesListingPath));
                // just a basic plausability check to catch possible higher level bugs.
                throw new EnvironmentInitializationFailure("Panic: Less than 512 packages found. That can't be right.");
            }

            // parse the result into a usable map
            try (Stream<String> lineStream = Files.lines(packagesListingPath, StandardCharsets.UTF_8)) {
                // The putAll combiner is used only by parallel streams. Files.lines is sequential,
                // so each line goes through parseAbuildIndexLine in order.
                final Map<String, List<String>> pathToNameVerMap = lineStream.collect(
                        HashMap::new,
                        AlpineUtils::parseAbuildIndexLine,
                        HashMap::putAll
                );
                for (Map.Entry<String, List<String>> pathToNameVer : pathToNameVerMap.entrySet()) {
                    for (String nameVer : pathToNameVer.getValue()) {
                        // The first directory seen in HashMap iteration order keeps the name-ver,
                        // and later ones are only logged.
                        final String previousPath = nameVerToPath.putIfAbsent(nameVer, pathToNameVer.getKey());
                        if (previousPath != null) {
                            // this presumably means the same package recipe occurs in different directories without
                            // explicit APKBUILD replacement.
                            log.warn("Ambiguous name-ver [{}] occurs in: [{}], also in [{}]. " +
                                            "Removing from resolver.",
                                    nameVer, previousPath, pathToNameVer.getKey());
                        }
                    }
                }
            }
            return nameVerToPath;
        } catch (IOException | EnvironmentOperationFailure e) {
            throw new EnvironmentInitializationFailure("Error while preparing APKBUILD index", e);
        } finally {
            if (tempDir != null) {
                FileUtils.deleteQuietly(tempDir.toFile());
            }
        }

    }

    /**
     * Downloads the sources for the package residing at given location.
     *
     * @param absolutePath The absolute path to the APKBUILD directory in the container.
     * @throws EnvironmentOperationFailure
     * @throws InterruptedException
     */
    private synchronized void abuildFetch(@NonNull String absolutePath)
            throws EnvironmentOperationFailure, InterruptedException {
        final String[] fetchCommand = EnvironmentUtils.cdAndRunCommand(absolutePath, "abuild -F fetch");

        EnvironmentUtils.runCommandDemandSuccess(this, fetchCommand, 10, TimeUnit.MINUTES);
    }

    /**
     * Verifies source integrity of package at given location.
     * Uses data collected by previous {@code fetch} work step, see {@link #abuildFetch}.
     *
     * @param absolutePath The absolute path to the APKBUILD directory in the container.
     * @throws EnvironmentOperationFailure
     * @throws InterruptedException
     */
    private synchronized void abuildVerify(@NonNull String absolutePath)
            throws EnvironmentOperationFailure, InterruptedException {
        final String[] verifyCommand = EnvironmentUtils.cdAndRunCommand(absolutePath, "abuild -F verify");

        EnvironmentUtils.runCommandDemandSuccess(this, verifyCommand, 5, TimeUnit.MINUTES);
    }

    /**
     * -P points the repository output at <dir>/ae-out, and getSrcpkgPath then looks for the
     * archive under ae-out/src.
     */
    private synchronized void abuildSrcpkg(@NonNull String absolutePath)
            throws EnvironmentOperationFailure, InterruptedException {
        final String[] srcpkgCommand = EnvironmentUtils.cdAndRunCommand(absolutePath,
                "abuild -F -P " + EnvironmentUtils.squote(absolutePath + "/ae-out") + " srcpkg");

        EnvironmentUtils.runCommandDemandSuccess(this, srcpkgCommand, 2, TimeUnit.MINUTES);
    }

    /**
     * Because the command changes into absolutePath first, a relative outputFilename lands next to
     * the APKBUILD, ready for the following fetch and srcpkg retry. -L follows redirects.
     */
    private synchronized void curlDownloadSource(@NonNull String absolutePath,
                                                 @NonNull String outputFilename,
                                                 @NonNull String url)
            throws CommandExecutionFailed, EnvironmentOperationFailure, InterruptedException {

        final String[] curlDownloadCommand = EnvironmentUtils.cdAndRunCommand(absolutePath,
                "curl -L -o " + EnvironmentUtils.squote(outputFilename) + " " + EnvironmentUtils.squote(url));
        log.trace("Running Curl download [{}].", Arrays.toString(curlDownloadCommand));
        EnvironmentUtils.runCommandDemandSuccess(this, curlDownloadCommand, 1, TimeUnit.MINUTES);
        log.trace("Custom curl download SUCCESS: [{}].", Arrays.toString(curlDownloadCommand));
    }

    /**
     * Determine the path of the file within the srcpkg out directory.
     *
     * @param absolutePath absolute path to APKBUILD directory
     * @return path of the file in the container
     * @throws EnvironmentOperationFailure if there is not precisely one file in outputdir
     * @throws InterruptedException
     */
    private synchronized String getSrcpkgPath(@NonNull String absolutePath)
            throws EnvironmentOperationFailure, InterruptedException {

        // Each match is printed NUL-terminated, so the number of NULs equals the number of printed
        // paths, even if a name contains spaces or newlines.
        final String[] getPkgPathCommand = EnvironmentUtils.cdAndRunCommand("/",
                "for file in " + EnvironmentUtils.squote(absolutePath) + "/ae-out/src/* ; do printf \"%s\\0\" \"$file\" ;" +
                        " done");

        final String stdOut;
        try (
                EnvironmentAccess access = getAccess();
                KubernetesContainerCommandProcess process = access.executeCommand(getPkgPathCommand)
        ) {
            process.waitFor(1, TimeUnit.MINUTES);
            if (process.exitValue() != 0) {
                log.error("Command execution of command [{}] failed with exit value [{}].",
                        Arrays.toString(getPkgPathCommand), process.exitValue());
                throw new EnvironmentOperationFailure("Command execution returned with non-zero exit code");
            }

            stdOut = new String(process.getAllStdOut(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new EnvironmentOperationFailure("Getting source package path failed due to Exception.", e);
        }

        // The first and last NUL indices coincide only when at most one NUL exists, and the blank
        // check rules out empty output. For example, "/a/ae-out/src/x.tar.gz\0" yields
        // "/a/ae-out/src/x.tar.gz".
        if (stdOut.indexOf('\0') == stdOut.lastIndexOf('\0') && StringUtils.isNotBlank(stdOut)) {
            // exactly one result, return result (without null byte)
            return stdOut.substring(0, stdOut.length() - 1);
        } else {
            log.error("Failing resolution: multiple files in srcpkg outdir of [{}], expected one.",
                    absolutePath);
            throw new EnvironmentOperationFailure("Multiple files found in srcpkg outdir of [" + absolutePath
                    + "], expected one.");
        }
    }

    /**
     * The order matters: verify checks what fetch downloaded, srcpkg packs the verified sources,
     * and the archive path is read last.
     */
    private synchronized String doDownloadAndSrcpkg(@NonNull String aportsPath)
            throws CommandExecutionFailed, EnvironmentOperationFailure, InterruptedException {
        log.debug("Doing downloads for package at [{}]", aportsPath);
        abuildFetch(aportsPath);
        abuildVerify(aportsPath);
        abuildSrcpkg(aportsPath);
        return getSrcpkgPath(aportsPath);
    }

    private synchronized void tryCustomDownload(@NonNull String aportsPath,
                                                @NonNull AlpinePackageReference packageRef,
                                                AlpinePackageResolverConfig resolverConfig)
            throws CommandExecutionFailed, EnvironmentOperationFailure, InterruptedException {
        // Explicit downloads are keyed by pkgname only. The filename and URL pieces are filled in
        // per reference. Without a config or an entry for the package there is nothing to add.
        final List<CurlDownloadReference> downloads = resolverConfig == null
                || resolverConfig.getExplicitSourceDownloads() == null ? null
                : resolverConfig.getExplicitSourceDownloads().get(packageRef.getPkgname());
        if (downloads == null || downloads.isEmpty()) {
            // nothing to do
            log.trace("Can't do anything to fix up missing sources for package ref [{}].", packageRef);
            return;
        }

        for (CurlDownloadReference download : downloads) {
            final String outputFilename = StringPieceAssembler.createString(download.getOutputFilenamePieces(), packageRef);
            final String downloadUrl = StringPieceAssembler.createString(download.getUrlPieces(), packageRef);
            // A ".." name is only warned about; the download still proceeds.
            if (outputFilename.contains("..")) {
                log.warn("Potentially problematic filename [{}] with '..' generated for package ref [{}].",
                        outputFilename, packageRef);
            }
            log.info("Downloading manually specified sources for ref [{}] from [{}] to [{}]", packageRef, downloadUrl, outputFilename);
            curlDownloadSource(aportsPath, outputFilename, downloadUrl);
        }
    }

    /**
     * Gets a downloaded source archive for given package reference and writes the result to the given output path.
     *
     * @param reference      the package to get the source archive for
     * @param outputPath     the path on the host to write the source archive to
     * @param resolverConfig configuration used for the fallback download (e.g. explicit CURL source download defs)
     * @throws EnvironmentOperationFailure environment interaction failed
     */
    public synchronized void getSourceArchive(@NonNull AlpinePackageReference reference,
                                 @NonNull Path outputPath,
                                 @NonNull ArtifactResolverConfig resolverConfig) throws EnvironmentOperationFailure {
        // The tag is expected to be "v" plus the reference's Alpine version, so version "3.19"
        // matches tag "v3.19". A mismatch only logs and does not stop resolution.
        if (!getParams().getAlpineSourcesTag().equals("v"+ reference.getAlpineVersion())) {
            log.warn("Using alpine environment with aports tag [{}] with a reference that requested [{}].",
                    getParams().getAlpineSourcesTag(), reference.getAlpineVersion());
        }

        // The lookup key is the name and version joined by a dash, so pkgname "foo" with pkgver
        // "1.2" looks up "foo-1.2".
        final String aportsPath = pkgNameVerToAportsPath.get(reference.getPkgname() + "-" + reference.getPkgver());
        if (aportsPath == null) {
            log.error("No alpine package found for ref [{}]", reference);
            log.trace("Map was: [{}]", pkgNameVerToAportsPath);
            throw new EnvironmentOperationFailure("Could not find aports path for given reference.");
        }
        // Exceptions from either attempt are only logged, except an interrupt of the first, which
        // ends the resolution. The second attempt runs only when the first produced no path, and a
        // null path after both leads to the throw below.
        String pathInContainer = null;
        try {
            pathInContainer = doDownloadAndSrcpkg(aportsPath);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EnvironmentOperationFailure("Interrupted while creating source archive.", e);
        } catch (Exception e) {
            log.info("First download attempt for [{}] failed with exception: [{}]", reference,
                    ExceptionUtils.getStackTrace(e));
        }
        try {
            if (pathInContainer == null) {
                log.info("Trying custom download for [{}].", reference);
                tryCustomDownload(aportsPath, reference, resolverConfig.getAlpinePackageResolverConfig());
                pathInContainer = doDownloadAndSrcpkg(aportsPath);
            }
        } catch (Exception e) {
            log.warn("Second download attempt for [{}] failed with exception: [{}]", reference,
                    ExceptionUtils.getStackTrace(e));
        }

        if (pathInContainer == null) {
            throw new EnvironmentOperationFailure("Could not create source archive.");
        } else {
            try {
                log.debug("Starting transfer from container's [{}] to host's [{}].", pathInContainer, outputPath);
                try (EnvironmentAccess access = getAccess()) {
                    access.downloadFile(pathInContainer, outputPath);
                }
            } catch (Exception e) {
                log.error("Failed to transfer the source archive for [{}].", reference);
                throw new EnvironmentOperationFailure("Environment operation failed", e);
            }
            try {
                // The host-side checks catch a transfer that silently produced a directory or an
                // empty file.
                if (!Files.isRegularFile(outputPath)) {
                    log.error("Transferred file did not create a regular file.");
                    throw new EnvironmentOperationFailure("Mustn't happen: Transferred output was not a regular file.");
                }
                long size = Files.size(outputPath);
                if (size < 1) {
                    // very unlikely, but what would the source archive be, if not empty, then?
                    log.error("Transferred file [{}] appears to be empty (size [{}]).", outputPath, size);
                    throw new EnvironmentOperationFailure("Mustn't happen: transferred file appears to be empty.");
                }
            } catch (IOException e) {
                throw new EnvironmentOperationFailure("Operation failed due to unexpected Exception.", e);
            }
        }
    }


    @Override
    public synchronized void close() {
        // getAndSet makes the check and the flag update one step, so a second call never reaches
        // super.close().
        if (!closed.getAndSet(true)) {
            super.close();
        }
    }
}
