package org.meltelin.artifact.resolver.maven;

import com.github.packageurl.PackageURL;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Maven coordinates (group, artifact, version, classifier, type/packaging) of an artifact, together with what was
 * observed of it (file name and hashes). Classifier "NA" (as used by the central index) counts as no classifier.
 */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
public class MavenArtifactReference {

    private static final String CLASSIFIER_NA = "NA";

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String classifier;
    private final String type;
    private final String packaging;

    private final String observedFileName;
    private final String observedSha256;
    private final String observedSha512;

    /**
     * Takes group and version from the artifact and its id as observed file name. Where the id has the form
     * {@code artifactId-version[-classifier].extension}, artifact id, classifier and extension (as packaging) are
     * taken from it.
     */
    public static MavenArtifactReference createFromArtifact(@NonNull Artifact artifact) {
        final String fileName = artifact.getId();
        final String version = artifact.getVersion();

        final MavenArtifactReferenceBuilder builder = builder()
                .groupId(artifact.getGroupId())
                .version(version)
                .observedFileName(fileName)
                .observedSha256(artifact.get(Artifact.Attribute.HASH_SHA256))
                .observedSha512(artifact.get("Hash (SHA-512)"));

        if (fileName != null && StringUtils.isNotBlank(version)) {
            final int versionIndex = fileName.lastIndexOf("-" + version);
            final String rest = versionIndex > 0 ? fileName.substring(versionIndex + version.length() + 1) : "";
            final int dotIndex = rest.indexOf('.');
            if (dotIndex >= 0 && (rest.startsWith(".") || rest.startsWith("-"))) {
                builder.artifactId(fileName.substring(0, versionIndex))
                        .classifier(StringUtils.trimToNull(StringUtils.substring(rest, 1, dotIndex)))
                        .packaging(rest.substring(dotIndex + 1));
            }
        }
        return builder.build();
    }

    /**
     * @return the reference of a maven purl (qualifiers classifier, type and packaging); for any other purl an
     * empty, invalid reference.
     */
    public static MavenArtifactReference createFromPurl(@NonNull PackageURL purl) {
        if (!"maven".equals(purl.getType())) {
            return builder().build();
        }
        final Map<String, String> qualifiers = Objects.requireNonNullElse(purl.getQualifiers(), Collections.emptyMap());
        return builder()
                .groupId(purl.getNamespace())
                .artifactId(purl.getName())
                .version(purl.getVersion())
                .classifier(qualifiers.get("classifier"))
                .type(qualifiers.get("type"))
                .packaging(qualifiers.get("packaging"))
                .build();
    }

    /**
     * @return a copy with the given classifier; a blank one clears it.
     */
    public MavenArtifactReference newWithModulatedClassifier(String classifier) {
        return toBuilder().classifier(StringUtils.isBlank(classifier) ? null : classifier).build();
    }

    /**
     * @return a copy with the given type; a blank one clears it.
     */
    public MavenArtifactReference newWithModulatedType(String type) {
        return toBuilder().type(StringUtils.isBlank(type) ? null : type).build();
    }

    /**
     * @return true when group, artifact and version are non-blank.
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(groupId, artifactId, version);
    }

    /**
     * @return the repository path of the version folder, e.g. {@code org/example/foo/1.0}.
     */
    public String deriveMavenDirectory() {
        return groupId.replace('.', '/') + "/" + artifactId + "/" + version;
    }

    /**
     * @return {@code artifactId-version[-classifier].extension}; the extension is the type, else the packaging,
     * else "jar".
     */
    public String deriveFileName() {
        final boolean hasClassifier = StringUtils.isNotBlank(classifier) && !CLASSIFIER_NA.equals(classifier);
        return artifactId + "-" + version + (hasClassifier ? "-" + classifier : "") + "."
                + StringUtils.firstNonBlank(type, packaging, "jar");
    }

    public FileLocation deriveFileLocation(String ecosystem) {
        final FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem(ecosystem);
        fileLocation.setFilename(deriveFileName());
        fileLocation.setDispatchName(artifactId);
        fileLocation.setResourceQualifier(groupId + "_" + artifactId + "_" + version);
        return fileLocation;
    }

    @Override
    public String toString() {
        return Stream.of(groupId, artifactId, version, classifier, StringUtils.firstNonBlank(type, packaging))
                .map(StringUtils::defaultString)
                .collect(Collectors.joining(":"));
    }
}
