package org.meltelin.artifact.resolver.deb.ubuntu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.meltelin.artifact.resolver.ResolverResult;
import org.meltelin.artifact.resolver.deb.ControlFileSourceReference;
import org.meltelin.artifact.resolver.deb.DebArtifactReference;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.generic.utils.MarkerQueryResult;
import org.meltelin.artifact.resolver.generic.utils.MarkerUtils;
import org.meltelin.artifact.resolver.model.DownloadLocation;

/**
 * Resolve source artifacts for ubuntu, using launchpad as a source of truth.
 */
@Slf4j
public class UbuntuLaunchpadAdapter extends AbstractDownloadingAdapter {

    /**
     * Only lowercase hex matches. A non-matching value is only warned about, not rejected.
     */
    protected final Pattern lowerHexPattern = Pattern.compile("[0-9a-f]+");

    /**
     * Only unsigned decimal digits match, so a signed or empty size value triggers the warning.
     */
    protected final Pattern sizePattern = Pattern.compile("[0-9]+");

    /**
     * Without UNICODE_CHARACTER_CLASS, this matches the ASCII controls 0x00–0x1F and 0x7F, which
     * include tab, CR and LF.
     */
    protected final Pattern controlCharacter = Pattern.compile("\\p{Cntrl}");

    /**
     * @param downloadLocation
     *            the download location. Can be {@code null}.
     * @param webAccess The web access.
     */
    public UbuntuLaunchpadAdapter(DownloadLocation downloadLocation, WebAccess webAccess) {
        super(downloadLocation, webAccess);
    }


    /**
     * Get the names of all files from a DSC format input control file. Additionally, read checksums.
     * <p>
     * Does not perform checksum checks itself.
     * </p>
     * Fails fast (return {@code null}) for broken files.
     *
     * @param dscFile the given DSC format input control file. Must not be {@code null}.
     * @return the result of the listing or {@code null}, if the control file is broken.
     */
    public List<ControlFileSourceReference> getFilesFromControlFile(@NonNull File dscFile) {
        // Technically, empty fields are not permitted, but tolerated.

        // map types (like md5) to strings representing list lines
        // (list lines would be separated by newline in the file)
        Map<String, List<String>> typesToLines = new HashMap<>();
        try {
            String currentField = null;
            boolean skipAfterSignatureStart = false;
            long lineCount = 0;
            // Input that is not valid UTF-8 throws an IOException here. It is rethrown as a
            // RuntimeException and caught by the general handler in downloadSourceArtifact.
            for (String line : Files.readAllLines(dscFile.toPath(), StandardCharsets.UTF_8)) {
                lineCount++;

                if (StringUtils.isBlank(line)) {
                    continue;
                }
                String lineContent;
                // A continuation line loses exactly one leading space or tab. The rest is trimmed
                // when it is stored.
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    // part of what is being read
                    lineContent = line.substring(1);
                    // weird constructs are checked later
                } else {
                    // now, there needs to be a colon
                    if (!line.contains(":")) {
                        // Blank lines are counted too, so the BEGIN line is only skipped when it
                        // is the very first physical line of the file.
                        if (lineCount == 1 && line.trim().equals("-----BEGIN PGP SIGNED MESSAGE-----")) {
                            log.trace("Skipping begin PGP signed message line while parsing.");
                            continue; // skip a line only here, not in signature block
                        }
                        // Only lines without a colon reach this skip. A line with a colon inside
                        // the signature block, or the "Hash:" header after the signed-message
                        // line, is parsed as an ordinary field. Such fields are ignored, because
                        // only "checksums-*" and "files" are collected.
                        if (skipAfterSignatureStart || line.trim().contains("-----BEGIN PGP SIGNATURE-----")) {
                            // The flag stays set until a line containing the END marker is seen.
                            // If BEGIN and END are on the same line, the flag ends up false.
                            skipAfterSignatureStart = !line.trim().contains("-----END PGP SIGNATURE-----");
                            continue;
                        }
                        // non-empty line that doesn't contain colon while not on an always empty first line
                        // weird case
                        if (currentField == null) {
                            log.warn(
                                    "A line [{}] in [{}] didn't start with space or tab but didn't contain colon: [{}].",
                                    lineCount, dscFile, line);
                        } else {
                            log.warn(
                                    "A line [{}] after [{}] in [{}] didn't start with space or tab but didn't contain colon: [{}].",
                                    lineCount, currentField, dscFile, line);
                        }
                    }
                    // header line
                    // not part of what is being read
                    int colonIndex = line.indexOf(':');
                    // A line that starts with a colon, or a non-indented line with no colon at
                    // all, ends parsing. Whatever was collected before that line is still used.
                    if (colonIndex <= 0) {
                        // fail fast
                        // not for weird code paths like supposed to start with spaces but something else
                        // but weird header (detected later)
                        // well, the sanity check of the content is optimistic, but oh well
                        break;
                    }

                    currentField = line.substring(0, colonIndex);
                    lineContent = line.substring(colonIndex + 1);
                }

                // This is reached by a continuation line that comes before any field.
                if (currentField == null) {
                    // weird code path, as the check above on non-colon lines etc. might have found something bad
                    log.warn("No field before value [{}].", line);
                    continue;
                }

                // handle the line content
                if (currentField.toLowerCase(Locale.ENGLISH).startsWith("checksums-")) {
                    // The substring index is taken from the original-case name. This works because
                    // lowercasing ASCII in Locale.ENGLISH keeps the length. For example,
                    // "Checksums-Sha256" gives "sha256".
                    String hashType = currentField.toLowerCase(Locale.ENGLISH)
                            .substring(currentField.indexOf("-") + 1).trim();
                    if (StringUtils.isNotBlank(lineContent.trim())) {
                        typesToLines.computeIfAbsent(hashType, key -> new ArrayList<>())
                                .add(lineContent.trim());
                    }
                }
                // When both "Files" and "Checksums-Md5" are present, their lines go into the same
                // "md5" list. The same file then gets a second md5 value, and the
                // duplicate-checksum warning below fires.
                if (currentField.toLowerCase(Locale.ENGLISH).equals("files")) {
                    // The type indicated here is md5. (work against alias confusion)
                    if (StringUtils.isNotBlank(lineContent.trim())) {
                        typesToLines.computeIfAbsent("md5", key -> new ArrayList<>())
                                .add(lineContent.trim());
                    }
                }
            }
        } catch (IOException e) {
            // handle this until there is a better idea of how to do it
            throw new RuntimeException(e);
        }

        // filename to source reference
        Map<String, ControlFileSourceReference> sourceReferenceMap = new HashMap<>();
        // The type order comes from a HashMap. The size stored for a file comes from whichever
        // type's line creates its reference first, and the order of the returned list is
        // unspecified.
        for (Map.Entry<String, List<String>> entry : typesToLines.entrySet()) {
            for (String line : entry.getValue()) {
                // The line is stripped and then split on single spaces, so two spaces in a row
                // produce an empty field and the line is dropped by the length check. For example,
                // "abc123 1024 foo_1.0.orig.tar.gz" gives hash "abc123", size "1024" and filename
                // "foo_1.0.orig.tar.gz".
                String[] splitLine = StringUtils.strip(line).split(" ");
                if (splitLine.length != 3) {
                    log.error("Line [{}] split (around space) into [{}] (not three) fields.",
                            line, splitLine.length);
                    continue;
                }
                String hashValue = splitLine[0];
                if (!lowerHexPattern.matcher(hashValue).matches()) {
                    log.warn("Hash value [{}] from dcs [{}] does not look hexadecimal.",
                            hashValue, dscFile);
                }
                String sizeString = splitLine[1];
                if (!sizePattern.matcher(sizeString).matches()) {
                    log.warn("Size value [{}] from line [{}] of type [{}] from dcs [{}] doesn't look like an integer.",
                            sizeString, line, entry.getKey(), dscFile);
                }
                int sizeInt;
                try {
                    sizeInt = Integer.parseInt(sizeString);
                } catch (NumberFormatException e) {
                    // A size of -1 means "unknown". It covers non-numeric values and values beyond
                    // the int range, and the size check in downloadSourceArtifact skips it.
                    sizeInt = -1;
                }
                String filename = splitLine[2];
                // disallow some weird content, getting close to injections
                // new lines, multiple spaces in one line, control characters (main concern: new line)
                if (filename.contains("\n") || filename.contains("\r") || filename.contains(" ") || controlCharacter.matcher(filename).find()) {
                    // not ok - failfast
                    log.warn("Filename value [{}] from line [{}] of type [{}] from dcs [{}] contains unusual content.",
                            filename, line, entry.getKey(), dscFile);
                    // One bad filename rejects the whole control file, not just that line. Callers
                    // treat null as a broken file.
                    return null;
                }
                ControlFileSourceReference reference = sourceReferenceMap.get(filename);
                if (reference == null) {
                    reference = new ControlFileSourceReference(filename, sizeInt);
                    sourceReferenceMap.put(filename, reference);
                }

                // A non-null return means the same type already had a value for this file. The
                // newer value is the one passed in, and the older one is returned.
                String previousHashValue = reference.addChecksum(entry.getKey(), hashValue);
                if (previousHashValue != null) {
                    log.warn("Oddity: Duplicate checksum of type [{}] with values [{}], [{}]. Might indicate error.",
                            entry.getKey(), hashValue, previousHashValue);
                }

            }
        }

        return new ArrayList<>(sourceReferenceMap.values());
    }

    /**
     * Create the URL for Launchpad to load a source file from, given a filename.
     *
     * @param reference the reference to derive the URL from
     * @param filename  the given file to get from launchpad
     * @return the launchpad URL for the given file
     */
    protected String getLaunchpadUrl(DebArtifactReference reference, String filename) {
        StringJoiner dscUrlJoiner = new StringJoiner("/");
        // maybe distinction between ubuntu and kubuntu is helpful
        // (distinction between main, universe, etc. can be left out as nodists)
        // {base}/{namespace}/+archive/primary/+sourcefiles/{pkg}/{ver}/{filename}
        dscUrlJoiner.add("https://launchpad.net/ubuntu/+archive/primary/+sourcefiles");
        // Name, version and filename are joined with "/" as given, without any encoding. For
        // example, the result is ".../+sourcefiles/foo/2.3-4ubuntu1/foo_2.3-4ubuntu1.dsc".
        dscUrlJoiner.add(reference.getName());
        dscUrlJoiner.add(reference.getVersion());
        dscUrlJoiner.add(filename);
        return dscUrlJoiner.toString();
    }

    /**
     * Download the DSC file for the given reference and the package name.
     * Does not modify the name_version format already responsibly committed to.
     *
     * @param reference      the given reference to derive the download location and marker file from
     * @param dscFilename the DSC filename to construct the full URL from
     * @return the downloaded dsc file or {@code null} if it could not be downloaded
     */
    protected File downloadDscFile(DebArtifactReference reference, String dscFilename) {
        FileLocation fileLocation = reference.deriveFileLocation(dscFilename);
        File file = deriveDownloadFile(fileLocation);
        // keep base name in file consistent, so that dsc files can be reliably detected
        File dscMarkerFile = deriveMarkerFile(fileLocation, "ubuntu_" + dscFilename);
        String dscUrl = getLaunchpadUrl(reference, dscFilename);
        return MarkerUtils.attemptDownload(dscMarkerFile, reference.toString(),
                () -> GenericUtils.downloadFile(getWebAccess(), dscUrl, file, reference.toString()));
    }

    /**
     * Download the given source file from launchpad to somewhere local, based on the reference.
     *
     * @param reference      the given reference to derive the download location and marker file from
     * @param sourceFilename the filename of the sources file to be downloaded
     * @return the downloaded file or {@code null} if it could not be downloaded
     */
    protected File downloadSourceFile(DebArtifactReference reference, String sourceFilename) {
        FileLocation fileLocation = reference.deriveFileLocation(sourceFilename);
        File file = deriveDownloadFile(fileLocation);
        // This uses the same marker naming scheme as the dsc download, keyed by the source
        // filename.
        File markerFile = deriveMarkerFile(fileLocation, "ubuntu_" + sourceFilename);
        String fileUrl = getLaunchpadUrl(reference, sourceFilename);
        return MarkerUtils.attemptDownload(markerFile, reference.toString(),
                () -> GenericUtils.downloadFile(getWebAccess(), fileUrl, file, reference.toString()));
    }

    /**
     * Ensure that a previous result file still exists.
     * In case of a problem, returns {@code false}. Also logs something.
     *
     * @param fileToCheck a given file to check for existence (expected to be a regular, non-empty
     *                        file)
     * @param correspondingMarker the marker file to check. Just for logging to connect things.
     * @param reference             the reference to which this helper method is used
     * @return that sanity checks were passed
     */
    public static boolean sanityCheckOutputExists(@NonNull File fileToCheck, File correspondingMarker, DebArtifactReference reference) {
        try {
            // Both a missing file and a zero-length file fail this check.
            if (!fileToCheck.exists() || !Files.isRegularFile(fileToCheck.toPath()) ||
                    Files.size(fileToCheck.toPath()) <= 0) {
                log.warn("Previous output file [{}] of marker [{}] for ref [{}] failed sanity checks. " +
                        "Using anyway. Consider removal of its marker and output.", fileToCheck, correspondingMarker, reference);
                return false;
            }
        } catch (IOException e) {
            // IOException indicates a problem with file system access. Can't normally occur for files.
            log.trace("IOException while sanity checking existence of file [{}].", fileToCheck);
            return false;
        }
        return true;
    }

    /**
     * Given downloaded files, repackage them to zip and store at the target file.
     * Pre-existing target files are destroyed/overwritten.
     *
     * @param reference   the reference to which this helper method is used
     * @param targetFilename the target destination of the zip file
     * @param srcReferences the list of source references to build the source zip file from
     * @param sourceRefToFile a map ot source references to known files to load sources from
     * @return the file written if the repackage successfully took place, or the target file was already available.
     *   Might return {@code null} of repackage fails.
     */
    public File repackageSourcesToZip(
            @NonNull DebArtifactReference reference,
            @NonNull String targetFilename,
            @NonNull List<ControlFileSourceReference> srcReferences,
            @NonNull HashMap<ControlFileSourceReference, File> sourceRefToFile) {
        log.debug("Beginning repackage of sources for [{}] to [{}].", reference, targetFilename);

        FileLocation fileLocation = reference.deriveFileLocation(targetFilename);
        File file = deriveDownloadFile(fileLocation);
        File markerFile = MarkerUtils.deriveMarkerFileFromDestination(file);

        // check the marker file being older than any parts
        for (ControlFileSourceReference sourceReference : srcReferences) {
            File sourceFile = sourceRefToFile.get(sourceReference);
            // check "up to date"ness by mtime
            if (sourceFile.lastModified() >= file.lastModified()) {
                log.debug("Invalidating repackaged file [{}] since source [{}] was newer while resolving [{}].",
                        file.toPath(), sourceFile.getPath(), reference);
                // invalidate markerFile and file
                if (markerFile.exists() && !markerFile.delete()) {
                    log.warn("Could not delete marker file [{}] for repackaged sources while resolving [{}].",
                            markerFile.toPath(), reference);
                }
                if (file.exists() && !file.delete()) {
                    log.warn("Could not delete repackage file [{}] while resolving [{}].", file.toPath(), reference);
                }
            }
        }

        // check marker
        MarkerQueryResult queryResult = MarkerUtils.queryMarker(markerFile, reference.toString());
        if (queryResult.getFoundTarget() != null) {
            return queryResult.getFoundTarget();
        }
        if (queryResult.isAttemptedRecently()) {
            log.info("Skipping repackage of sources [{}]. Recent attempt failed: [{}].", reference, file.getPath());
            return null;
        }

        // The marker is touched before any bytes are written. Success is recorded only by
        // markSuccess, after every entry has been closed.
        MarkerUtils.touchMarker(markerFile, reference.toString());

        // do the actual work
        try (OutputStream outputStream = Files.newOutputStream(
                file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 65536);  // 64 KiB
             ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream, StandardCharsets.UTF_8)) {
            // The deflate level ranges from 0 to 9. Level 4 trades some compression for speed.
            zipOutputStream.setLevel(4); // ok trade off?

            // iterate list of source refs
            // maybe allow incomplete packages and have users check sbom artifacts?
            for (ControlFileSourceReference sourceReference : srcReferences) {
                File sourcePart = sourceRefToFile.get(sourceReference);
                // critical paths from here (may fail at any time, so additional checks)
                if (!sanityCheckOutputExists(sourcePart, null, reference)) {
                    log.error("Shouldn't happen: source part [{}] of ref [{}] doesn't exist. Code shouldn't get here.",
                            sourcePart, reference);
                    return null;
                }
                // Entries are named after the control-file filename, not the local download path,
                // and are written in srcReferences order.
                zipOutputStream.putNextEntry(new ZipEntry(sourceReference.getName()));
                try (InputStream inputStream = Files.newInputStream(sourcePart.toPath())) {
                    // Comparing the copied byte count with the size on disk catches a part that
                    // changed length during the copy.
                    long written = IOUtils.copyLarge(inputStream, zipOutputStream);
                    if (written != Files.size(sourcePart.toPath())) {
                        throw new IOException("Failure to copy: input part size and output size differ.");
                    }
                } catch (IOException e) {
                    log.error("Failed to write source file [{}] to zip at [{}] for package [{}].",
                            sourcePart, file, reference);
                    return null;
                }
                zipOutputStream.closeEntry();
            }

            // write marker file (repackaging worked)
            MarkerUtils.markSuccess(file, markerFile, reference.toString());
            return file;

        } catch (IOException e) {
            log.warn("Failed to create source archive due to exception: [{}]", ExceptionUtils.getStackTrace(e));
            // try: delete partially written file
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException e2) {
                log.error("Couldn't delete partially written file at [{}]: [{}]", file, ExceptionUtils.getStackTrace(e2));
            }
            return null;
        }

    }

    /**
     * Check all given checksums (if any) against the file, invalidate marker for wrong checksum.
     *
     * @param sourceRef a given source reference to perform checksum checks for
     * @param sourceFile the file to do the checks with. the file must exist -> if the file doesn't exist, it will not match checks.
     * @param ref the reference for which checksums are checked, so that they can be connected
     * @return if all checks were ok. Regular {@code false} if inputs/file don't check out.
     */
    public boolean checksumOk(
            @NonNull ControlFileSourceReference sourceRef,
            @NonNull File sourceFile,
            @NonNull DebArtifactReference ref) {
        boolean allMatch = true;
        if (sourceRef.getChecksumTypes().isEmpty()) {
            log.warn("No checksums to check for file [{}] of sourceRef [{}] of ref [{}].", sourceFile, sourceRef, ref);
        }
        for (String checksumType : sourceRef.getChecksumTypes()) {
            // Each checksum type opens a fresh stream, because computing a digest consumes the
            // stream.
            try (InputStream inputStream = Files.newInputStream(sourceFile.toPath())) {
                switch (checksumType) {
                    case "sha256":
                        // DigestUtils returns lowercase hex. The expected value is compared as
                        // stored, so it must be lowercase to match.
                        boolean sha256Matches = DigestUtils.sha256Hex(inputStream)
                                .toLowerCase(Locale.ENGLISH).equals(sourceRef.getChecksum(checksumType));
                        allMatch &= sha256Matches;
                        if (!sha256Matches) {
                            log.warn("Sha256 checksum of [{}] does not match expected [{}].",
                                    sourceFile, sourceRef.getChecksum("sha256"));
                        }
                        break;
                    case "sha1":
                        boolean sha1Matches = DigestUtils.sha1Hex(inputStream)
                                .toLowerCase(Locale.ENGLISH).equals(sourceRef.getChecksum(checksumType));
                        allMatch &= sha1Matches;
                        if (!sha1Matches) {
                            log.warn("Sha1 checksum of [{}] does not match expected [{}].",
                                    sourceFile, sourceRef.getChecksum("sha1"));
                        }
                        break;
                    case "md5":
                        boolean md5Matches = DigestUtils.md5Hex(inputStream)
                                .toLowerCase(Locale.ENGLISH).equals(sourceRef.getChecksum(checksumType));
                        allMatch &= md5Matches;
                        if (!md5Matches) {
                            log.warn("Md5 checksum of [{}] does not match expected [{}].",
                                    sourceFile, sourceRef.getChecksum("md5"));
                        }
                        break;
                    // An unsupported type is only logged and leaves allMatch unchanged. A
                    // reference with no types, or only unknown types, therefore returns true.
                    default:
                        log.warn("Can't handle checksum type [{}] in [{}] yet.",
                                checksumType, this.getClass().getSimpleName());
                        break;
                }
            } catch (IOException e) {
                // doesn't turn things green
                allMatch = false;
                log.warn("IOException while checking checksums for file [{}] of source ref [{}] of ref [{}] : [{}]",
                        sourceFile, sourceRef, ref, ExceptionUtils.getStackTrace(e));

            }
        }
        if (!allMatch) {
            log.warn("Invalidating download marker for [{}] of ref [{}] due to mismatched checksums.",
                    sourceFile.getAbsolutePath(), ref);
            // Help to get it right the next time (the marker downloadSourceFile uses)
            MarkerUtils.markFailure(deriveMarkerFile(ref.deriveFileLocation(sourceFile.getName()),
                    "ubuntu_" + sourceFile.getName()), ref.toString());
        }
        return allMatch;
    }

    public ResolverResult downloadSourceArtifact(@NonNull DebArtifactReference sourcePackageRef) {
        if (!sourcePackageRef.isValid()) {
            // bundler decides that this package isn't resolved.
            return new ResolverResult(null, "Not resolving: reference invalid.");
        }
        if (sourcePackageRef.getNamespace() != DebArtifactReference.DebNamespace.UBUNTU) {
            log.warn("Namespace of given ref [{}] is not UBUNTU.", sourcePackageRef);
        }

        // Used ubuntu launchpad naming: pkg_version.dsc.
        // version colon must be elided.
        int colonIndex = sourcePackageRef.getVersion().indexOf(':');
        String versionWithoutEpoch;
        if (colonIndex == -1) {
            versionWithoutEpoch = sourcePackageRef.getVersion();
        } else {
            versionWithoutEpoch = sourcePackageRef.getVersion().substring(colonIndex + 1);
        }
        String dscFilename = sourcePackageRef.getName() + "_" + versionWithoutEpoch + ".dsc";

        // Hack: try to download DSC file. If this fails -> abort.
        File dscFile = downloadDscFile(sourcePackageRef, dscFilename);
        if (dscFile == null) {
            // don't propagate DSC file errors up currently
            log.info("Failed to download dsc file for [{}].", sourcePackageRef);
            return new ResolverResult(null, "Failed to download dsc file.");
        }
        // now we have the DSC file: can read a list of sources and download them.
        HashMap<ControlFileSourceReference, File> sourceRefToFile
                = new HashMap<>();  // map for filename reuse
        try {
            List<ControlFileSourceReference> sourceReferences = getFilesFromControlFile(dscFile);
            if (sourceReferences == null) {
                log.warn("Error getting source references for [{}].", sourcePackageRef);
                return new ResolverResult(null, "Error for source artifact: getting source references from dsc file.");
            }
            // An empty list means the control file had no usable checksum or Files lines.
            if (sourceReferences.isEmpty()) {
                // edge case for (material) errors
                log.trace("List of source references empty for [{}].", sourcePackageRef);
                return new ResolverResult(null, "Error for source artifact: source references empty.");
            }

            for (ControlFileSourceReference sourceRef : sourceReferences) {
                File sourceFile = downloadSourceFile(sourcePackageRef, sourceRef.getName());
                if (sourceFile == null) {
                    return null;
                }
                // A file is added to sourceRefToFile only after its checksums pass. Repackaging
                // therefore sees only verified parts.
                if (!checksumOk(sourceRef, sourceFile, sourcePackageRef)) {
                    // stop processing asap.
                    return null;
                }

                try {
                    long size = Files.size(sourceFile.toPath());
                    // A size mismatch is only logged. A size of -1 (unknown) skips the comparison.
                    if (sourceRef.getSize() != -1 && size != sourceRef.getSize()) {
                        // expected: -1 or equals size
                        log.warn("File size of [{}] isn't expected [{}].", sourceFile.getAbsolutePath(), sourceRef.getSize());
                    }
                } catch (IOException e) {
                    // file system problem on file system. Shouldn't normally happen.
                    log.warn("IOException while trying to check file size of [{}].", sourceFile.getAbsolutePath());
                }
                sourceRefToFile.put(sourceRef, sourceFile);
            }

            // This name uses the full version, including any epoch, while the dsc filename above
            // does not.
            String sourceRepackageFilename = "ae-source-repackage-ubuntu-" + sourcePackageRef.getName() + "-"
                    + sourcePackageRef.getVersion() + "-" + sourcePackageRef.getArchitecture() + ".zip";

            return resolve(repackageSourcesToZip(sourcePackageRef, sourceRepackageFilename,
                    sourceReferences, sourceRefToFile), null);
        } catch (Exception e) {
            log.warn("Resolver failed for reference [{}] with: [{}].", sourcePackageRef,
                    ExceptionUtils.getStackTrace(e));
            return resolveWithError(sourcePackageRef, e);
        }

    }

}
