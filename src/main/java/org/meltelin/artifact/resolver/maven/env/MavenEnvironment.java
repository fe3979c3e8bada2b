/*
 * Runs Maven inside a Kubernetes-backed container environment to fetch single artifacts. At
 * construction it uploads each subconfig's settings files and key and trust stores into a
 * directory under /root with a random name, and precomputes the mvn options for each subconfig
 * name. downloadArtifact creates a temporary directory, runs the dependency plugin's copy goal
 * into it with the chosen subconfig's options, lists the result with find, downloads the one file
 * found to the local destination and then removes the directory. Proxy settings are passed to the
 * container as HTTP_PROXY, HTTPS_PROXY and NO_PROXY environment variables.
 */
package org.meltelin.artifact.resolver.maven.env;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.client.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentUtils;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.artifact.resolver.maven.MavenArtifactReference;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

@Slf4j
public class MavenEnvironment extends ConstructableEnvironment<MavenEnvironmentParameters> {
    private static final String SUBCONFIGS_DIR_BASEDIR = "/root";

    /**
     * Splits the output of find -print0 on NUL characters; the pattern is quoted so the character
     * is matched literally.
     */
    private static final Pattern NULL_CHAR_SPLIT_REGEX = Pattern.compile(Pattern.quote("\0"));

    /**
     * A random UUID under /root gives each instance its own directory for uploaded files, e.g.
     * /root/<uuid>/<subconfig name>/settings.xml.
     */
    private final String subconfigsBasePathInContainer;

    private final Map<String, List<String>> loadedSubconfigs;

    public MavenEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle, @NonNull MavenEnvironmentParameters params) throws EnvironmentInitializationFailure {
        super(kubeconfig, namespaceHandle, params, createProxyEnvVars(params), params.getContainerCommand());

        // TODO: proxyconfig ignored here; settings.xml and such need to do that
        log.debug("Note that [{}] ignores proxy config; needs to be done with settings.xml and such.", this.getClass().getSimpleName());

        // Must be assigned before initSubconfigs runs, because every upload destination is built
        // from it.
        this.subconfigsBasePathInContainer = SUBCONFIGS_DIR_BASEDIR + "/" + UUID.randomUUID();

        // The access is closed by try-with-resources once the uploads finish. Failures to obtain
        // access are wrapped as initialization failures, while upload failures from initSubconfigs
        // already have that type and pass through.
        try (EnvironmentAccess access = getAccess(getParams().getCommandTimeoutSeconds(), TimeUnit.SECONDS)) {
            this.loadedSubconfigs = initSubconfigs(access, params.getSubconfigs());
        } catch (EnvironmentOperationFailure e) {
            throw new EnvironmentInitializationFailure("Failed to get access during init.", e);
        }
    }

    /**
     * Static because it is evaluated as an argument to super(...), before the instance exists.
     * Without a proxy config the list is empty; otherwise HTTP and HTTPS share the same proxy
     * string.
     */
    protected static List<EnvVar> createProxyEnvVars(@NonNull MavenEnvironmentParameters params) {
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
     * Streams a local file into the container path and closes the stream afterwards. Any
     * IOException, such as a missing local file, is logged and rethrown as an initialization
     * failure.
     */
    private static void transferFile(@NonNull EnvironmentAccess access, @NonNull Path filePath, @NonNull String destinationInContainer) throws EnvironmentInitializationFailure {
        try (InputStream is = Files.newInputStream(filePath)) {
            access.uploadFile(is, destinationInContainer);
        } catch (IOException e) {
            log.error("Could not initialize: failure to transfer file from [{}] into environment's [{}].", filePath, destinationInContainer);
            throw new EnvironmentInitializationFailure("IOException while initializing subconfig.", e);
        }
    }

    /**
     * For each subconfig, uploads the files it names and collects matching options. Example: a
     * subconfig "corp" with a settings file and truststore /x/ts.jks gives ["--settings",
     * "<base>/corp/settings.xml", "-Djavax.net.ssl.trustStore=<base>/corp/truststore/ts.jks"]. If
     * two subconfigs share a name, the later options replace the earlier ones and the entry keeps
     * its first position in the map.
     */
    private Map<String, List<String>> initSubconfigs(EnvironmentAccess access, Collection<MvnExecutionConfig> subconfigs) throws EnvironmentInitializationFailure {
        Map<String, List<String>> loadedConfigNameToMavenOpts = new LinkedHashMap<>();
        for (MvnExecutionConfig subconfig : subconfigs) {
            MvnOpts mvnOpts = new MvnOpts();
            String subconfigDir = subconfigsBasePathInContainer + "/" + subconfig.getName();

            if (subconfig.getSettingsXmlPath() != null) {
                Path settingsXmlPath = Paths.get(subconfig.getSettingsXmlPath());
                String settingsXmlDestination = subconfigDir + "/settings.xml";
                transferFile(access, settingsXmlPath, settingsXmlDestination);
                mvnOpts.add("--settings");
                mvnOpts.add(settingsXmlDestination);
            }

            if (subconfig.getGlobalSettingsXmlPath() != null) {
                Path globalSettingsXmlPath = Paths.get(subconfig.getGlobalSettingsXmlPath());
                String globalSettingsXmlDestination = subconfigDir + "/global-settings.xml";
                transferFile(access, globalSettingsXmlPath, globalSettingsXmlDestination);
                mvnOpts.add("--global-settings");
                mvnOpts.add(globalSettingsXmlDestination);
            }

            if (subconfig.getTrustStorePath() != null) {
                Path trustStorePath = Paths.get(subconfig.getTrustStorePath());
                // Only the file name of the local path is kept, so /x/ts.jks lands at
                // <base>/<name>/truststore/ts.jks.
                String trustStoreDestination = subconfigDir + "/truststore/" + trustStorePath.getFileName().toString();
                transferFile(access, trustStorePath, trustStoreDestination);

                mvnOpts.addIfSet(trustStoreDestination, "javax.net.ssl.trustStore");
            }
            // Type and password are added whenever they are non-null, even when no truststore path
            // was given.
            mvnOpts.addIfSet(subconfig.getTrustStoreType(), "javax.net.ssl.trustStoreType");
            mvnOpts.addIfSet(subconfig.getTrustStorePassword(), "javax.net.ssl.trustStorePassword");

            if (subconfig.getKeyStorePath() != null) {
                Path keyStorePath = Paths.get(subconfig.getKeyStorePath());
                String keyStoreDestination = subconfigDir + "/keystore/" + keyStorePath.getFileName().toString();
                transferFile(access, keyStorePath, keyStoreDestination);

                mvnOpts.addIfSet(keyStoreDestination, "javax.net.ssl.keyStore");
            }
            // Same rule as for the truststore: the keystore type and password are independent of
            // the keystore path.
            mvnOpts.addIfSet(subconfig.getKeyStoreType(), "javax.net.ssl.keyStoreType");
            mvnOpts.addIfSet(subconfig.getKeyStorePassword(), "javax.net.ssl.keyStorePassword");

            // TODO Local repo in container? For shared repo.

            loadedConfigNameToMavenOpts.put(subconfig.getName(), Collections.unmodifiableList(mvnOpts));
        }
        // Both the map and each option list are unmodifiable, so later lookups cannot alter the
        // precomputed options.
        return Collections.unmodifiableMap(loadedConfigNameToMavenOpts);
    }

    /**
     * Produces the argument vector: mvn -X [--strict-checksums] <subconfig options> <plugin goal>
     * -Dartifact=... -DoutputDirectory=.... Each element stays a separate argument, so paths need
     * no shell quoting.
     */
    protected String[] createDownloadCommand(@NonNull MavenArtifactReference ref, @NonNull List<String> subconfig, @NonNull String tempDirInContainer) {
        ArrayList<String> command = new ArrayList<>();
        command.add("mvn");
        command.add("-X");
        if (getParams().isUseStrictChecksums()) {
            command.add("--strict-checksums");
        }
        command.addAll(subconfig);
        // The copy goal of a pinned dependency plugin version writes the artifact named by
        // -Dartifact into the output directory.
        command.add("org.apache.maven.plugins:maven-dependency-plugin:3.10.0:copy");
        command.add("-Dartifact=" + createMavenItemString(ref));
        command.add("-DoutputDirectory=" + tempDirInContainer);
        return command.toArray(new String[0]);
    }

    /**
     * Builds groupId:artifactId:version:type[:classifier]. The type set by the caller takes
     * precedence over packaging, and jar is the default. Example: "org.example:lib:1.0:jar:sources".
     */
    protected String createMavenItemString(MavenArtifactReference reference) {
        StringJoiner coord = new StringJoiner(":");
        coord.add(reference.getGroupId());
        coord.add(reference.getArtifactId());
        coord.add(reference.getVersion());

        // isNotBlank means a type of only whitespace falls through to packaging and then to "jar".
        if (StringUtils.isNotBlank(reference.getType())) {
            coord.add(reference.getType());
        } else if (StringUtils.isNotBlank(reference.getPackaging())) {
            coord.add(reference.getPackaging());
        } else {
            coord.add("jar");
        }

        // A blank classifier is left out, giving four parts, e.g. "org.example:lib:1.0:jar".
        if (StringUtils.isNotBlank(reference.getClassifier())) {
            coord.add(reference.getClassifier());
        }

        return coord.toString();
    }

    public void downloadArtifact(MavenArtifactReference reference, File destinationFile, MvnExecutionConfig subconfig) throws EnvironmentOperationFailure {
        // Invalid references are rejected before any container work.
        if (!reference.isValid()) {
            throw new EnvironmentOperationFailure("Reference invalid.");
        }

        try (EnvironmentAccess access = getAccess()) {
            // A fresh random directory per call keeps concurrent downloads from seeing each
            // other's files.
            String tempDirInContainer = "/root/tmp_" + UUID.randomUUID();
            EnvironmentUtils.runCommandDemandSuccess(access, new String[]{"mkdir", "-p", tempDirInContainer}, 10L, TimeUnit.SECONDS);

            // Options come from the map built at construction, keyed by the subconfig's name.
            String[] command = createDownloadCommand(reference, loadedSubconfigs.get(subconfig.getName()), tempDirInContainer);
            try (KubernetesContainerCommandProcess process = access.executeCommand(command)) {
                // A timeout is only logged; the exit value read next decides success.
                boolean finished = process.waitFor(getParams().getCommandTimeoutSeconds(), TimeUnit.SECONDS);
                if (!finished) {
                    log.debug("Command timed out. Likely to fail with exit value -1.");
                }
                int exitValue = process.exitValue();

                // TODO repeated code?
                if (exitValue != 0) {
                    log.debug("Failed download for [{}].", reference);
                    EnvironmentUtils.commandErrorDumpToDebug(process, log);
                    throw new EnvironmentOperationFailure("Download process exited with value [" + exitValue + "].");
                }
            }

            // -print0 separates paths with NUL, so names with spaces or newlines split correctly.
            String[] findCommand = new String[]{"find", tempDirInContainer, "-type", "f", "-print0"};
            String[] foundFiles;
            try (KubernetesContainerCommandProcess process = access.executeCommand(findCommand)) {
                boolean finished = process.waitFor(getParams().getCommandTimeoutSeconds(), TimeUnit.SECONDS);
                if (!finished) {
                    log.debug("Command timed out. Likely to fail with exit value -1.");
                }
                int exitValue = process.exitValue();

                if (exitValue != 0) {
                    EnvironmentUtils.commandErrorDumpToDebug(process, log);
                    throw new EnvironmentOperationFailure("Find exited with value [" + exitValue + "].");
                }

                // Pattern.split drops trailing empty strings, so output "a.jar\0" yields
                // ["a.jar"].
                foundFiles = NULL_CHAR_SPLIT_REGEX.split(new String(process.getAllStdOut(), StandardCharsets.UTF_8));
            }

            // Any count other than one fails the resolve.
            if (foundFiles.length != 1) {
                log.debug("Found more than one file for [{}]. Failing resolve.", reference);
                throw new EnvironmentOperationFailure("Found more than one file in download temp dir.");
            }

            // The length check has already passed, so findFirst takes the only element.
            access.downloadFile(Arrays.stream(foundFiles)
                    .findFirst()
                    .orElseThrow(() -> new EnvironmentOperationFailure("No appropriate files found.")), destinationFile.toPath());

            // Reached only when every earlier step succeeded. A failed removal is logged as a
            // warning and the download still counts as successful.
            String[] rmTempDir = new String[]{"rm", "-rf", tempDirInContainer};
            try (KubernetesContainerCommandProcess process = access.executeCommand(rmTempDir)) {
                process.waitFor(getParams().getCommandTimeoutSeconds(), TimeUnit.SECONDS);
                int exitValue = process.exitValue();
                if (exitValue != 0) {
                    EnvironmentUtils.commandErrorDumpToDebug(process, log);
                    log.warn("Failed to delete tempomrary download directory [{}] in container.", tempDirInContainer);
                }
            }
        } catch (InterruptedException e) {
            // Interruptions while waiting on commands and I/O errors from the access are both
            // reported as operation failures.
            throw new EnvironmentOperationFailure("Command execution was interrupted.", e);
        } catch (IOException e) {
            throw new EnvironmentOperationFailure("IOException while running command.", e);
        }
    }

    /**
     * Option list helper: addIfSet appends "-D<property>=<value>" only for non-null values, so an
     * empty string still produces "-D<property>=".
     */
    private static class MvnOpts extends ArrayList<String> {
        public void addIfSet(String value, String propertyName) {
            if (value != null) {
                add("-D" + propertyName + "=" + value);
            }
        }
    }
}
