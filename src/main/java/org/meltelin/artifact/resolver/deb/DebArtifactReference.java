/*
 * Builds a deb package reference either from a package URL or from explicit parts. Name, version,
 * architecture and namespace are stored only when name, version and namespace are all present;
 * otherwise every field stays null. isValid also requires a non-blank architecture.
 * deriveFileLocation turns a reference into a FileLocation whose ecosystem and resource qualifier
 * encode these fields.
 */
package org.meltelin.artifact.resolver.deb;

import com.github.packageurl.PackageURL;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;

@Slf4j
public class DebArtifactReference {

    public enum DebNamespace {
        DEBIAN, UBUNTU
    }

    @Getter
    private String name = null;

    @Getter
    private String version = null;

    @Getter
    private String architecture = null;

    @Getter
    private DebNamespace namespace = null;

    /**
     * Any rejection returns with all fields still null, so callers detect failure through isValid
     * rather than an exception.
     */
    public DebArtifactReference(PackageURL purl) {
        if (!"deb".equals(purl.getType())) {
            log.error("Purl [{}] isn't a deb purl.", purl);
            return;
        }

        // we do not want spaces in name or version, since we encode a lot of stuff indirectly in a filename by that
        String name = purl.getName();
        String version = purl.getVersion();
        if (name != null && name.contains(" ")) {
            log.warn("Given purl [{}] contains space in name. This is not allowed. Aborting resolution.", purl);
            return;
        }
        if (version != null && version.contains(" ")) {
            log.warn("Given purl [{}] contains space in version. This is not allowed. Aborting resolution.", purl);
            return;
        }

        // A purl without qualifiers is treated as an empty map, so architecture becomes null; that
        // does not reject the purl here, only in isValid.
        final Map<String, String> qualifiers = purl.getQualifiers() == null ? new HashMap<>() : purl.getQualifiers();
        final String architecture = qualifiers.get("arch");

        DebNamespace namespace = null;
        // The namespace is matched case-insensitively against the enum constants, so "ubuntu" maps
        // to UBUNTU. Any other value leaves namespace null, and the purl is then rejected below.
        try {
            namespace = purl.getNamespace() == null ? null : DebNamespace.valueOf(purl.getNamespace().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            // not a recognized namespace
            log.trace("Rejected purl [{}] of incompatible namespace." , purl);
        }

        // All four fields are assigned together or not at all, so a reference never holds a
        // partial set.
        if (name == null || version == null || namespace == null) {
            // no, this is a no-go, even if defining an architecture.
            log.trace("One of name, version, namespace was null: Invalidating due to params [{}], [{}], [{}].",
                    name, version, namespace);
        } else {
            // all good
            this.name = name;
            this.version = version;
            this.architecture = architecture;
            this.namespace = namespace;
        }
    }

    /**
     * Follows the same all-or-nothing rule as the purl constructor, but without the space checks
     * or logging.
     */
    public DebArtifactReference(String name, String version, String architecture, DebNamespace namespace) {

        if (name == null || version == null || namespace == null) {
            // no, this is a no-go, even if defining an architecture.

        } else {
            // all good
            this.name = name;
            this.version = version;
            this.architecture = architecture;
            this.namespace = namespace;
        }
    }

    /**
     * Requires a non-null namespace, since getNamespace().toString() is called directly. For
     * example, curl, 7.88.1, amd64 and DEBIAN give ecosystem "deb-debian" and qualifier
     * "DEBIAN-curl_7.88.1_amd64".
     */
    public FileLocation deriveFileLocation(String filename) {
        final FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem("deb-" + getNamespace().toString().toLowerCase(Locale.ENGLISH));
        fileLocation.setFilename(filename);
        fileLocation.setDispatchName(getName());
        fileLocation.setResourceQualifier(getNamespace().toString() + "-" + getName() + "_" + getVersion() + "_"
                + getArchitecture());
        if (!fileLocation.isValid()) {
            throw new IllegalStateException("File location invalid: " + fileLocation);
        }
        return fileLocation;
    }

    /**
     * Stricter than both constructors: a reference with no arch qualifier, or with an empty name
     * or version, is still built but reported invalid here.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version) && StringUtils.isNotBlank(architecture)
                && namespace != null;
    }

    @Override
    public String toString() {
        return "DebArtifactReference{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", architecture='" + architecture + '\'' +
                ", namespace=" + namespace +
                '}';
    }
}
