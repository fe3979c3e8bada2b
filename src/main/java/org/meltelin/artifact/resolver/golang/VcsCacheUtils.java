package org.meltelin.artifact.resolver.golang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for a local VCS cache directory whose entries are named after the SHA-256 hex digest of
 * their info file content.
 */
public class VcsCacheUtils {

    private final static Logger log = LoggerFactory.getLogger(VcsCacheUtils.class);

    /**
     * Attempts to instantiate a {@link MessageDigest} that uses SHA-256. The method either returns an instance of
     * {@link MessageDigest} or throws.
     *
     * @return A new SHA-256 {@link MessageDigest}.
     *
     * @throws RuntimeException When a {@link NoSuchAlgorithmException} occurs.
     */
    private static MessageDigest getSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The JVM appears to be non-compliant with Java SE; missing SHA-256.", e);
        }
    }

    /**
     * Produce the lower-cased form of a hexadecimal string from the hash of the binary data provided.
     *
     * @param bytes The binary data to be processed.
     *
     * @return The lowercase hex encoded form of the data digest as string.
     */
    public static String getStringDigest(byte[] bytes) {
        // A 32-byte digest always gives 64 hex characters, the length possiblyInfoFile expects
        // before the suffix.
        return Hex.encodeHexString(getSha256Digest().digest(bytes)).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Only the suffix decides, and it is case-sensitive, so ".INFO" is rejected. The expected
     * length 64 + 5 is 64 hex characters plus ".info".
     */
    public static boolean possiblyInfoFile(String filename) {
        if (filename.endsWith(".info")) {
            if (filename.length() != 64 + 5 && log.isDebugEnabled()) {
                // the file is still accepted; entries with a mismatching hash are excluded later.
                log.debug("Filename [{}] has unexpected length [{}]; expecting format '[sha256Hex].info'.", filename, filename.length());
            }
            return true;
        }
        return false;
    }

    /**
     * Synchronized on the class, so concurrent callers do not race between creating and listing
     * the directory. Returns null when the path is null, the reference is invalid, the directory
     * cannot be created or listing fails. An empty list means no entry matched. Each element is an
     * entry's hash. maxEntries must not be negative, because Stream.limit rejects that.
     */
    public static synchronized List<String> getVcsCacheCandidates(@NonNull final GolangModuleReference reference, final Path localVcsCachePath, int maxEntries) {
        if (localVcsCachePath == null || !reference.isValid()) {
            log.trace("Local vcs cache path is null.");
            return null;
        }

        // setup the local cache
        if (!Files.exists(localVcsCachePath)) {
            try {
                Files.createDirectories(localVcsCachePath);
            } catch (IOException e) {
                log.debug("Exception while creating vcs cache dir at [{}].", localVcsCachePath, e);
                return null;
            }
        }

        // The listing is lazy and closed by try-with-resources. I/O errors during iteration arrive
        // as UncheckedIOException.
        try (Stream<Path> stream = Files.list(localVcsCachePath)) {
            return stream.filter(infoFile -> {
                        final Path filenamePath = infoFile.getFileName();
                        if (filenamePath == null) {
                            return false;
                        }
                        final String filename = filenamePath.toString();
                        return possiblyInfoFile(filename);
                    })
                    .filter(infoFile -> {
                        try {
                            if (!Files.isRegularFile(infoFile)) {
                                log.debug("Info file at [{}] is not a regular file.", infoFile);
                            }

                            // the hash of all bytes is expected to match the (lower case hex) filename.
                            final byte[] infoFileContentBytes = Files.readAllBytes(infoFile);
                            final String infoFileContentString = new String(infoFileContentBytes, StandardCharsets.UTF_8);

                            // The prefix is checked before hashing, so non-git entries are never
                            // digested.
                            if (!infoFileContentString.startsWith("git")) {
                                // only git entries are supported.
                                if (log.isTraceEnabled()) {
                                    log.trace("Don't know how to deal with non-git entry [{}] and content [{}]. Ignoring.", infoFile, infoFileContentString);
                                }
                                return false;
                            }

                            // The hash covers the raw bytes, not the decoded string, so it holds
                            // even for content that is not valid UTF-8.
                            final String recomputedHash = VcsCacheUtils.getStringDigest(infoFileContentBytes);
                            final String filenameLower = infoFile.getFileName().toString().toLowerCase(Locale.ENGLISH);

                            // lastIndexOf finds a dot because the first filter required the
                            // ".info" suffix.
                            if (!recomputedHash.equals(filenameLower.substring(0, filenameLower.lastIndexOf(".")))) {
                                log.debug("Likely invalid cache entry: hash [{}] not base of info file at [{}]. Deleting.", recomputedHash, filenameLower);
                                return false;
                            }

                            // strip the leading "<vcs>:<scheme>:" part and optional slashes, keeping only the path.
                            final String infoFileContentOnlyPath = infoFileContentString.replaceAll("^[^:]*:[^:]*:/?/?", "");

                            log.trace("Attempting match on path from info file: [{}].", infoFileContentOnlyPath);

                            // the module path (with or without .git) has to start with the info file entry path.
                            return (reference.getPath() + ".git").startsWith(infoFileContentOnlyPath) ||
                                    reference.getPath().startsWith(infoFileContentOnlyPath);
                        } catch (IOException e) {
                            log.debug("Unable to read file [{}] with exception. Entry will be ignored.", infoFile, e);
                        }
                        return false;
                    })
                    .map(infoFile -> {
                        String filename = infoFile.getFileName().toString();
                        return filename.substring(0, filename.length() - ".info".length());
                    })
                    // cap the number of returned entries.
                    .limit(maxEntries)
                    .collect(Collectors.toList());
        } catch (UncheckedIOException | IOException e) {
            // After any failure null is returned rather than a partial list.
            log.warn("Failed to use vcs cache due to exception.", e);
        }
        return null;
    }

}
