/*
 * Holds the Go settings that GolangEnvironmentAdapter passes to the environment manager inside
 * GolangEnvironmentParameters; every field has a builder default, and the builder is protected, so
 * other code builds instances through the constructors.
 */
package org.meltelin.artifact.resolver.golang;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true, access = AccessLevel.PROTECTED)
public class GolangArtifactResolverConfig {

    @Builder.Default
    private String goPrivateGlobPatterns = "";

    @Builder.Default
    private String goProxy = "direct";

    @Builder.Default
    private String goSumDb = "off";

    @Builder.Default
    private String goNoSumDbGlobPatterns = null;

    @Builder.Default
    private String goVcs = null;

    @Builder.Default
    private String golangImageIdentifier = "docker.io/golang:latest";

    @Builder.Default
    @NonNull
    private String containerVcsCachePath = "/go/pkg/mod/cache/vcs";

    /**
     * When false, the adapter passes null instead of a local VCS cache directory to the
     * environment.
     */
    @Builder.Default
    private boolean useVcsCache = true;

}
