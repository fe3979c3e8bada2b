package org.meltelin.artifact.resolver.conda.env.mamba;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.meltelin.artifact.resolver.conda.CondaArtifactResolverConfig;
import org.meltelin.artifact.resolver.conda.env.CondaEnvironmentResolverConfig;
import org.meltelin.artifact.resolver.download.ProxyConfig;
import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentParameters;

/**
 * Pure data carrier for micromamba environment execution parameters.
 * <p>
 * This class is serializable and contains no business logic.
 *
 * @see MicroMambaEnvironment
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class MicroMambaEnvironmentParameters
        extends EnvironmentParameters<MicroMambaEnvironment>
        implements Serializable {

    /**
     * Explicit UID so deserialization does not depend on a computed class hash; change it when the
     * serialized form becomes incompatible.
     */
    @Serial
    private static final long serialVersionUID = 20260203001L;

    /**
     * Container image identifier
     */
    @NonNull
    private final String imageIdentifier;

    /**
     * Micromamba executable name or path
     */
    @NonNull
    private final String executable;

    /**
     * Packages cache path element
     */
    @NonNull
    private final String pkgsPathElement;

    /**
     * Regex to filter accepted package names
     */
    @NonNull
    private final String acceptedPackageNameRegex;

    /**
     * Regex to filter accepted package versions
     */
    @NonNull
    private final String acceptedPackageVersionRegex;

    /**
     * Command execution timeout in seconds
     */
    private final int commandTimeoutSeconds;

    /**
     * Proxy configuration for container (may be null)
     */
    private final ProxyConfig proxyConfig;

    /**
     * List of conda RC files
     */
    @NonNull
    private final List<String> rcFiles;

    /**
     * Destination path for RC files in container
     */
    @NonNull
    private final String rcFilesDestination;

    /**
     * Pass --no-rc flag to conda/mamba commands?
     */
    private final boolean noRc;

    /**
     * Pass --no-env flag to conda/mamba commands?
     */
    private final boolean noEnv;

    /**
     * Whether to use the {@link ProxyConfig}
     */
    private final boolean useProxyConfig;

    /**
     * Creates parameters from resolver config and env config (CondaEnvironmentResolverConfig).
     *
     * @param proxyConfig           proxy config; may be null
     * @param condaResolverConfig   general artifact resolver configuration
     * @param envConf               configuration for the conda subset of resolver configuration
     */
    public MicroMambaEnvironmentParameters(
            ProxyConfig proxyConfig,
            @NonNull CondaArtifactResolverConfig condaResolverConfig,
            @NonNull CondaEnvironmentResolverConfig envConf
    ) {
        // Stored even when useProxyConfig is false; the flag, not nullness, decides whether the
        // proxy is applied.
        this.proxyConfig = proxyConfig;

        // Equality covers only the fields declared here (callSuper = false), so two instances with
        // equal values compare equal regardless of superclass state.
        this.acceptedPackageNameRegex = condaResolverConfig.getAcceptedPackageNameRegex();
        this.acceptedPackageVersionRegex = condaResolverConfig.getAcceptedPackageVersionRegex();

        this.imageIdentifier = envConf.getImageReference();
        this.executable = envConf.getExecutable();
        this.pkgsPathElement = envConf.getPkgsPathElement();
        this.commandTimeoutSeconds = envConf.getCommandTimeoutSeconds();

        // Copied into an unmodifiable list, so later changes to the config's list neither alter
        // these parameters nor their equals and hashCode, and callers of the getter cannot modify
        // it.
        this.rcFiles = Collections.unmodifiableList(new ArrayList<>(envConf.getRcFiles()));
        this.rcFilesDestination = envConf.getRcFilesDestination();

        this.noRc = envConf.isNoRc();
        this.noEnv = envConf.isNoEnv();
        this.useProxyConfig = envConf.isUseProxyConfig();
    }

    /**
     * Ties these parameters to the environment type they configure.
     */
    @Override
    @NonNull
    public Class<MicroMambaEnvironment> getEnvironmentClass() {
        return MicroMambaEnvironment.class;
    }
}
