/*
 * Holds the group, name and version of an npm package, read from a package URL or from an
 * inventory Artifact. From these it derives the registry URL path, the tarball file name and the
 * local FileLocation used for storage. When the source is not npm, every coordinate is left null
 * and isValid() reports false, so callers skip the reference.
 */
package org.meltelin.artifact.resolver.npm;

import com.github.packageurl.PackageURL;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Represents an artifact reference to NPM, holding a set of key coordinates (simplified purl).
 */
@Getter
public class NpmArtifactReference {

    private String group;
    private String name;
    private String version;

    public NpmArtifactReference(String group, String name, String version) {
        this.group = group;
        this.name = name;
        this.version = version;
    }

    public NpmArtifactReference(PackageURL packageURL) {
        // The type check ignores case, so "NPM" is accepted; any other type leaves every
        // coordinate null.
        if (packageURL.getType().equalsIgnoreCase("npm")) {
            this.group = packageURL.getNamespace();
            this.name = packageURL.getName();
            this.version = packageURL.getVersion();
        } else {
            this.group = null;
            this.name = null;
            this.version = null;
        }
    }

    public NpmArtifactReference(Artifact artifact) {
        // For artifacts of another type, the constructor returns early and leaves all fields at
        // their default null.
        if (!"nodejs-module".equals(artifact.get("Type"))) return;

        final String id = artifact.getId();
        if (id != null) {

            final int slashEndIndex = id.lastIndexOf("/");

            this.version = artifact.getVersion();

            if (slashEndIndex != -1) {
                this.group = id.substring(0, slashEndIndex);
                // Splits at the last slash and strips "-version" from the name, e.g. id
                // "@scope/pkg-1.2.3" with version "1.2.3" gives group "@scope" and name "pkg";
                // replace removes every occurrence, not just a suffix.
                this.name = id.substring(slashEndIndex + 1).replace("-" + this.version, "");
            } else {
                this.group = null;
                this.name = id.replace("-" + this.version, "");
            }
        } else {
            this.group = null;
            this.name = null;
            this.version = null;
        }
    }

    public String deriveUrlPart() {
        if (StringUtils.isNotEmpty(group)) {
            // E.g. group "@scope", name "pkg", version "1.2.3" gives "@scope/pkg/-/pkg-1.2.3.tgz";
            // without a group the result is "pkg/-/pkg-1.2.3.tgz".
            return String.format("%s/%s/-/%s-%s.tgz", group, name, name, version);
        } else {
            return String.format("%s/-/%s-%s.tgz", name, name, version);
        }
    }

    public boolean isValid() {
        return StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(version);
    }

    public String deriveDownloadFileName() {
        return String.format("%s-%s.tgz", name, version);
    }

    /**
     * Derives the file location information for storing the artifact.
     *
     * @return Returns the file location information.
     */
    public FileLocation deriveFileLocation() {

        final String filename = deriveDownloadFileName();

        FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem("npm");
        fileLocation.setFilename(filename);
        if (StringUtils.isBlank(group)) {
            fileLocation.setResourceQualifier(filename);
        } else {
            // The group prefix keeps scoped and unscoped packages with the same name apart, e.g.
            // "@scope-pkg-1.2.3.tgz" versus "pkg-1.2.3.tgz".
            fileLocation.setResourceQualifier(String.format("%s-%s", group, filename));
        }
        if (StringUtils.isBlank(group)) {
            fileLocation.setDispatchName(name);
        } else {
            fileLocation.setDispatchName(String.format("%s-%s", group, name));
        }
        return fileLocation;
    }
}
