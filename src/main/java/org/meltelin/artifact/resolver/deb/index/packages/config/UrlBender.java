/*
 * Holds one regex-to-replacement pair exactly as given; DebBasedContainerImageEntry later compiles
 * each regex and keeps the pairs in their list order.
 */
package org.meltelin.artifact.resolver.deb.index.packages.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class UrlBender {
    @JsonProperty(value = "regexPattern")
    private final String regexPattern;

    /**
     * May refer to capture groups such as $1 and $2, which are filled in when the compiled regex's
     * matcher runs replaceAll.
     */
    @JsonProperty(value = "replacement")
    private final String replacement;

    public UrlBender(@JsonProperty(value = "regexPattern") String regexPattern,
                     @JsonProperty(value = "replacement") String replacement) {
        this.regexPattern = regexPattern;
        this.replacement = replacement;
    }
}
