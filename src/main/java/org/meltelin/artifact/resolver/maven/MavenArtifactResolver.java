/*
 * Builds, for one inventory artifact, a list of deferred resolvers that fetch its POM, binary jar
 * and source jar from Maven repositories, and enriches each result. collectResolvers tries the
 * artifact's PURL attribute first and then its own coordinates, and both paths meet in
 * lookupRepresentativesAndAddResolvers. When coordinates are incomplete, that method may ask the
 * central index by observed filename, keeping only candidates whose published MD5 matches the
 * artifact checksum. One candidate overrides the coordinates, several yield placeholder resolvers
 * that only report the ambiguity, and none keeps the reference as given. Downloads happen later,
 * when a resolver's supplier runs; its enrich callback then hashes the file, may add a PURL and
 * reads POM metadata for descriptors.
 */
package org.meltelin.artifact.resolver.maven;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.JDOMException;
import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.ArtifactIndex;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.maven.env.MavenEnvironmentAdapter;
import org.meltelin.artifact.resolver.maven.index.MavenCentralIndex;
import org.meltelin.artifact.resolver.maven.index.lucene.MavenIndexInitException;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.Enrichments;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.util.FileUtils;

@Slf4j
public class MavenArtifactResolver implements ArtifactResolver {

    /**
     * Receives the same config object, so the repository settings travel with it; its resolve and
     * download methods back the suppliers built below.
     */
    private final MavenRepositoryAdapter repositoryAdapter;
    /**
     * Stays null unless the environment module config is present and enabled and an environment
     * manager was given; resolvers then skip the environment downloads entirely.
     */
    private final MavenEnvironmentAdapter environmentAdapter;

    private final MavenPomAdapter pomAdapter = new MavenPomAdapter();

    private final ArtifactIndex artifactIndex;
    /**
     * Null when no index config is set or when initialization failed;
     * derivePotentialArtifactsFromCentral checks for null and then returns no candidates.
     */
    private MavenCentralIndex mavenCentralIndex;

    public MavenArtifactResolver(DownloadLocation downloadLocation, WebAccess webAccess, ArtifactIndex artifactIndex,
            MavenArtifactResolverConfig config, EnvironmentManager environmentManager) {

        this.repositoryAdapter = new MavenRepositoryAdapter(downloadLocation, webAccess, config);

        this.artifactIndex = artifactIndex;


        // An index that fails to start is logged and left null, so construction still succeeds and
        // only filename lookups are lost.
        if (config != null && config.getMavenCentralIndexConfig() != null) {
            try {
                this.mavenCentralIndex = new MavenCentralIndex(downloadLocation, webAccess,
                        config.getMavenCentralIndexConfig());
            } catch (MavenIndexInitException e) {
                log.error("Could not initialize maven central index. Setting to null.", e);
                this.mavenCentralIndex = null;
            }
        }

        // All four conditions must hold; a config whose module entry exists but is disabled is
        // treated like a missing one.
        if (config != null && config.getMavenEnvironmentModuleConfig() != null && config.getMavenEnvironmentModuleConfig().isEnabled() && environmentManager != null) {
            this.environmentAdapter = new MavenEnvironmentAdapter(downloadLocation, webAccess, environmentManager,
                    config.getMavenEnvironmentModuleConfig());
        } else {
            this.environmentAdapter = null;
        }
    }

    /**
     * Parts from the PURL path are added before those from the coordinate path, and both may run
     * for one artifact, so the returned list can hold several resolvers for the same part type.
     */
    @Override
    public ArtifactPartResolvers collectResolvers(@NonNull Artifact artifact) {

        final ArrayList<ArtifactPartResolver> parts = new ArrayList<>();

        // purl based resolution
        addArtifactResolverPartForPurl(parts, artifact);

        // GAV based resolution
        addArtifactResolverPartForGAV(parts, artifact);

        return new ArtifactPartResolvers(parts);
    }

    private void addArtifactResolverPartForGAV(ArrayList<ArtifactPartResolver> parts, Artifact artifact) {

        // Starts from the coordinates stored on the artifact and lets the index mapping fill in
        // group and artifact when the group is blank.
        final MavenArtifactReference mavenArtifactReference = mapArtifactUsingPurlMapping(artifact, MavenArtifactReference.createFromArtifact(artifact));

        // try to derive from central index
        lookupRepresentativesAndAddResolvers(artifact, parts, mavenArtifactReference);
    }

    /**
     * Returns the original when no other reference is given; otherwise copies the original and
     * replaces only group, artifact and version, so classifier, type, observed filename and
     * observed hashes stay as observed.
     */
    private MavenArtifactReference createWithGavOverride(@NonNull MavenArtifactReference originalRef, MavenArtifactReference overridingRef) {
        if (originalRef == overridingRef || overridingRef == null) {
            // use original
            return originalRef;
        }

        log.debug("Using overridden ref [{}] for given [{}].", overridingRef, originalRef);

        // use overriding weakly
        return originalRef.toBuilder()
                .groupId(overridingRef.getGroupId())
                .artifactId(overridingRef.getArtifactId())
                .version(overridingRef.getVersion())
                .build();
    }

    /**
     * Adds one resolver each for descriptor, binary and source whose supplier returns no file and
     * an error text naming every candidate, e.g. "Ambiguous derivation result ... Found: [2] refs:
     * [...]"; enrich then sees a null file and adds only the empty enrichment set.
     */
    private void addDummyResolvers(Artifact artifact, ArrayList<ArtifactPartResolver> parts, Collection<MavenArtifactReference> derivedReferences, MavenArtifactReference chosenRepresentative) {
        final String errorString = String.format(
                "Ambiguous derivation result for ref [%s]. Found: [%s] refs: [%s].", artifact, derivedReferences.size(), dumpRefsToString(derivedReferences));

        // The linked set keeps the order descriptor, binary, source for the added parts.
        LinkedHashSet<ArtifactPartType> artifactPartTypes = new LinkedHashSet<>(Arrays.asList(ArtifactPartType.DESCRIPTOR, ArtifactPartType.BINARY_ARTIFACT, ArtifactPartType.SOURCE_ARTIFACT));

        for (ArtifactPartType artifactPartType : artifactPartTypes) {
            parts.add(new ArtifactPartResolver(artifact, artifactPartType,
                    () -> new ResolverResult(null, errorString),
                    (resolverResult, partType) -> enrich(new Artifact(artifact), chosenRepresentative, resolverResult, partType)));
        }
    }

    /**
     * Decides between three outcomes by candidate count: one candidate overrides the coordinates,
     * none keeps the given reference, and two or more lead to placeholder resolvers only.
     */
    private void lookupRepresentativesAndAddResolvers(Artifact artifact, ArrayList<ArtifactPartResolver> parts, MavenArtifactReference mavenArtifactReference) {

        Collection<MavenArtifactReference> derivedReferences = derivePotentialArtifactsFromCentral(artifact, mavenArtifactReference);

        // FIXME: split (multifunctional):

        MavenArtifactReference representativeWithGAV;

        // check if we have a unique reference to work with
        if (derivedReferences.size() == 1) {
            // With exactly one element, findFirst yields that element and its group, artifact and
            // version replace the given ones.
            representativeWithGAV = createWithGavOverride(mavenArtifactReference, derivedReferences.stream().findFirst().orElse(null));
        } else {
            representativeWithGAV = mavenArtifactReference;
        }

        // manage ambiguous result set
        if (derivedReferences.size() > 1) {
            // In the ambiguous case the representative is still the unmodified reference and is
            // used only by the enrich callbacks.
            addDummyResolvers(artifact, parts, derivedReferences, representativeWithGAV);
        } else {
            addResolversForRepresentative(artifact, parts, representativeWithGAV);
        }
    }

    private void addResolversForRepresentative(Artifact artifact, ArrayList<ArtifactPartResolver> parts, MavenArtifactReference representativeWithGAV) {
        // A reference that fails isValid adds no parts at all for this path.
        if (!representativeWithGAV.isValid()) {
            return;
        }

        // One instance built from the artifact here is handed to every enrich callback of this
        // representative.
        Artifact clone = new Artifact(artifact);

        // Repository resolvers for descriptor, binary and source come first; each supplier runs
        // only when the resolver is invoked.
        parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.DESCRIPTOR,
                () -> repositoryAdapter.resolvePom(representativeWithGAV),
                (resolverResult, partType) -> enrich(clone, representativeWithGAV, resolverResult, partType)));

        parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.BINARY_ARTIFACT,
                () -> repositoryAdapter.resolveBinaryArtifact(representativeWithGAV),
                (resolverResult, partType) -> enrich(clone, representativeWithGAV, resolverResult, partType)));

        parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARTIFACT,
                () -> repositoryAdapter.resolveSourceArtifact(representativeWithGAV),
                (resolverResult, partType) -> enrich(clone, representativeWithGAV, resolverResult, partType)));

        // Environment resolvers ask for variants of the reference: the POM with no classifier, the
        // binary with classifier and type cleared, and the sources jar with classifier "sources"
        // and type "jar".
        if (environmentAdapter != null) {
            parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.DESCRIPTOR,
                    () -> environmentAdapter.downloadArtifact(representativeWithGAV.newWithModulatedClassifier(null).newWithModulatedType("pom")),
                    (resolverResult, partType) -> enrich(clone, representativeWithGAV, resolverResult, partType)));

            parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.BINARY_ARTIFACT,
                    () -> environmentAdapter.downloadArtifact(representativeWithGAV.newWithModulatedClassifier(null).newWithModulatedType(null)),
                    (resolverResult, partType) -> enrich(clone, representativeWithGAV, resolverResult, partType)));

            parts.add(new ArtifactPartResolver(artifact, ArtifactPartType.SOURCE_ARTIFACT,
                    () -> environmentAdapter.downloadArtifact(representativeWithGAV.newWithModulatedClassifier("sources").newWithModulatedType("jar")),
                    (resolverResult, partType) -> enrich(clone, representativeWithGAV, resolverResult, partType)));
        }
    }

    /**
     * Consults the index mapping for the artifact id, but applies it only when the reference has
     * no group; then group and artifact come from the mapping, and version only if the reference
     * has none. Example: group blank, version "1.2", mapping g:a:2.0 gives g:a:1.2. Otherwise an
     * unchanged copy is returned.
     */
    private @NonNull
    MavenArtifactReference mapArtifactUsingPurlMapping(@NonNull Artifact artifact, @NonNull MavenArtifactReference mavenArtifactReference) {

        // check purl mapping for exact match/identifier
        final MavenArtifactReference mappedReference = artifactIndex.map(artifact.getId());

        if (StringUtils.isBlank(mavenArtifactReference.getGroupId()) && mappedReference != null) {

            final MavenArtifactReference.MavenArtifactReferenceBuilder referenceBuilder = mavenArtifactReference.toBuilder()
                    .groupId(mappedReference.getGroupId())
                    .artifactId(mappedReference.getArtifactId());

            if (StringUtils.isBlank(mavenArtifactReference.getVersion())) {
                referenceBuilder.version(mappedReference.getVersion());
            }

            return referenceBuilder.build();
        }

        return mavenArtifactReference.toBuilder().build();
    }

    /**
     * An artifact without checksum accepts every candidate; one with checksum accepts only
     * candidates whose published MD5 matches.
     */
    private boolean shouldConsiderRepresentative(@NonNull Artifact artifact, @NonNull MavenArtifactReference originalReference, @NonNull MavenArtifactReference representativeReference) {
        // if the artifact does not come with a checksum we consider the representative
        return (artifact.getChecksum() == null) || checksumMatchesPublicMd5(artifact, originalReference, representativeReference);
    }

    private String dumpRefsToString(Collection<MavenArtifactReference> refs) {
        return refs.stream()
                .map(MavenArtifactReference::toString)
                .collect(Collectors.joining(", "));
    }

    /**
     * Because && binds tighter than ||, the lookup is skipped when group and version are both set,
     * when no filename was observed, or when no index exists. Candidates for the filename are then
     * filtered by checksum.
     */
    private @NonNull Collection<MavenArtifactReference> derivePotentialArtifactsFromCentral(Artifact artifact,
            MavenArtifactReference mavenArtifactReference) {

        // if group and version are already known, the filename is missing,
        // or the central index was not set up, we return
        if (StringUtils.isNotBlank(mavenArtifactReference.getGroupId())
                && StringUtils.isNotBlank(mavenArtifactReference.getVersion())
                || StringUtils.isBlank(mavenArtifactReference.getObservedFileName())
                || mavenCentralIndex == null) {
            return Collections.emptyList();
        }

        final String observedFileName = mavenArtifactReference.getObservedFileName();
        // Filenames of four characters or fewer are never queried; "a.jar" has five and is, "ab.j"
        // has four and is not.
        final int minFilenameLengthLimit = 4;

        // NOTE: only query the index if the filename exceeds the length limit
        if (observedFileName.length() > minFilenameLengthLimit) {
            // check if filename is known in index
            final Collection<MavenArtifactReference> matchedRepresentatives = mavenCentralIndex.getReferenceRepresentativesByFilename(observedFileName);

            if (!matchedRepresentatives.isEmpty()) {
                log.debug("[Filename], [(comma-separated) matched representatives]: [{}], [{}]",
                        observedFileName, dumpRefsToString(matchedRepresentatives));
            }

            // The filter runs once per candidate, so an artifact with a checksum triggers one
            // checksum download per candidate.
            return matchedRepresentatives.stream()
                    .filter(repRef -> shouldConsiderRepresentative(artifact, mavenArtifactReference, repRef))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * toString gives the lowercase name used as the checksum file suffix, e.g. MD5 becomes "md5".
     */
    @SuppressWarnings("unused")
    private enum ChecksumType {
        MD5, SHA256, SHA512;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Rejects the candidate unless the trimmed observed checksum is exactly 32 characters, so a
     * 64-character SHA-256 value never matches here.
     */
    private boolean checksumMatchesPublicMd5(Artifact artifact, MavenArtifactReference mavenArtifactReference, MavenArtifactReference repRef) {
        final String observedMd5 = artifact.getChecksum().trim();

        // validate that the observed md5 hash has the correct length for md5 hashes
        if (observedMd5.length() != 32) {
            log.error("Input hash not of size 32 for: reference [{}], md5 [{}].", mavenArtifactReference, observedMd5);
            return false;
        }

        // resolve representative hash
        final String publicChecksum = download(mavenArtifactReference, repRef, ChecksumType.MD5);
        // No published checksum means the candidate is rejected rather than accepted.
        if (publicChecksum == null) return false;

        // ensure both hashes are equal
        return StringUtils.startsWithIgnoreCase(publicChecksum, observedMd5);
    }

    /**
     * Derives the checksum file's reference from the candidate: its classifier becomes "" when
     * null or "NA", and its type is the first non-blank of the original reference's packaging, its
     * type, or "jar", plus the suffix. Example: packaging blank and type "jar" gives "jar.md5".
     */
    private String download(MavenArtifactReference mavenArtifactReference, MavenArtifactReference repRef, ChecksumType type) {
        // derive the reference of the checksum file (e.g. jar.md5)
        final MavenArtifactReference hashRef = repRef
                .newWithModulatedClassifier(toEmptyStringIfNullOrNA(repRef.getClassifier()))
                .newWithModulatedType(String.format("%s.%s",
                        StringUtils.firstNonBlank(mavenArtifactReference.getPackaging(), mavenArtifactReference.getType(), "jar"),
                        type));

        // attempt to resolve the hash artifact
        final File md5HashFile = repositoryAdapter.downloadArtifact(hashRef);

        // A missing checksum file yields null, which checksumMatchesPublicMd5 treats as a
        // mismatch.
        if (md5HashFile == null) {
            log.debug("Could not download md5 file for reference [{}].", mavenArtifactReference);
            return null;
        }

        // Read errors are swallowed and also yield null; trimming removes the trailing newline
        // before the prefix comparison.
        try {
            return FileUtils.readFileToString(md5HashFile, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "NA" is treated the same as having no classifier.
     */
    private String toEmptyStringIfNullOrNA(String classifier) {
        return (classifier == null || "NA".equals(classifier)) ? "" : classifier;
    }

    /**
     * Builds the enrichments for one resolved part: without a file only the empty set for the part
     * type is returned, otherwise path and SHA-256/SHA-512 hashes are always recorded. A PURL is
     * added only on hash match, and descriptors are parsed for metadata.
     */
    private ResolvedArtifactPart enrich(Artifact cloneOfArtifact, MavenArtifactReference mavenArtifactReference, ResolverResult resolverResult, ArtifactPartType partType) {
        final File resolvedFile = resolverResult.getResolvedFile();

        Enrichments.Mutable enrichments = Enrichments.create(partType);
        if (resolvedFile != null) {
            enrichments.setEnrichment("Path", resolvedFile.getAbsolutePath());
            final String fileHashSHA256 = FileUtils.computeSHA256Hash(resolvedFile);
            final String fileHashSHA512 = FileUtils.computeSHA512Hash(resolvedFile);
            enrichments.setEnrichment("Hash (SHA-256)", fileHashSHA256);
            enrichments.setEnrichment("Hash (SHA-512)", fileHashSHA512);

            // add purl-enrichment on successful match against an observed hash and when purl could be created
            if (fileHashSHA256.equals(mavenArtifactReference.getObservedSha256()) || fileHashSHA512.equals(mavenArtifactReference.getObservedSha512())) {
                final String nullablePurl = createPurlFromReferenceOrNull(mavenArtifactReference);

                if (nullablePurl != null) {
                    enrichments.setTypelessEnrichment("PURL", nullablePurl);
                }
            }

            // augment license information
            if (ArtifactPartType.DESCRIPTOR.equals(partType)) {
                // POM parsing works on the shared artifact instance and writes into the same
                // enrichment set, so anything added before a failure stays.
                try {
                    pomAdapter.augmentLicenseMetaData(cloneOfArtifact, enrichments, mavenArtifactReference,
                            resolvedFile);
                } catch (IOException | JDOMException e) {
                    log.warn("Cannot resolve descriptor of [{}].", resolvedFile.getAbsolutePath());
                }
            }
        }

        // The mutable set is frozen here, after all enrichments for this part are written.
        return new ResolvedArtifactPart(partType, enrichments.freeze(), resolverResult);
    }

    private String createPurlFromReferenceOrNull(MavenArtifactReference mavenArtifactReference) {
        final TreeMap<String, String> qualifiers = new TreeMap<>();
        if (mavenArtifactReference.getClassifier() != null) {
            qualifiers.put("classifier", mavenArtifactReference.getClassifier());
        }
        if (mavenArtifactReference.getType() != null) {
            qualifiers.put("type", mavenArtifactReference.getType());
        }
        try {
            return new PackageURL("maven",
                    mavenArtifactReference.getGroupId(),
                    mavenArtifactReference.getArtifactId(),
                    mavenArtifactReference.getVersion(),
                    qualifiers,
                    "").toString();
        } catch (MalformedPackageURLException e) {
            return null;
        }
    }

    /**
     * Derive additional resolver parts based on the purl.
     */
    private void addArtifactResolverPartForPurl(ArrayList<ArtifactPartResolver> parts, Artifact artifact) {
        // check if purl is known
        final String purl = artifact.get("PURL");

        // An empty or absent PURL adds nothing on this path; the coordinate path in
        // collectResolvers still runs.
        if (!StringUtils.isEmpty(purl)) {
            try {
                lookupRepresentativesAndAddResolvers(artifact, parts, MavenArtifactReference.createFromPurl(new PackageURL(purl)));
            } catch (MalformedPackageURLException e) {
                // A malformed PURL adds no parts and is recorded on the artifact's Errors
                // attribute, separated from earlier entries by a newline.
                artifact.append("Errors", String.format("[PURL [%s] malformed.]", purl), "\n");
            }
        }
    }
}
