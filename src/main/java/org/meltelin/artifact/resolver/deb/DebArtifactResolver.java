package org.meltelin.artifact.resolver.deb;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.meltelin.artifact.resolver.ArtifactResolver;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.deb.index.packages.DebPackagesIndex;
import org.meltelin.artifact.resolver.deb.index.packages.parser.DebianPackagesEntry;
import org.meltelin.artifact.resolver.deb.index.packages.parser.PackagesEntryParsingException;
import org.meltelin.artifact.resolver.deb.ubuntu.UbuntuLaunchpadAdapter;
import org.meltelin.artifact.resolver.deb.ubuntu.UbuntuPoolAdapter;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolvers;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Resolver implementation for Debian packages.
 *
 * Resolves the binary deb artifacts of Ubuntu packages from the Ubuntu pool and the corresponding
 * source artifacts via Launchpad. The source package of a binary package is looked up in the
 * <code>Packages</code> index or, failing that, read from the control file of the binary deb.
 */
@Slf4j
public class DebArtifactResolver implements ArtifactResolver {

    /**
     * Matches the whole entry name, so only a file named exactly "control", optionally prefixed by
     * dots or slashes (for example "./control"), is accepted, while "md5sums" or "conffiles" are
     * skipped.
     */
    private static final Pattern controlFilePattern = Pattern.compile("[./]*control$");

    private final UbuntuLaunchpadAdapter ubuntuLaunchpadAdapter;
    private final UbuntuPoolAdapter ubuntuPoolAdapter;
    private final DebPackagesIndex debIndex;

    private final DebArtifactResolverConfig resolverConfig;

    /**
     * The Launchpad adapter, packages index and pool adapter are built once here and shared by
     * every resolver this instance creates.
     */
    public DebArtifactResolver(@NonNull DownloadLocation downloadLocation,
                               @NonNull WebAccess webAccess,
                               @NonNull DebArtifactResolverConfig resolverConfig,
                               EnvironmentManager environmentManager
    ) {

        this.ubuntuLaunchpadAdapter = new UbuntuLaunchpadAdapter(downloadLocation, webAccess);

        this.debIndex = new DebPackagesIndex(downloadLocation, webAccess, resolverConfig.getDebIndexConfig(), environmentManager);

        this.resolverConfig = resolverConfig;

        this.ubuntuPoolAdapter = new UbuntuPoolAdapter(
                downloadLocation,
                webAccess,
                resolverConfig.getUbuntuPoolAdapterConfig()
        );
    }

    @Override
    public ArtifactPartResolvers collectResolvers(Artifact artifact) {
        List<ArtifactPartResolver> parts = new ArrayList<>();
        // Any exception, including the RuntimeException raised while reading a deb, is logged and
        // yields no parts at all, not even the binary part.
        try {
            parts.addAll(getArtifactResolverPartsForPurl(artifact));
        } catch (Exception e) {
            log.warn("Unexpected exception while trying to get resolver for [{}]: [{}].", artifact, ExceptionUtils.getStackTrace(e));
        }
        // we currently do not support other strategies such as search by name
        return new ArtifactPartResolvers(parts);
    }


    /**
     * Returns the source ref from the first matching control file in control.tar.gz or
     * control.tar.xz, or null if neither member holds one. Read and parse failures are rethrown
     * unchecked.
     */
    private DebArtifactReference getSourceRefFromDebFile(File debFile, DebArtifactReference binaryRef, String diagnostic) {

        try (InputStream inputStream = Files.newInputStream(debFile.toPath());
             ArArchiveInputStream arInputStream = new ArArchiveInputStream(inputStream) ) {

            ArArchiveEntry arEntry;
            while ((arEntry = arInputStream.getNextEntry()) != null) {

                InputStream decompInputStream;
                // The shield keeps the decompressor, closed together with the tar stream below,
                // from closing the ar stream; without it the next getNextEntry call would fail.
                if(arEntry.getName().equals("control.tar.gz")) {
                    decompInputStream = new GZIPInputStream(
                            CloseShieldInputStream.wrap(arInputStream)
                    );
                }  else if (arEntry.getName().equals("control.tar.xz")) {
                    decompInputStream = new XZCompressorInputStream(
                            CloseShieldInputStream.wrap(arInputStream)
                    );
                } else {
                    // Members such as debian-binary and data.tar.* are skipped, as is a control
                    // archive in any other compression.
                    continue;
                }

                try (TarArchiveInputStream innerTarInputStream = new TarArchiveInputStream(decompInputStream)) {

                    TarArchiveEntry innerTarEntry;
                    while ((innerTarEntry = innerTarInputStream.getNextEntry()) != null) {

                        if (!controlFilePattern.matcher(innerTarEntry.getName()).matches()) {
                            if (log.isTraceEnabled()) {
                                log.trace("Ignoring non-matching file [{}] inside control of [{}] for [{}].",
                                        innerTarEntry.getName(),
                                        debFile,
                                        diagnostic
                                );
                            }
                            continue;
                        }

                        // Reads only the content of the current tar entry, not the rest of the
                        // archive.
                        String controlFileContent = IOUtils.toString(innerTarInputStream, StandardCharsets.UTF_8);

                        DebianPackagesEntry parsedControl = DebianPackagesEntry.parseFromSnippet(controlFileContent, diagnostic);

                        // Mismatches are only logged; the derived ref is still returned.
                        if (!Objects.equals(parsedControl.getVersion(), binaryRef.getVersion())) {
                            log.warn("Parsed control file from, binary ref mismatch field version: [{}] vs [{}] while resolving [{}].",
                                    parsedControl.getVersion(),
                                    binaryRef.getVersion(),
                                    diagnostic
                            );
                        }

                        if (!Objects.equals(parsedControl.getArchitecture(), binaryRef.getArchitecture())) {
                            log.warn("Parsed control file and binary ref mismatch in architecture field: [{}] vs [{}] while resolving [{}].",
                                    parsedControl.getArchitecture(),
                                    binaryRef.getArchitecture(),
                                    diagnostic
                            );
                        }

                        // check that namespace matches ubuntu; for debian this default has to be revised
                        if (binaryRef.getNamespace() != DebArtifactReference.DebNamespace.UBUNTU) {
                            log.debug("Unexpected namespace [{}] (expected [{}]) in ref [{}] while resolving [{}].",
                                    binaryRef.getNamespace().toString(), DebArtifactReference.DebNamespace.UBUNTU,
                                    binaryRef, diagnostic
                            );
                        }

                        // Source name and version come from the control file, but the namespace is
                        // carried over from the binary ref.
                        DebArtifactReference derivedSourceRef = new DebArtifactReference(
                                parsedControl.getSourcePackageName(),
                                parsedControl.getSourcePackageVersion(),
                                parsedControl.getArchitecture(),
                                binaryRef.getNamespace()
                        );

                        log.debug("Derived source ref [{}] from parsed [{}] from deb [{}] of [{}].",
                                derivedSourceRef, parsedControl, debFile.toPath(), diagnostic);
                        return derivedSourceRef;
                    }
                } catch (PackagesEntryParsingException e) {
                    log.warn("Failure to parse control file from deb [{}].", debFile.toPath(), e);
                    // Wrapped unchecked so that it passes the IOException handler below and
                    // reaches the caller.
                    throw new RuntimeException(e);
                }
            }
        } catch (IOException e) {
            log.warn("Exception while trying to read tar [{}] for [{}].", debFile.toPath(), diagnostic);
            log.info("Invalidating marker after read failure for file [{}] while resolving [{}].", debFile.toPath(), diagnostic);
            // The marker is invalidated before rethrowing, so the file is not left marked after a
            // failed read.
            MarkerUtils.invalidateMarkerFor(debFile, diagnostic);
            throw new RuntimeException(e);
        }

        log.debug("Failed derivation from deb [{}] for binary ref [{}] for [{}].",
                debFile.toPath(),
                binaryRef,
                diagnostic);

        return null;
    }

    /**
     * Converts a given binary ref into the source ref from which the binary package
     * is built. This is done by looking up the binary in the packages index and, if no
     * source package is found there, by reading the control file of the binary deb
     * downloaded from the Ubuntu pool.
     *
     * @param binaryPackageRef the reference of the binary package
     * @param diagnostic information used in log messages
     * @return the source package ref derived from the binary ref or <code>null</code>
     */
    public DebArtifactReference getSourcePackageReference(DebArtifactReference binaryPackageRef, String diagnostic) {

        // An invalid ref returns null without touching the index or downloading anything.
        if (!binaryPackageRef.isValid()) {
            return null;
        }

        DebianPackagesEntry packagesEntry = debIndex.lookupNameVersionArch(
                binaryPackageRef.getName(),
                binaryPackageRef.getVersion(),
                binaryPackageRef.getArchitecture()
        );

        // An index entry without a source package name is treated like a miss and falls through to
        // the deb download.
        if (packagesEntry != null && packagesEntry.getSourcePackageName() != null) {
            // reconstruct original upstreamRef as provided in the packages file (redundant information)
            DebArtifactReference sourceRef = new DebArtifactReference(
                    packagesEntry.getSourcePackageName(),
                    packagesEntry.getSourcePackageVersion(),
                    packagesEntry.getArchitecture(),
                    binaryPackageRef.getNamespace()
            );

            // return the origin field as explicitly contained in the package entry
            log.trace("Using source ref [{}] derived from ubuntu 'Packages' file entry [{}] from binary ref [{}].",
                    sourceRef, packagesEntry, binaryPackageRef);
            return sourceRef;
        }

        log.debug("Starting early download to get binary from ubuntu pool for binary ref [{}] for [{}].",
                binaryPackageRef, diagnostic);

        // fall back to reading the control file of the binary deb from the pool
        ResolverResult binaryDebResolverResult = ubuntuPoolAdapter.getBinaryFromPool(binaryPackageRef, null);

        File binaryDeb = binaryDebResolverResult.getResolvedFile();
        // The resolved file may be null or absent when the pool download did not succeed.
        if (binaryDeb != null && binaryDeb.exists()) {
            log.trace("Start reading binary deb [{}] for binary ref [{}] to get source ref for [{}].",
                    binaryDeb.toPath(), binaryPackageRef, diagnostic);
            DebArtifactReference sourceRef = getSourceRefFromDebFile(binaryDeb, binaryPackageRef, diagnostic);
            log.debug("Using source ref [{}] derived from binary deb [{}] from binary ref [{}] of [{}].",
                    sourceRef, binaryDeb.getPath(), binaryPackageRef, diagnostic);
            // This can still be null if the deb holds no usable control file.
            return sourceRef;
        }

        log.debug("Could not resolve source reference for [{}] of [{}].", binaryPackageRef, diagnostic);
        return null;
    }

    /**
     * Creates the resolvers for the binary and source parts of an artifact with a purl of type 'deb'.
     *
     * For ubuntu packages the binary is resolved from the Ubuntu pool and the source is resolved
     * via Launchpad using the derived source package ref. If no source ref can be derived and
     * desperate source resolution is configured, the given package ref is used for the source.
     *
     * @param purl parsed packageURL
     * @param artifact current artifact the dep getting resolved
     * @return the collection of artifact resolvers
     */
    protected Collection<ArtifactPartResolver> getArtifactResolverParts(PackageURL purl, Artifact artifact) {
        // Non-deb purls yield an empty collection and are left to other resolvers.
        if (!"deb".equals(purl.getType())) {
            log.trace("Rejecting artifact [{}] by purl: purl not of type 'deb'", artifact.toString());
            return Collections.emptyList();
        }

        // based on the parsed purl, construct the given package ref
        DebArtifactReference givenPackageRef = new DebArtifactReference(purl);
        if (!givenPackageRef.isValid()) {
            log.debug("The binary reference [{}] derived from parsed purl [{}] is invalid. Aborting.", givenPackageRef, purl);
            return Collections.emptyList();
        }

        final Collection<ArtifactPartResolver> parts = new HashSet<>();

        switch (givenPackageRef.getNamespace()) {
            case UBUNTU:
                final DebArtifactReference sourcePackageRef;

                // A purl with architecture "source" already names the source package, so no lookup
                // or download is needed.
                if ("source".equals(givenPackageRef.getArchitecture())) {
                    sourcePackageRef = givenPackageRef;
                } else {
                    sourcePackageRef = getSourcePackageReference(givenPackageRef, artifact.toString());
                }

                // simple binary resolver
                parts.add(new ArtifactPartResolver(
                        artifact,
                        ArtifactPartType.BINARY_ARTIFACT,
                        () -> ubuntuPoolAdapter.getBinaryFromPool(givenPackageRef, sourcePackageRef),
                        ResolvedArtifactPart::simplePathEnrichment
                ));

                // simple source resolver; if source could not be directly obtained, we fall back if configured
                if (sourcePackageRef != null) {
                    parts.add(new ArtifactPartResolver(
                            artifact,
                            ArtifactPartType.SOURCE_ARTIFACT,
                            () -> ubuntuLaunchpadAdapter.downloadSourceArtifact(sourcePackageRef),
                            ResolvedArtifactPart::simplePathEnrichment
                    ));
                } else {
                    // The fallback passes the binary package ref unchanged to Launchpad as if it
                    // named the source package.
                    if (resolverConfig != null && resolverConfig.isDesperateSourceResolve()) {
                        log.debug("Using desperate resolver using binary ref for sources of [{}]", artifact);
                        // try using given package ref
                        parts.add(new ArtifactPartResolver(
                                artifact,
                                ArtifactPartType.SOURCE_ARTIFACT,
                                () -> ubuntuLaunchpadAdapter.downloadSourceArtifact(givenPackageRef),
                                ResolvedArtifactPart::simplePathEnrichment
                        ));
                    }
                }
                break;
            // Debian namespaces produce no parts, so an empty set is returned.
            case DEBIAN:
                // Not supported
                log.trace("Debian resolver not supported yet.");
                break;
            default:
                log.debug("Type [{}] is not supported by this resolver.", givenPackageRef.getNamespace());
        }

        return parts;
    }

    public Collection<ArtifactPartResolver> getArtifactResolverPartsForPurl(Artifact artifact) {
        // search for correct purl field
        String purlString =  artifact.get(Artifact.Attribute.PURL);
        // An artifact without a purl produces no resolvers and no error entry.
        if (purlString == null) {
            log.trace("Rejecting null purl from artifact [{}].", artifact);
            return Collections.emptyList();
        }

        PackageURL purl;
        try {
            purl = new PackageURL(purlString);
        } catch (MalformedPackageURLException e) {
            log.info("Malformed purl trying to parse purl [{}] of artifact [{}].", purlString, artifact);
            // The failure is recorded on the artifact itself, appended to "Errors" with a newline
            // separator, so it remains visible after the empty result.
            artifact.append("Errors", String.format("[PURL [%s] malformed.]", purlString), "\n");
            return Collections.emptyList();
        }

        return getArtifactResolverParts(purl, artifact);
    }
}
