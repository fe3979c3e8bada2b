package org.meltelin.artifact.resolver.golang;

import com.github.packageurl.PackageURL;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable module path and version. Either may be null, so callers should check isValid before
 * using them.
 */
public class GolangModuleReference {

    private static final Logger log = LoggerFactory.getLogger(GolangModuleReference.class);

    public final String path;
    public final String version;

    public GolangModuleReference(String path, String version) {
        this.path = path;
        this.version = version;
    }

    /**
     * Converts a {@link PackageURL} into a golang reference.
     *
     * <p>
     * Example purl:
     *
     * <blockquote><pre>
     * pkg:golang/google.golang.org/genproto#googleapis/api/annotations@v1.0.2
     * </pre></blockquote>
     *
     * <p>
     * Namespace, name and subpath are not processed separately; they are joined with {@code /} (in that order) to
     * form the module path. The version of the purl is used as the module version.
     *
     * <p>
     * If neither namespace nor name is set, path and version remain {@code null} and the reference is not valid.
     *
     * @param purl The PURL to be converted for use with golang module resolution mechanisms.
     */
    public GolangModuleReference(@NonNull PackageURL purl) {
        StringBuilder pathBuilder = new StringBuilder();

        if (StringUtils.isNotEmpty(purl.getNamespace())) {
            pathBuilder.append(purl.getNamespace());
        }

        if (StringUtils.isNotEmpty(purl.getName())) {
            // Without a namespace the name stands alone with no leading slash. Namespace
            // "google.golang.org" and name "genproto" give "google.golang.org/genproto".
            if (pathBuilder.length() != 0) {
                // separate namespace and name
                pathBuilder.append("/");
            }
            pathBuilder.append(purl.getName());
        } else {
            log.debug("Making reference from unusual purl without 'name': [{}].", purl);
        }

        // without any path elements the reference is left empty (and thus invalid).
        if (pathBuilder.length() == 0) {
            log.debug("Refusing ref construction for purl [{}]: no good path elements found for construction.", purl);
            this.path = null;
            this.version = null;
            return;
        }

        // the subpath is appended as is.
        if (StringUtils.isNotBlank(purl.getSubpath())) {
            pathBuilder.append("/").append(purl.getSubpath());
        }

        // The version may still be null or blank here; isValid then reports false.
        this.path = pathBuilder.toString();
        // the purl version is treated as the module version.
        this.version = purl.getVersion();
    }

    /**
     * Checks if path and version are set as expected for processing in the go resolution processes.
     *
     * @return {@code true} when path and version are set; else {@code false}.
     */
    public boolean isValid() {
        // Whitespace-only values count as unset.
        return StringUtils.isNotBlank(path) && StringUtils.isNotBlank(version);
    }

    @Override
    public String toString() {
        return "GolangModuleReference{" +
                "path='" + getPath() + '\'' +
                ", version='" + getVersion() + '\'' +
                '}';
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

}
