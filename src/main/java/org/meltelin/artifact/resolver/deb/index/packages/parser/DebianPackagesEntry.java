package org.meltelin.artifact.resolver.deb.index.packages.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A single entry of a Packages file.
 * <p>An example of one entry of a Packages file:</p>
 * <pre>
 * Package: libdav1d-dev
 * Version: 1.0.0-2+deb12u1
 * Installed-Size: 1311
 * Maintainer: Debian Multimedia Maintainers &lt;debian-multimedia@lists.debian.org&gt;
 * Architecture: amd64
 * Depends: libdav1d6 (= 1.0.0-2+deb12u1)
 * Provides: libdav1d-dev-0.5.0~rc2, libdav1d-dev-0.6.0~rc2, libdav1d-dev-0.7.0~rc1, libdav1d-dev-0.7.0~rc2, libdav1d-dev-0.9.0~rc4
 * Replaces: libdav1d1, libdav1d2, libdav1d3, libdav1d4
 * Source: dav1d
 * Homepage: https://code.videolan.org/videolan/dav1d
 * Section: libdevel
 * Priority: optional
 * Filename: pool/main/d/dav1d/libdav1d-dev_1.0.0-2+deb12u1_amd64.deb
 * Size: 455342
 * MD5sum: c613de6bafa32477ee2dece054bc6288
 * SHA256: 8e6f7a564c18eb7cc882a503e418723a37d366958facd7e0d669dcdf37418a11
 * SHA1: d5f3ec20d5ceaf6b9ea7d56d0584c8e2a73dcdc8
 * Description: AV1 cross-platform decoder (Development)
 *  This is a very fast AV1 video decoder for all platforms. It supports 8 to
 *  16 bit color depth and all features of the AV1 codec.
 *  This package includes the development headers and pkg-config entries.
 * </pre>
 *
 */
@Slf4j
public class DebianPackagesEntry implements Comparable<DebianPackagesEntry> {

    /**
     * A single-line key-value line is expected to conform to:
     * <pre>^[^:]+: .+$</pre>
     */
    private static final Pattern singleLineKeyValuePattern = Pattern.compile("^[^:]+: .+$");

    private static final Pattern spacePattern = Pattern.compile(" ");

    /**
     * Maps the supported import names to their member fields of this class.
     */
    @Getter
    protected final Map<String,Field> debNameToField;

    /**
     * Holds any additional key-value pairs, in case the Packages file was extended.
     */
    @Getter
    private final Map<String,String> overflowKeyValueMap = new HashMap<>();

    /**
     * These fields are written only by reflection through debNameToField. Renaming one without
     * updating getSupportedFieldsMap makes every construction throw.
     */
    @Getter
    private String architecture;
    @Getter
    private String binary;
    @Getter
    private String packageName;
    @Getter
    private String version;
    @Getter
    private String source;

    /**
     * Not one of the parsed fields. Callers set it, and toString and compareTo ignore it.
     */
    @Getter
    @Setter
    private String originUrl = null;

    /**
     * ObjectUtils.compare orders null before any value, so entries lacking a field sort first.
     * Versions compare as plain strings, so "1.10" sorts before "1.9".
     */
    private static final Comparator<DebianPackagesEntry> comparator = Comparator
            .comparing(DebianPackagesEntry::getPackageName, ObjectUtils::compare)
            .thenComparing(DebianPackagesEntry::getVersion, ObjectUtils::compare)
            .thenComparing(DebianPackagesEntry::getArchitecture, ObjectUtils::compare)
            .thenComparing(DebianPackagesEntry::getSource, ObjectUtils::compare)
            .thenComparing(DebianPackagesEntry::getBinary, ObjectUtils::compare);

    /**
     * @param inputStream  an UTF-8 stream with entries separated by blank lines.
     * @param diagnostic since every entry might appear in multiple sources files, this context source file path is required
     *                   for better logging output.
     * @return A list of all valid entries from the given stream or an empty list if there were no valid entries or the given stream was empty.
     * @throws IOException If the stream could not be read.
     */
    @NonNull
    public static List<DebianPackagesEntry> getValidEntries(@NonNull InputStream inputStream, String diagnostic) throws IOException {
        // The whole stream is read into memory and is not closed here; the caller owns it.
        return getValidEntries(IOUtils.toString(inputStream, StandardCharsets.UTF_8), diagnostic);
    }

    /**
     * @param fileContent file content of an UTF-8 formatted Packages file with entries separated by blank lines.
     * @param diagnostic a debugging hint as to where the content came from.
     * @return A list of all valid entries from the given content or an empty list if there were no valid entries or the given file was empty.
     */
    @NonNull
    public static List<DebianPackagesEntry> getValidEntries(@NonNull String fileContent, String diagnostic) {
        if (StringUtils.isBlank(fileContent)) {
            log.warn("Content of [{}] is empty. Skipping.", diagnostic);
            return Collections.emptyList();
        }

        // The split needs a truly empty line: LF or CRLF pairs separate entries, but a line
        // holding only spaces does not. Four newlines in a row yield an empty chunk, which is
        // rejected, logged and skipped. Trailing separators produce no chunk at all.
        List<DebianPackagesEntry> fileEntries = new ArrayList<>();

        // Collect all successfully parsed entries, unsuccessful parsings are only logged.
        for (String entryContent : fileContent.split("\r?\n\r?\n")) {
            // Only parsing exceptions are caught; a RuntimeException from reflective field access
            // still ends the whole call.
            try {
                DebianPackagesEntry entry = parseFromSnippet(entryContent, diagnostic);
                fileEntries.add(entry);
            } catch (PackagesEntryParsingException e) {
                log.warn("Parsing failed for entry content [{}] of sources file [{}].", entryContent, diagnostic);
            }
        }

        return fileEntries;
    }

    /**
     * @param sourcesFile a Packages file
     * @return A list of all valid entries from the given file or an empty list if there were no valid entries or the given file was empty.
     * @throws IOException If the file could not be read.
     */
    @NonNull
    public static List<DebianPackagesEntry> getValidEntries(@NonNull File sourcesFile) throws IOException {
        // The file stream is closed here, and its path serves as the diagnostic in warnings.
        try (InputStream inputStream = Files.newInputStream(sourcesFile.toPath())) {
            return getValidEntries(inputStream, sourcesFile.getPath());
        }
    }

    /**
     * @param keyValueMap A map of String keys to String values representing the keys and values of a key-value line
     *                    of an entry in a Packages file.
     * @return A DebianPackagesEntry object with the data from the given map.
     */
    public static DebianPackagesEntry createEntryWith(Map<String,String> keyValueMap) {
        // Keys must match the supported names exactly, including case. Any other key, such as
        // "Maintainer" or "Filename", lands in the overflow map.
        DebianPackagesEntry newEntry = new DebianPackagesEntry();

        for (Map.Entry<String,String> e : keyValueMap.entrySet()) {
            newEntry.setByKey(e.getKey(), e.getValue());
        }

        return newEntry;
    }

    /**
     * Parses an entry itself, consuming the whole {@code entryContent} string.
     * @param entryContent The content of a Packages entry.
     * @param diagnostic A string specifying from which uri the entry comes from.
     * @return A parsed version of this entry.
     */
    @NonNull
    public static DebianPackagesEntry parseFromSnippet(@NonNull String entryContent, String diagnostic) throws PackagesEntryParsingException {
        // Blank content is an error here; getValidEntries catches it and only logs it.
        if (StringUtils.isBlank(entryContent)) {
            throw new PackagesEntryParsingException("Given content string was empty.");
        }

        HashMap<String, String> keyValueMap = readToKeyValueMap(entryContent, diagnostic);
        return createEntryWith(keyValueMap);
    }

    protected static HashMap<String, String> readToKeyValueMap(@NonNull String entryContent, String diagnostic) throws PackagesEntryParsingException {
        final HashMap<String, String> keyValueMap = new HashMap<>();
        // Trimming first drops the leftover newlines at the start of a chunk when entries are
        // split on three or more newlines. A whitespace-only line inside an entry is logged and
        // skipped, not treated as fatal.
        for (String line : entryContent.trim().split("\\R")) {
            if (StringUtils.isBlank(line)) {
                log.error("Unexpected empty line while parsing content [{}]. Parser error or invalid file?", entryContent);
                continue;
            }

            // Continuation lines of multi-line values are skipped.
            if (line.startsWith(" ") || line.startsWith("\t")) {
                continue;
            }
            // Because continuation lines are dropped, a multi-line field keeps only its first
            // line: Description becomes "AV1 cross-platform decoder (Development)". A field whose
            // first line is empty is skipped as blank below.
            if (log.isTraceEnabled() && !singleLineKeyValuePattern.matcher(line).matches()) {
                log.trace("Line doesn't match our single line key value pattern: [{}] resolving [{}]", line, diagnostic);
            }

            // Find the : of key: value line and extract key, value and put into map.
            String[] split = line.split(":", 2);
            if (split.length != 2) {
                log.warn("Shouldn't happen: single-line key-value pair [{}] didn't split properly.", line);
                throw new PackagesEntryParsingException("Invalid Key-Value line while parsing Sources entry.");
            }
            final String key = split[0].trim();
            final String value = split[1].trim();

            // A literal "null" text is only reported; it is still stored as the value.
            if ("null".equals(value)) {
                log.error("value is string with value null");
            }

            // "Key:" with nothing after it, or ": value" with no key, is dropped without failing
            // the entry.
            if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
                log.debug("Skipping key value [[{}]: [{}]] due to missing key or value.", key, value);
                continue;
            }

            // Keys compare case-sensitively after trimming. A repeated key rejects the entry, so
            // no partial result is kept.
            String previousValue = keyValueMap.putIfAbsent(key, value);
            if (previousValue != null) {
                log.error("Duplicated key [{}] with line [{}] and values [{}], [{}] in entry [{}] Aborting.", key, line, previousValue, value, entryContent);
                throw new PackagesEntryParsingException("Duplicated key in entry.");
            }
        }
        return keyValueMap;
    }

    /**
     * @return A map of supported key names mapped to their fields.
     * @implNote This method makes use of {@link #putEntryToField(Map, String, String)}
     */
    protected Map<String,Field> getSupportedFieldsMap() {
        // Keys are the Packages field names as written in the file. The returned map is read-only.
        HashMap<String,Field> keyToField = new HashMap<>();

        putEntryToField(keyToField, "Architecture", "architecture");
        putEntryToField(keyToField, "Binary", "binary");
        putEntryToField(keyToField, "Package", "packageName");
        putEntryToField(keyToField, "Source", "source");
        putEntryToField(keyToField, "Version", "version");

        return Collections.unmodifiableMap(keyToField);
    }

    /**
     * Helper. Attempts to put the field entry (specified via the {@code intendedFieldName}) to map under the given key
     * ({@code foreignKeyName}). Throws an {@link RuntimeException} if the specified field is not a member of the call
     * site's class.
     * @param keyToField Modifiable destination map.
     * @param foreignKeyName Foreign key.
     * @param intendedFieldName Intended member field name. Typically something similar to the foreign key.
     * @throws RuntimeException If the field is not a member of the call site's class.
     */
    protected void putEntryToField(@NonNull Map<String,Field> keyToField, @NonNull String foreignKeyName, @NonNull String intendedFieldName) {
        try {
            // getDeclaredField sees only fields declared on the runtime class, not inherited ones.
            // A subclass must therefore declare these names or override getSupportedFieldsMap.
            keyToField.put(foreignKeyName, getClass().getDeclaredField(intendedFieldName));
        } catch (NoSuchFieldException e) {
            log.error("No field [{}] in class [{}].", intendedFieldName, getClass().getSimpleName());
            throw new RuntimeException("No field of intended name (missing member field in class).", e);
        }
    }

    /**
     * Returns a list of binary package names specified in this entry, if a binary field exists in the entry and the
     * binary field is correctly formatted. Otherwise null.
     * @return a list of binary package names or null if there were none.
     */
    public Collection<String> getBinaries() {
        // Returns a new list on each call. "a, b" gives ["a", "b"]. Any empty element, as in
        // "a,,b", makes the whole result null rather than being skipped. Trailing commas are
        // dropped by split, so "a," gives ["a"].
        if (getBinary() == null) {
            return null;
        }

        List<String> binaries = new ArrayList<>();

        String[] rawSplitBinary = getBinary().trim().split(",");
        if (rawSplitBinary.length < 1) {
            log.debug("No binaries in this [{}].", this);
        }

        for (String binary : rawSplitBinary) {
            final String trimmedBinaryName = binary.trim();
            if(StringUtils.isBlank(trimmedBinaryName)) {
                log.debug("Blank binary name while parsing mappings in entry [{}].", this);
                return null;
            }

            binaries.add(trimmedBinaryName);
        }
        return binaries;
    }

    /**
     * @return In case the "Source" field of this entry is present, that text between the beginning and the first found
     * space character or the whole string, if there are no spaces. If the "Source" field is not present in this entry,
     * the contents of this object's {@link #packageName} will be returned.
     */
    public String getSourcePackageName() {
        // "Source: glibc (2.36-9)" yields "glibc". Only a space separates name and version; a tab
        // does not.
        if (source == null) {
            // cases where no "Source" field is specified in entry.
            return packageName;
        } else {
            // the source field may exist but have no space.
            int firstSpace = source.indexOf(' ');
            return firstSpace == -1 ? source : source.substring(0, firstSpace);
        }
    }

    /**
     * @return In case the "Source" field of this entry is present, that "tail" (part until the end of the string)
     * starting right after the first space character, without enclosing parentheses. If it is the case, that the
     * entry had a Source field, but the Source field had no spaces, the contents of this object's {@link #version}
     * will be returned. In case there was no Source field at all, the contents of this object's {@link #version}
     * will be returned.
     */
    public String getSourcePackageVersion() {
        // With "Source: glibc (2.36-9)" the result is "2.36-9"; only one leading "(" and one
        // trailing ")" are stripped. A Source without a version, like "dav1d", falls back to this
        // binary entry's own Version.
        if (source == null) {
            return version;
        } else {
            int firstSpace = source.indexOf(' ');
            return firstSpace == -1 ? version : source.substring(firstSpace + 1).replaceAll("^\\(", "").replaceAll("\\)$", "");
        }
    }

    /**
     * The field map is built by reflection for every instance; a missing field throws here, before
     * any parsing.
     */
    public DebianPackagesEntry() {
        debNameToField = getSupportedFieldsMap();
    }

    /**
     * Attempts to set a key (a matching member field of this class) to be set to a value. If no such key was found,
     * sets it as an overflow entry (key-value pair without an accordingly named field in this class).
     * @param key The key to be set.
     * @param value The value to be set.
     */
    private void setByKey(String key, String value) {
        Field field = debNameToField.get(key);
        if (field == null) {
            overflowKeyValueMap.put(key, value);
            return;
        }
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        final StringJoiner joiner = new StringJoiner(", ", DebianPackagesEntry.class.getSimpleName() + "[", "]");
        // Order follows HashMap iteration, not declaration order. Only the five supported fields
        // appear; originUrl and overflow values are left out.
        for (Field field : this.debNameToField.values()) {
            try {
                joiner.add(field.getName() + "='" + field.get(this) + "'");
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return joiner.toString();
    }

    @Override
    public int compareTo(@NonNull DebianPackagesEntry other) {
        // equals is the inherited identity check. Entries differing only in originUrl or overflow
        // values compare as 0, so a TreeSet keeps just one of them.
        return comparator.compare(this, other);
    }

}
