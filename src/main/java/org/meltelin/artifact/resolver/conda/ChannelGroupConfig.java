/*
 * Serializable settings for a named channel group, built with Lombok and read by Jackson through
 * the builder. Only name must appear in JSON; unset fields fall back to the builder defaults
 * below, and the non-null fields reject null.
 */
package org.meltelin.artifact.resolver.conda;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;

import org.meltelin.artifact.resolver.conda.env.CondaEnvironmentResolverConfig;

@Data
@Builder(toBuilder = true)
@Jacksonized
@AllArgsConstructor
public class ChannelGroupConfig implements Serializable {
    private static final long serialVersionUID = 20260203001L;
    @JsonProperty(required = true)
    @NonNull
    private String name;
    /**
     * Each built config gets its own environment config from that builder's defaults.
     */
    @Builder.Default
    @NonNull
    private CondaEnvironmentResolverConfig environmentConfig = CondaEnvironmentResolverConfig.builder().build();
    @Builder.Default
    private boolean hasManagedLicense = false;
    /**
     * The default is the Unix epoch as an offset timestamp string; nothing here parses it.
     */
    @Builder.Default
    @NonNull
    private String expiresAt = "1970-01-01T00:00:00+00:00";
    @Builder.Default
    @NonNull
    private List<String> aliases = new ArrayList<>();
}
