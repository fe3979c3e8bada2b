package org.meltelin.artifact.resolver.deb.index.urls.dir;

import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.registry.RegistryAliasGroup;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Locates a pre-generated index for an image reference: it allows us to simply get the path or URL of the
 * pre-generated index's location.
 * <p>
 * Note that the path given is a path to the file with the {@code .json.gz} extension appended.
 */
@Slf4j
@EqualsAndHashCode
@ToString
public class PregeneratedListLocator {

    /**
     * Helps to split paths to get path fragments (from user input)
     */
    private final static Pattern slashPattern = Pattern.compile(Pattern.quote("/"));

    /**
     * Appended to the last fragment only, both in file paths and in URIs, e.g. "debian" becomes
     * "debian.json.gz".
     */
    private final static String fileExtension = ".json.gz";

    // fragments of path, e.g. [docker.io] [library] [debian]
    final List<String> elements;

    /**
     * The joined version of the list of {@link #elements}. This is joined with "/" and serves as a unified
     * representation of the passed-in information.
     */
    @Getter
    final String unifiedRepoRef;

    /**
     * Expects an unmodifiable list; equals, hashCode and toString are derived from these fields.
     */
    private PregeneratedListLocator(List<String> elements) {
        this.elements = elements;
        this.unifiedRepoRef = String.join("/", elements);
    }

    /**
     * Only registry and repository are used, so references differing just in tag or digest map to
     * the same locator. For docker.io and repository "library/debian", elements are [docker.io,
     * library, debian] and unifiedRepoRef is "docker.io/library/debian".
     */
    public static PregeneratedListLocator create(ImageReference reference) {
        final String unifiedRegistry;

        // Use a single name for all aliases of docker.io
        String registryString = reference.getRegistry();
        // Any registry whose alias group contains docker.io maps to "docker.io", so its aliases
        // share one path; a null group keeps the registry as given.
        final List<String> aliasGroup = RegistryAliasGroup.getAliasesGroup(registryString);
        if (aliasGroup != null && aliasGroup.contains("docker.io")) {
            unifiedRegistry = "docker.io";
        } else {
            unifiedRegistry = registryString;
        }

        // A mutable ArrayList is required because the repository fragments are appended next.
        List<String> elements = Arrays.stream(slashPattern.split(unifiedRegistry))
                .collect(Collectors.toCollection(ArrayList::new));

        elements.addAll(Arrays.asList(slashPattern.split(reference.getRepository())));
        // Frozen so the elements backing equals and hashCode cannot change after construction.
        elements = Collections.unmodifiableList(elements);

        return new PregeneratedListLocator(elements);
    }

    /**
     * Like {@link Path#resolve(Path)}, but accepts arbitrary many {@code other}s.
     * The file extension is appended to the last fragment.
     */
    protected static <T extends Iterable<String>> Path iteratePathResolve(Path base, T fragments) throws InvalidPathException {
        // Only file systems separating with "/" or "\" are expected; others are merely reported.
        if (!("/".equals(base.getFileSystem().getSeparator()) || "\\".equals(base.getFileSystem().getSeparator()))) {
            log.debug("Filesystem of path [{}] uses unusual and untested primary path separator [{}].",
                    base, base.getFileSystem().getSeparator());
        }

        // Fragments are resolved one at a time so that a failing fragment can be logged before the
        // exception is rethrown unchanged.
        Path tmp = base;
        for (String fragment : fragments) {
            try {
                tmp = tmp.resolve(fragment);
            } catch (InvalidPathException e) {
                log.error("Path resolution failed with fragment [{}], previous path was [{}].", fragment, tmp);
                throw e;
            }
        }

        // The extension is glued onto the final file name rather than resolved as a further
        // element, e.g. "base/docker.io/library/debian" becomes
        // "base/docker.io/library/debian.json.gz".
        tmp = tmp.getParent().resolve(tmp.getFileName() + fileExtension);
        return tmp;
    }

    /**
     * Returns the interpreted path of the underlying "unified" file name
     * relative to the {@code baseDir}.
     */
    public Path asPath(Path baseDir) throws InvalidPathException {
        return iteratePathResolve(baseDir, elements);
    }

    /* **** Utilities for HTTP **** */

    /**
     * Returns the interpreted path of the underlying "unified" file name
     * relative to the {@code baseUrl}.
     *
     * @param baseUrl Base URL that may be augmented with the path of the ref data.
     * @throws MalformedURLException If cannot convert to a URL.
     * @throws URISyntaxException If cannot construct merged URI.
     */
    public URL asUrl(URL baseUrl) throws MalformedURLException, URISyntaxException {
        // Goes through URI so that scheme, user info, port, query and fragment of the base survive
        // the path change.
        return asUri(baseUrl.toURI()).toURL();
    }

    /**
     * Identical to {@link #asUrl(URL)} in semantics but simplifies using strings.
     *
     * @throws MalformedURLException If cannot parse input or output strings as URLs.
     * @throws URISyntaxException If cannot construct merged URI.
     */
    public String asUrlString(String encodedBaseUrl) throws MalformedURLException, URISyntaxException {
        // The input is parsed as a URI first, so it has to be already percent-encoded.
        return asUrl(new URI(encodedBaseUrl).toURL()).toExternalForm();
    }

    public URI asUri(URI baseUri) throws URISyntaxException {
        // Append the elements to the base path, without its trailing slashes
        StringJoiner newPathJoiner = new StringJoiner("/").add(baseUri.getPath().replaceAll("/+$", ""));
        for (String element : elements) {
            newPathJoiner.add(element);
        }

        return new URI(
                baseUri.getScheme(),
                baseUri.getUserInfo(),
                baseUri.getHost(),
                baseUri.getPort(),
                newPathJoiner + fileExtension,
                baseUri.getQuery(),
                baseUri.getFragment()
        );
    }

    /**
     * A uniform reference to a particular list which is not yet guaranteed to exist.
     *
     * @return Get copy of the fragments which form {@link #unifiedRepoRef}.
     */
    public final String[] getRawElements() {
        // Returns a new array each call, so callers can modify it without affecting this locator.
        return elements.toArray(new String[0]);
    }
}
