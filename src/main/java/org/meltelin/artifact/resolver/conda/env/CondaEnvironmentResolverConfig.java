package org.meltelin.artifact.resolver.conda.env;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;

/**
 * Environment settings of a channel group: the image and micromamba executable to run, its command timeout,
 * the rc files uploaded into the environment and the flags passed to each command.
 */
@Data
@Builder(toBuilder = true)
@Jacksonized
@AllArgsConstructor
public class CondaEnvironmentResolverConfig implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 20260203001L;

    @Builder.Default
    @NonNull
    private String imageReference = "docker.io/mambaorg/micromamba:latest";

    @Builder.Default
    @NonNull
    private String executable = "micromamba";

    @Builder.Default
    @NonNull
    private String pkgsPathElement = "pkgs";

    @Builder.Default
    private int commandTimeoutSeconds = 300;

    /**
     * Host paths of rc files; each is uploaded to {@link #rcFilesDestination} and passed with --rc-file.
     */
    @Builder.Default
    @NonNull
    private List<String> rcFiles = new ArrayList<>();

    /**
     * Folder in the environment the rc files are uploaded to.
     */
    @Builder.Default
    @NonNull
    private String rcFilesDestination = "/tmp/condarc.d";

    @Builder.Default
    private boolean noRc = false;

    @Builder.Default
    private boolean noEnv = false;

    @Builder.Default
    private boolean useProxyConfig = true;
}
