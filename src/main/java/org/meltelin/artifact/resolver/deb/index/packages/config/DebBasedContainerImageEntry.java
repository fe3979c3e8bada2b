package org.meltelin.artifact.resolver.deb.index.packages.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.api.InvalidImageReferenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Declaration of a container image to be processed - regarding processing requirements, identification information.
 * This entry is made for a debian based container.
 *
 * <p>The bend urls list does not have to be specified.</p>
 *
 * <p>Criteria for validity: ImageReference is parsable and specified bend urls is not null (may be empty).</p>
 *
 * <p>Urls are bended through sorted regex -> replacement definitions. For more info on a bender pair, see the
 * specific class {@link UrlBender}.</p>
 *
 * <p>An example:</p>
 * <ul>
 *     <li><b>regex as written in a config file:</b> "^/([^/]+)/(.*)$"</li>
 *     <li><b>then "de-serialized" to the java string:</b> {@code "^/([^/]+)/(.*)$"}. This is the string stored
 *     in the corresponding field of a {@link UrlBender} instance and consumable by Java</li>
 *     <li><b>replacement string as written in a config file:</b> "$2/dists/$1/Packages"</li>
 *     <li><b>then "de-serialized" to the java string:</b> {@code "$2/dists/$1/Packages"}</li>
 * </ul>
 * <p>The underlying java code effectively executes the following sequence:</p>
 * <pre>
 * String examplePackagesRelease = "/alpine/v3.16/main";<br>
 * String exampleRegexDe = "^/([^/]+)/(.*)$";   // As "parsed" from yaml.<br>
 * String exampleReplacementDe = "$2/dists/$1/Packages";  // As "parsed" from yaml.<br>
 * Pattern pattern = Pattern.compile(exampleRegexDe);  // This constructs the pattern from the given regex.<br>
 * Matcher matcher = pattern.matcher(examplePackagesRelease);<br>
 * String modifiedPackagesRelease = matcher.replaceAll(exampleReplacementDe);
 *
 * // Effectively leading to modifiedPackagesRelease obtaining the following value:<br>
 * // "v3.16/main/dists/alpine/Packages"<br>
 * </pre>
 */
@ToString
@Slf4j
public class  DebBasedContainerImageEntry {

    /**
     * An image reference string, parsable by {@link ImageReference}.
     */
    @Getter
    @JsonProperty(value = "imageIdentifier")
    private final String imageIdentifier;

    /**
     * Debian architecture identifier strings.
     */
    @Getter
    @JsonProperty(value = "wantedArchitectures")
    private final List<String> wantedArchitectures;

    /**
     * Bending regex-replacement pairs.
     */
    @Getter
    @JsonProperty(value = "bendUrls")
    private final List<UrlBender> bendUrls;

    /**
     * Filled lazily by getBendUrlsCompiled; null means the patterns are not compiled yet. It is
     * kept out of toString and JSON, so it is never printed or serialized.
     */
    @ToString.Exclude
    @JsonIgnore
    private final AtomicReference<LinkedHashMap<Pattern, String>> bendUrlsCache = new AtomicReference<>(null);

    /**
     * Null until the first isValid call, then holds the cached result. It is excluded from
     * toString because isValid itself is included there.
     */
    @ToString.Exclude
    @JsonIgnore
    private final AtomicReference<Boolean> valid = new AtomicReference<>(null);

    /**
     * Deserialisation ctor.
     */
    @JsonCreator(mode = JsonCreator.Mode.DEFAULT)
    public DebBasedContainerImageEntry(@JsonProperty("imageIdentifier") @NonNull String imageIdentifier,
                                       @JsonProperty("wantedArchitectures") @NonNull List<String> wantedArchitectures,
                                       @JsonProperty("bendUrls") List<UrlBender> bendUrls
    ) throws PatternSyntaxException {
        super();
        this.imageIdentifier = imageIdentifier;
        // Defensive copies, so later changes to the caller's lists do not reach this entry. A null
        // wantedArchitectures is rejected by the NonNull check before this point; a null or empty
        // bendUrls becomes the shared empty list.
        this.wantedArchitectures = Collections.unmodifiableList(new ArrayList<>(wantedArchitectures));
        this.bendUrls = bendUrls == null || bendUrls.isEmpty() ?
                Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(bendUrls));
    }

    /**
     * A malformed regex throws PatternSyntaxException here, so it surfaces on the first
     * getBendUrlsCompiled call. Pattern uses identity equality, so two benders with the same regex
     * string stay two separate map entries.
     */
    private LinkedHashMap<Pattern, String> compileBendUrls() {
        LinkedHashMap<Pattern, String> map = new LinkedHashMap<>();

        // Insertion order of the benders is kept.
        for (UrlBender b : bendUrls) {
            map.put(Pattern.compile(b.getRegexPattern()), b.getReplacement());
        }

        return map;
    }

    /**
     * Compiles a LinkedHashMap of all key-value pairs represented by {@link #bendUrls}, where the keys are compiled
     * regex patterns of pairs' regular expression strings, and the values are pairs' replacement strings. The results
     * are cached in this object.
     *
     * @return A LinkedHashMap with compiled keys.
     */
    @JsonIgnore
    public LinkedHashMap<Pattern, String> getBendUrlsCompiled() {
        // Two threads may both compile. compareAndSet keeps only the first map, and the reread
        // below hands every caller that same instance, which is shared and mutable.
        if (bendUrlsCache.get() == null) {
            bendUrlsCache.compareAndSet(null, compileBendUrls());
        }
        return bendUrlsCache.get();
    }

    /**
     * @return A parsed version of the image identifier.
     * @throws RuntimeException If the image identifier is not parsable.
     */
    @JsonIgnore
    public ImageReference getParsedImageReference() throws RuntimeException {
        // The checked parse exception is wrapped so callers need no throws clause. Logging this
        // runs toString, which in turn runs isValid.
        try {
            return ImageReference.parse(getImageIdentifier());
        } catch (InvalidImageReferenceException e) {
            log.error("Could not parse image reference [{}] of entry [{}].", getImageIdentifier(), this, e);
            throw new RuntimeException("Could not parse image reference (see logs for details).", e);
        }
    }

    /**
     * An empty architecture list is only logged. Validity depends solely on the identifier parsing
     * and bendUrls being non-null. Any exception from parsing counts as invalid, not only
     * InvalidImageReferenceException.
     */
    private boolean checkValidity() {
        boolean isValid = true;

        // Logging the identifier only, since toString() calls isValid() and would recurse here.
        if (getWantedArchitectures().isEmpty()) {
            log.debug("No wanted architectures configured for entry [{}].", getImageIdentifier());
        }

        try {
            ImageReference.parse(getImageIdentifier());
        } catch (Exception e) {
            isValid = false;
            if (log.isTraceEnabled()) {
                log.trace("Validation failed for identifier [{}].", getImageIdentifier());
            }
        }

        if (bendUrls == null) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * An entry considered valid indicates, that a later caller might do something with the
     * provided information regarding a container image. An invalid entry most likely provides insufficient data
     * for the resolver.
     * @return true if successfully validated, false otherwise.
     */
    @ToString.Include
    public boolean isValid() {
        // Same lazy pattern as the bender cache. checkValidity may run more than once under
        // contention, but its inputs are final, so every run gives the same answer and the first
        // stored one is returned.
        if (valid.get() == null) {
            valid.compareAndSet(null, checkValidity());
        }
        return valid.get();
    }
}
