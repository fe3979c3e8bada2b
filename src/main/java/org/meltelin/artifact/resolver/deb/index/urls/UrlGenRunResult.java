/*
 * Stores the outcome of one URL generation run for an image: image names, covered tags, the
 * architectures involved, the resulting URLs and an optional creation time. Jackson builds
 * instances through the @JsonCreator factory create, which hands off to the private constructor.
 * That constructor copies both lists into unmodifiable lists. createNewResultNow does the same
 * work but stamps the current time. Unknown JSON keys are sent to dummySetAny and only
 * trace-logged, so extra fields do not stop parsing.
 */
package org.meltelin.artifact.resolver.deb.index.urls;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class UrlGenRunResult {
    @NonNull
    @JsonProperty("originalImageName")
    private final String originalImageName;
    @NonNull
    @JsonProperty("pinnedRepresentativeImageName")
    private final String pinnedRepresentativeImageName;
    @NonNull
    @JsonProperty("coveredTags")
    private final List<String> coveredTags;
    /**
     * May be null; getImageArch exposes this field as an Optional.
     */
    @JsonProperty("imageArch")
    private final String imageArch;
    @NonNull
    @JsonProperty("dpkgNativeArch")
    private final String dpkgNativeArch;
    @NonNull
    @JsonProperty("wantedArch")
    private final String wantedArch;
    @NonNull
    @JsonProperty("resultingUrlList")
    private final List<String> resultingUrlList;
    /**
     * Written as ISO_INSTANT text when set by createNewResultNow, and otherwise taken from JSON
     * as-is, so it may be null or hold any text.
     */
    @JsonProperty("creationTime")
    private final String creationTime;

    @JsonCreator
    public static UrlGenRunResult create(
            @NonNull @JsonProperty("originalImageName") final String originalImageName,
            @NonNull @JsonProperty("pinnedRepresentativeImageName") final String pinnedRepresentativeImageName,
            @NonNull @JsonProperty("coveredTags") final List<String> coveredTags,
            @JsonProperty("imageArch") final String imageArch,
            @NonNull @JsonProperty("dpkgNativeArch") final String dpkgNativeArch,
            @NonNull @JsonProperty("wantedArch") final String wantedArch,
            @NonNull @JsonProperty("resultingUrlList") final Collection<String> resultingUrlList,
            @JsonProperty("creationTime") final String creationTime
    ) {
        return new UrlGenRunResult(originalImageName, pinnedRepresentativeImageName, coveredTags, imageArch, dpkgNativeArch, wantedArch, resultingUrlList, creationTime);
    }

    public static UrlGenRunResult createNewResultNow(
            @NonNull @JsonProperty("originalImageName") final String originalImageName,
            @NonNull @JsonProperty("pinnedRepresentativeImageName") final String pinnedRepresentativeImageName,
            @NonNull @JsonProperty("coveredTags") final List<String> coveredTags,
            @JsonProperty("imageArch") final String imageArch,
            @NonNull @JsonProperty("dpkgNativeArch") final String dpkgNativeArch,
            @NonNull @JsonProperty("wantedArch") final String wantedArch,
            @NonNull @JsonProperty("resultingUrlList") final Collection<String> resultingUrlList
    ) {
        // ISO_INSTANT formats the instant in UTC with a trailing 'Z', with fractional seconds only
        // when they are non-zero.
        return create(originalImageName, pinnedRepresentativeImageName, coveredTags, imageArch, dpkgNativeArch, wantedArch, resultingUrlList, DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
    }

    private UrlGenRunResult(
            @NonNull @JsonProperty("originalImageName") final String originalImageName,
            @NonNull @JsonProperty("pinnedRepresentativeImageName") final String pinnedRepresentativeImageName,
            @NonNull @JsonProperty("coveredTags") final List<String> coveredTags,
            @JsonProperty("imageArch") final String imageArch,
            @NonNull @JsonProperty("dpkgNativeArch") final String dpkgNativeArch,
            @NonNull @JsonProperty("wantedArch") final String wantedArch,
            @NonNull @JsonProperty("resultingUrlList") final Collection<String> resultingUrlList,
            @JsonProperty("creationTime") final String creationTime
    ) {
        this.originalImageName = originalImageName;
        this.pinnedRepresentativeImageName = pinnedRepresentativeImageName;
        // Copying means later changes to the caller's list do not leak in, and the getters return
        // lists that cannot be modified.
        this.coveredTags = Collections.unmodifiableList(new ArrayList<>(coveredTags));
        this.imageArch = imageArch;
        this.dpkgNativeArch = dpkgNativeArch;
        this.wantedArch = wantedArch;
        // Any Collection is accepted, such as a Set, and becomes a list in that collection's
        // iteration order.
        this.resultingUrlList = Collections.unmodifiableList(new ArrayList<>(resultingUrlList));
        this.creationTime = creationTime;
    }

    /**
     * Jackson calls this for every JSON key that matches no property; the pair is then discarded.
     */
    @JsonAnySetter
    public void dummySetAny(final String key, final Object value) {
        if (log.isTraceEnabled()) {
            log.trace("Ignoring unknown property: key=[{}], value=[{}]", key, value);
        }
    }

    /**
     * This replaces the getter Lombok would generate, and a null imageArch gives Optional.empty().
     */
    @NonNull
    @JsonIgnore
    public Optional<String> getImageArch() {
        return Optional.ofNullable(imageArch);
    }
}
