package org.meltelin.artifact.resolver.conda.env.mamba;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.client.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.conda.ChannelGroupConfig;
import org.meltelin.artifact.resolver.conda.CondaPackageReference;
import org.meltelin.artifact.resolver.conda.Utils;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentUtils;
import org.meltelin.artifact.resolver.manager.execenv.base.ConstructableEnvironment;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentInitializationFailure;
import org.meltelin.artifact.resolver.manager.execenv.exception.EnvironmentOperationFailure;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;

/**
 * Runs micromamba in a container to search channels for exact conda packages. The configured rc files are
 * uploaded once at construction and passed to every command.
 */
@Slf4j
public class MicroMambaEnvironment extends ConstructableEnvironment<MicroMambaEnvironmentParameters> {

    /**
     * Options passed to every micromamba command (--no-rc, --no-env, --rc-file).
     */
    private final List<String> commonOptions;

    public MicroMambaEnvironment(Config kubeconfig, @NonNull NamespaceHandle namespaceHandle,
            @NonNull MicroMambaEnvironmentParameters params) throws EnvironmentInitializationFailure {
        super(kubeconfig, namespaceHandle, params, createProxyEnvVars(params));

        final List<String> options = new ArrayList<>();
        if (params.isNoRc()) {
            options.add("--no-rc");
        }
        if (params.isNoEnv()) {
            options.add("--no-env");
        }
        try (EnvironmentAccess access = getAccess(params.getCommandTimeoutSeconds(), TimeUnit.SECONDS)) {
            for (int i = 0; i < params.getRcFiles().size(); i++) {
                final String rcFile = params.getRcFiles().get(i);
                // indexed, so rc files of the same name (e.g. several .condarc) do not overwrite each other
                final String destination = params.getRcFilesDestination() + "/" + i + "-"
                        + Paths.get(rcFile).getFileName();
                try (InputStream is = Files.newInputStream(Paths.get(rcFile))) {
                    if (!access.uploadFile(is, destination)) {
                        throw new EnvironmentInitializationFailure("Failed to upload rc file [" + rcFile + "].");
                    }
                } catch (IOException e) {
                    log.error("Could not initialize: failure to transfer rc file from [{}] into environment's [{}].", rcFile, destination);
                    throw new EnvironmentInitializationFailure("IOException while uploading rc file.", e);
                }
                options.add("--rc-file");
                options.add(destination);
            }
        } catch (EnvironmentOperationFailure e) {
            throw new EnvironmentInitializationFailure("Failed to get access during init.", e);
        }
        this.commonOptions = Collections.unmodifiableList(options);
    }

    /**
     * Proxy variables are set only when the parameters ask for the proxy config and it names a proxy.
     */
    protected static List<EnvVar> createProxyEnvVars(@NonNull MicroMambaEnvironmentParameters params) {
        List<EnvVar> envVars = new ArrayList<>();
        ProxyConfig proxyConfig = params.getProxyConfig();
        if (params.isUseProxyConfig() && proxyConfig != null && proxyConfig.isValid()) {
            String proxyString = proxyConfig.getProxyString();
            envVars.add(new EnvVar("HTTP_PROXY", proxyString, null));
            envVars.add(new EnvVar("HTTPS_PROXY", proxyString, null));
            envVars.add(new EnvVar("NO_PROXY", proxyConfig.getNonProxyHosts(), null));
        }
        return envVars;
    }

    /**
     * Checks the reference against the configuration: accepted name and version patterns, a channel of the
     * group (one of its aliases followed by its name), and, for a group with a managed license, that the
     * license has not expired.
     *
     * @param ref the reference to search for
     * @param group the channel group ref was matched to
     * @return true if this environment may search for ref in group
     */
    public boolean isReferenceUsable(@NonNull CondaPackageReference.AbsoluteReference ref, @NonNull ChannelGroupConfig group) {
        if (!ref.isValid()) {
            log.trace("Reference [{}] invalid.", ref);
            return false;
        }
        if (!ref.getPackageName().matches(getParams().getAcceptedPackageNameRegex())
                || !ref.getPackageVersion().matches(getParams().getAcceptedPackageVersionRegex())) {
            log.debug("Name or version of [{}] not accepted by [{}] / [{}].", ref,
                    getParams().getAcceptedPackageNameRegex(), getParams().getAcceptedPackageVersionRegex());
            return false;
        }
        if (group.getAliases().stream().noneMatch(alias -> (alias + "/" + group.getName()).equals(ref.getChannel()))) {
            log.debug("Channel of [{}] is not one of group [{}].", ref, group.getName());
            return false;
        }
        if (group.isHasManagedLicense()) {
            try {
                if (OffsetDateTime.parse(group.getExpiresAt()).isBefore(OffsetDateTime.now())) {
                    log.info("Managed license of channel group [{}] expired at [{}].", group.getName(), group.getExpiresAt());
                    return false;
                }
            } catch (DateTimeParseException e) {
                log.warn("Cannot read expiry [{}] of channel group [{}]; not using it.", group.getExpiresAt(), group.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Runs {@code search --json} for exactly the given package in the reference's channel and subdir.
     *
     * @param ref the reference to search for
     * @param group the channel group of ref
     * @return the single search result, whose metadata matches ref
     * @throws EnvironmentOperationFailure if the command fails or times out, or its output does not hold exactly
     *     one matching package
     */
    @NonNull
    public Utils.MambaSearchResult getMambaSearchResult(@NonNull CondaPackageReference.AbsoluteReference ref,
            @NonNull ChannelGroupConfig group) throws EnvironmentOperationFailure {
        final List<String> command = new ArrayList<>();
        command.add(getParams().getExecutable());
        command.add("search");
        command.add("--json");
        command.addAll(commonOptions);
        command.add("--override-channels");
        command.add("--channel=" + ref.getChannel());
        command.add("--platform=" + ref.getSubdir());
        command.add(ref.getPackageName() + "==" + ref.getPackageVersion() + "=" + ref.getBuildString());

        final int timeout = getParams().getCommandTimeoutSeconds();
        final byte[] stdout;
        try (EnvironmentAccess access = getAccess(timeout, TimeUnit.SECONDS);
             KubernetesContainerCommandProcess process = access.executeCommand(command.toArray(new String[0]))) {
            log.debug("Searching [{}] in group [{}] with command [{}].", ref, group.getName(), command);
            process.waitFor(timeout, TimeUnit.SECONDS);
            final int exitValue;
            try {
                exitValue = process.exitValue();
            } catch (IllegalThreadStateException e) {
                throw new EnvironmentOperationFailure("Search timed out after [" + timeout + "] seconds.", e);
            }
            if (exitValue != 0) {
                EnvironmentUtils.commandErrorDumpToDebug(process, log);
                throw new EnvironmentOperationFailure("Search failed with exit value " + exitValue + ".");
            }
            stdout = process.getAllStdOut();
        } catch (IOException | InterruptedException e) {
            throw new EnvironmentOperationFailure("Failed to run search.", e);
        }

        final Utils.MambaSearchResult result;
        try {
            result = Utils.parseInfoFromMambaSearchJsonWithSingleResult(stdout, StandardCharsets.UTF_8);
        } catch (Utils.MambaJsonParseException | IOException e) {
            throw new EnvironmentOperationFailure("Could not read search result.", e);
        }

        final CondaPackageReference found = result.getRefFromMetadata();
        if (!Objects.equals(found.getPackageName(), ref.getPackageName())
                || !Objects.equals(found.getPackageVersion(), ref.getPackageVersion())
                || !Objects.equals(found.getBuildString(), ref.getBuildString())
                || !Objects.equals(found.getSubdir(), ref.getSubdir())) {
            log.debug("Search for [{}] found other package [{}].", ref, found);
            throw new EnvironmentOperationFailure("Search result does not match the reference.");
        }
        return result;
    }
}
