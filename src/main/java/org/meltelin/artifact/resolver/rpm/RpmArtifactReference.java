/*
 * Holds the coordinates of one rpm package (name, version, vendor, architecture or source marker,
 * distro and epoch), built either directly, from an rpm package URL, or from an inventory
 * artifact's attributes. isValid() decides whether the resolver uses a reference at all.
 * deriveFileLocation() turns name and version into the ecosystem, file and dispatch names that the
 * download adapter uses to place files.
 */
package org.meltelin.artifact.resolver.rpm;

import com.github.packageurl.PackageURL;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
@Getter
public class RpmArtifactReference {

    private String name;

    private String version;

    private String vendor;

    /**
     * Comes from the package URL's arch qualifier, or for source references from the parsed source
     * package tag; null makes the adapter use its default architecture.
     */
    private String archOrSource;

    private String distro;

    private String epoch;

    public RpmArtifactReference(String name, String version, String vendor, String archOrSource, String distro, String epoch) {
        this.name = name;
        this.version = version;
        this.vendor = vendor;
        this.archOrSource = archOrSource;
        this.distro = distro;
        this.epoch = epoch;
    }

    /**
     * A package URL of any type other than rpm (compared ignoring case) leaves every field null,
     * so isValid() is false; without qualifiers only name, version and vendor (the namespace) are
     * set.
     */
    public RpmArtifactReference(PackageURL packageURL) {
        if (packageURL.getType().equalsIgnoreCase(PackageURL.StandardTypes.RPM)) {
            name = packageURL.getName();
            version = packageURL.getVersion();
            vendor = packageURL.getNamespace();

            if (packageURL.getQualifiers() != null) {
                archOrSource = packageURL.getQualifiers().get("arch");
                distro = packageURL.getQualifiers().get("distro");
                epoch = packageURL.getQualifiers().get("epoch");
            }
        }
    }

    /**
     * Reads the attributes an rpm artifact carries (as RpmRepositoryAdapter.extractMetaData writes them):
     * Component is the name and "Version-Release" the version. Without a Release the artifact is no rpm
     * and every field stays null, so isValid() is false.
     */
    public RpmArtifactReference(Artifact artifact) {
        final String release = artifact.get("Release");
        if (StringUtils.isNotEmpty(release) && StringUtils.isNotEmpty(artifact.getVersion())) {
            name = artifact.getComponent();
            version = artifact.getVersion() + "-" + release;
            vendor = artifact.get("Vendor");
        }
    }

    /**
     * Only name and version are required; vendor, arch, distro and epoch may be null.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(version);
    }

    /**
     * Filename and resource qualifier are both name-version: name bash and version 5.1-2 give
     * bash-5.1-2, while the dispatch name stays bash.
     */
    public FileLocation deriveFileLocation() {
        FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem("rpm");
        String qualifier = getName() + "-" + getVersion();
        fileLocation.setFilename(qualifier);
        fileLocation.setResourceQualifier(qualifier);
        fileLocation.setDispatchName(getName());
        return fileLocation;
    }
}
