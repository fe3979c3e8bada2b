package org.meltelin.artifact.resolver.alpine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.core.inventory.processor.model.Artifact;

@Slf4j
@EqualsAndHashCode
@Getter
public class AlpinePackageReference {

    /**
     * Pattern for identifying Alpine Issue (attribute) on an {@link Artifact}.
     */
    private static final Pattern alpineIssuePattern = Pattern.compile("\\s*Alpine\\s*Linux");
    /**
     * Captures the text inside the last parentheses at the end of the Issue, so "Alpine Linux
     * (3.18)" gives "3.18". Spaces inside the parentheses are kept.
     */
    private static final Pattern alpineVersionPattern = Pattern.compile("[^()]+(?=\\s*\\)\\s*$)");

    /**
     * The fields stay null when the artifact constructor rejects an artifact, and isValid then
     * reports false.
     */
    private String pkgname = null;
    private String pkgver = null;
    private String pkgrel = null;
    private String alpineVersion = null;

    /**
     * Creates an almost-immutable {@link AlpinePackageReference},
     * that contains the relevant information for an Alpine package.
     *
     * @param artifact The {@link Artifact} object to reference. Must be named
     *                 as the pkgname-pkgver-pkgrel of the Alpine package.
     */
    public AlpinePackageReference(Artifact artifact) {
        // Only artifacts of type "package" are parsed. All others leave every field null.
        if (!"package".equals(artifact.get("Type"))) {
            log.trace("Reference initialization rejects artifact [{}] since attr [{}] is expected to be 'package'.",
                    artifact, "Type");
            return;
        }
        String issueText = artifact.get("Issue");
        if (issueText == null) {
            log.trace("Reference initialization rejects artifact [{}] due to missing attribute [{}].",
                    artifact, "Issue");
            return;
        }
        if (!alpineIssuePattern.matcher(issueText).find()) {
            // A missing Alpine marker only logs a warning, because the version is still taken from
            // the trailing parentheses.
            log.warn("Issue of artifact [{}] did not look contain [{}]. Trying anyway.", artifact, alpineIssuePattern.pattern());
        }
        String rawVersion = artifact.getVersion();
        String id = artifact.getId();
        // The id is expected to be "pkgname-version". For id "musl-1.2.4-r2" and version
        // "1.2.4-r2" this gives pkgname "musl", and the -1 drops the joining dash.
        if (id.endsWith(rawVersion)) {
            String pkgname = id.substring(0, id.length() - rawVersion.length() - 1);
            // The last "r" marks the release. In "1.2.4-r2", lastR is 6, so pkgver is "1.2.4" and
            // pkgrel is "2". One separator character before the "r" is assumed.
            int lastR = rawVersion.lastIndexOf("r");
            if (lastR == -1) {
                log.error("Artifact id of [{}] was not formatted with release number in version.", artifact);
                return;
            }
            String pkgver = rawVersion.substring(0, lastR - 1);
            String pkgrel = rawVersion.substring(lastR + 1);
            Matcher alpineVersionMatcher = alpineVersionPattern.matcher(issueText);

            if (!alpineVersionMatcher.find()) {
                log.error("Failed to get alpine version for (supposed alpine package) artifact [{}].", artifact);
                return;
            }

            String alpineVersion = alpineVersionMatcher.toMatchResult().group();
            // All four fields are assigned only after every step has succeeded, so they are either
            // all set or all null.
            this.pkgname = pkgname;
            this.pkgver = pkgver;
            this.pkgrel = pkgrel;
            this.alpineVersion = alpineVersion;
        } else {
            log.error("Artifact id of [{}] did not end with version as this method expects." +
                    " Has the format changed?", artifact);
        }
    }

    /**
     * Derives the {@link FileLocation} of the Alpine package source archive.
     *
     * @return The FileLocation for the source archive of the package.
     */
    public FileLocation deriveFileLocation() {
        // create a FileLocation from this AlpinePackageReference
        FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem("alpine");
        // For musl 1.2.4-r2 on 3.18 this gives "musl-1.2.4-r2.src.tar.gz" and the qualifier
        // "alpine-3.18-musl-1.2.4-r2".
        String filenameNoExtension = getPkgname() + "-" + getPkgver() + "-" + getPkgrel();
        String filename = filenameNoExtension + ".src.tar.gz";
        fileLocation.setFilename(filename);
        fileLocation.setDispatchName(getPkgname());
        fileLocation.setResourceQualifier("alpine-" + getAlpineVersion() + "-" + filenameNoExtension);
        // This throws instead of returning a location that fails its own validity check.
        if (!fileLocation.isValid()) {
            throw new IllegalStateException("File location invalid: " + fileLocation);
        }
        return fileLocation;
    }

    /**
     * @param modifier The modifying suffix for the generated marker.
     * @return A marker filename for the reference and the given modifier.
     */
    public String deriveMarkerFileName(String modifier) {
        // Null fields are written as "null" in the marker name.
        return String.format("%s-%s-%s-%s.marker", pkgname, pkgver, pkgrel, modifier);
    }

    @Override
    public String toString() {
        return "AlpinePackageReference{pkgname='" + pkgname + "', pkgver='" + pkgver + "', pkgrel='" + pkgrel
                + "', alpineVersion='" + alpineVersion + "'}";
    }

    /**
     * The values are not checked here. Callers rely on isValid.
     */
    public AlpinePackageReference(String pkgname, String pkgver, String pkgrel, String alpineVersion) {
        this.pkgname = pkgname;
        this.pkgver = pkgver;
        this.pkgrel = pkgrel;
        this.alpineVersion = alpineVersion;
    }

    /**
     * Checks whether all properties are filled.
     *
     * @return True, if all members are not blank.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(pkgname) && StringUtils.isNotBlank(pkgver) &&
                StringUtils.isNotBlank(pkgrel) && StringUtils.isNotBlank(alpineVersion);
    }

}
