/*
 * Parses a downloaded POM with the Maven model reader and writes its coordinates, an ID filename,
 * component name, description, URL and organization into a mutable enrichment set. Group or
 * version missing from the POM are taken from its parent declaration. URL and organization are
 * only added when the artifact does not already carry them. Any failure while reading is logged
 * and reported as false rather than thrown.
 */
package org.meltelin.artifact.resolver.maven;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.Organization;
import org.apache.maven.model.Parent;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.jdom2.JDOMException;
import org.meltelin.artifact.resolver.model.Enrichments;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Artifact.Attribute;

@Slf4j
public class MavenPomAdapter {

    /**
     * Derive descriptor metadata.
     * @param originalArtifact The artifact node to be augmented (model will not be changed)
     * @param mavenArtifactReference ref derived from purl/filename
     * @return boolean denoting whether augmentation was possible
     */
    public boolean augmentLicenseMetaData(Artifact originalArtifact, Enrichments.Mutable enrichmentsInOut,
            MavenArtifactReference mavenArtifactReference, File pomFile) throws IOException, JDOMException {

        // The stream is closed by the try block; any exception inside it, including a malformed
        // POM, is caught below and turns into a false result.
        try (InputStream in = new FileInputStream(pomFile)) {

            // parse the POM model
            Model model = new MavenXpp3Reader().read(in);

            // Coordinates
            String groupId = model.getGroupId();
            // Version and group may be null in a POM that inherits them from its parent.
            String version = model.getVersion();
            String artifactId = model.getArtifactId();
            String packaging = model.getPackaging();

            // Basic Info
            String name = model.getName();
            String description = model.getDescription();


            // Only the missing value is taken from the parent; e.g. a POM without groupId under
            // parent org.x:parent:3 gets group org.x and keeps its own version.
            if (version == null || groupId == null) {
                MavenArtifactReference parentRef = extractParentPom(model);
                if (parentRef != null) {
                    if (version == null) {
                        version = parentRef.getVersion();
                    }
                    if (groupId == null) {
                        groupId = parentRef.getGroupId();
                    }
                }
            }

            enrichmentsInOut.setTypelessEnrichment(Attribute.GROUPID, groupId);

            enrichmentsInOut.setTypelessEnrichment(Attribute.VERSION, version);

            // The reference's type overrides the POM packaging, so packaging "bundle" with
            // reference type "jar" yields an ID ending in ".jar".
            if (StringUtils.isNotBlank(mavenArtifactReference.getType())) {
                packaging = mavenArtifactReference.getType();
            }

            String classifier = mavenArtifactReference.getClassifier();

            // No ID is written when packaging is blank; otherwise e.g. lib, 1.0, "sources", "jar"
            // gives "lib-1.0-sources.jar" and without classifier "lib-1.0.jar".
            if (StringUtils.isNotBlank(packaging)) {
                if (StringUtils.isNotBlank(classifier)) {
                    enrichmentsInOut
                            .setTypelessEnrichment(Attribute.ID, artifactId + "-" + version + "-" + classifier + "." + packaging);
                } else {
                    enrichmentsInOut.setTypelessEnrichment(Attribute.ID, artifactId + "-" + version + "." + packaging);
                }
            }

            enrichmentsInOut.setTypelessEnrichment(Attribute.COMPONENT, name);

            if (description != null) {
                enrichmentsInOut.setTypelessEnrichment("Description", description);
            }

            final String url = model.getUrl();

            // only set the url if the artifact does not provide one
            if (StringUtils.isEmpty(originalArtifact.getUrl())) {
                // The POM URL never replaces a URL the artifact already has.
                enrichmentsInOut.setTypelessEnrichment(Attribute.URL, url);
            }

            Organization organization = model.getOrganization();

            // derive organization details if the artifact does not provide an organization
            if (StringUtils.isEmpty(originalArtifact.get("Organization"))) {
                // the organization's url only stands in where neither the artifact nor the POM gives one
                if (organization != null && StringUtils.isNotEmpty(organization.getUrl())
                        && StringUtils.isEmpty(originalArtifact.getUrl()) && StringUtils.isEmpty(url)) {
                    enrichmentsInOut.setTypelessEnrichment(Attribute.URL, organization.getUrl());
                }
                
                // The organization name is added only under the same condition that the artifact
                // has no Organization value.
                if (organization != null && StringUtils.isNotEmpty(organization.getName())) {
                    enrichmentsInOut.setTypelessEnrichment("Organization", organization.getName());
                }   
            }

            return true;
        } catch (Exception e) {
            log.warn("Could not evaluate POM [{}]: {}", pomFile.getAbsolutePath(), e.getMessage());
            return false;
        }
    }

    /**
     * Returns null when the POM has no parent; otherwise builds a reference through a PURL with
     * packaging "pom". A malformed PURL is rethrown unchecked, which the caller's catch turns into
     * a false result.
     */
    private static MavenArtifactReference extractParentPom(Model model) {
        final Parent parent = model.getParent();
        if (parent != null) {
            try {
                final TreeMap<String, String> qualifiers = new TreeMap<>();
                qualifiers.put("packaging", "pom");
                return MavenArtifactReference.createFromPurl(new PackageURL("maven", parent.getGroupId(), parent.getArtifactId(), parent.getVersion(), qualifiers, null));
            } catch (MalformedPackageURLException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
