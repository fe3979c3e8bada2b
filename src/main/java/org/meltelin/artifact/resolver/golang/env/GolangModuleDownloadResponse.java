/*
 * Maps one JSON object describing a Go module download, with capitalized keys such as Path,
 * Version, Error and Zip, into an immutable value. Jackson binds the known keys through the
 * annotated constructor. Any other key is passed to the any-setter, which logs it at debug level
 * rather than failing deserialization. Instances are compared by all their fields.
 */
package org.meltelin.artifact.resolver.golang.env;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@ToString
@Slf4j
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class GolangModuleDownloadResponse {
    @Getter
    private final String path;
    @Getter
    private final String query;
    @Getter
    private final String version;
    @Getter
    private final String error;
    @Getter
    private final String info;
    @Getter
    private final String goMod;
    @Getter
    private final String zip;
    @Getter
    private final String dir;
    @Getter
    private final String sum;
    @Getter
    private final String goModSum;
    /**
     * Origin is kept as an untyped map, so its nested structure is whatever the JSON contained.
     */
    @Getter
    private final Map<String, Object> origin;
    @Getter
    private final boolean reuse;

    /**
     * Jackson builds instances through this constructor because every parameter carries a
     * JsonProperty name. A key absent from the JSON arrives as null, or as false for the primitive
     * Reuse.
     */
    public GolangModuleDownloadResponse(@JsonProperty("Path") String path,
                                        @JsonProperty("Query") String query,
                                        @JsonProperty("Version") String version,
                                        @JsonProperty("Error") String error,
                                        @JsonProperty("Info") String info,
                                        @JsonProperty("GoMod") String goMod,
                                        @JsonProperty("Zip") String zip,
                                        @JsonProperty("Dir") String dir,
                                        @JsonProperty("Sum") String sum,
                                        @JsonProperty("GoModSum") String goModSum,
                                        @JsonProperty("Origin") Map<String, Object> origin,
                                        @JsonProperty("Reuse") boolean reuse) {
        this.path = path;
        this.query =  query;
        this.version = version;
        this.error = error;
        this.info = info;
        this.goMod = goMod;
        this.zip = zip;
        this.dir = dir;
        this.sum = sum;
        this.goModSum = goModSum;
        this.origin = origin;
        this.reuse = reuse;
    }

    /**
     * Receives each key that no constructor parameter claims and only logs it; the value is not
     * stored.
     */
    @JsonAnySetter
    private void setAny(String key, Object value) {
        log.debug("Unknown key-value in json: k: [{}]; v: [{}].", key, value);
    }
}
