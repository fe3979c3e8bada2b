package org.meltelin.artifact.resolver.deb.repo.parser.deb822;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Parses multiple DEB 822 stanzas.
 * <p>
 * Multiple values for the same field name within one stanza are rejected.
 */
@Slf4j
public class Deb822Parser {

    /**
     * A line counts as blank if it holds only spaces and tabs; such lines end the current stanza.
     */
    protected static final Pattern emptyLinePattern = Pattern.compile("^[ \\t]*$");

    /**
     * The first character may not be '#', '-', ':' or space; later characters may not be ':' or
     * space. The name must start at column 0 and end with a colon.
     */
    protected static final Pattern fieldNamePattern = Pattern.compile("^[!\"$-,.-9;-~][!-9;-~]*:");

    protected static final Pattern replaceStartingWhitespacePattern = Pattern.compile("^[ \\t\n]+");

    protected static final Pattern replaceEndingWhitespacePattern = Pattern.compile("[ \\t\n]+$");

    /**
     * Strips the leading run of whitespace, including the '\n' that joins a continuation onto an
     * empty first line. For example, "Description:" followed by " text" gives "text".
     */
    protected static final Pattern trimWhitespacesPattern = Pattern.compile("("
            + replaceStartingWhitespacePattern.pattern() + "|"
            + replaceEndingWhitespacePattern.pattern() + ")");

    /**
     * Turns IOException into an unchecked exception, so callers with in-memory text need no
     * handler.
     */
    @NonNull
    public static List<Deb822StanzaContent> parseString(String fileContent) {
        try (StringReader r = new StringReader(fileContent)) {
            try (BufferedReader brCompatible = new BufferedReader(r)) {
                return parse(brCompatible);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parse stanzas stored in DEB 822 format.
     */
    @NonNull
    public static List<Deb822StanzaContent> parse(InputStream stream) throws IOException {
        // we expect UTF-8
        try (Reader r = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // Closing this reader also closes the caller's stream.
            return parse(r);
        }
    }

    @NonNull
    public static List<Deb822StanzaContent> parse(Reader r) throws IOException {
        // Default initial buffer of 16 KiB.
        return parse(r, 16 * 1024);
    }

    /**
     * @param bufSize Initial buffer size for underlying {@link LineNumberReader} constructor.
     * @return All stanzas found in the {@link Reader}.
     */
    @NonNull
    public static List<Deb822StanzaContent> parse(Reader r, int bufSize) throws IOException {
        final List<Deb822StanzaContent> parsed = new ArrayList<>();

        // LineNumberReader is used only so that log messages and errors can report line numbers.
        try (LineNumberReader reader = new LineNumberReader(r, bufSize)) {
            @NonNull Deb822StanzaContent currentStanza = new Deb822StanzaContent();
            String currentFieldName = null;
            @NonNull StringBuilder currentFieldValue = new StringBuilder();

            String line; while ((line = reader.readLine()) != null) {
                // Empty lines terminate a stanza.
                // If such a line is empty or only contains spaces/tabs, it should not be processed as otherwise.

                if (emptyLinePattern.matcher(line).matches()) {
                    // commit the pending field so that it stays in the stanza it belongs to
                    String pendingValue = trimWhitespacesPattern.matcher(currentFieldValue).replaceAll("");
                    // A field left with a blank value is dropped here instead of being stored.
                    if (currentFieldName != null && !pendingValue.isEmpty()
                            && currentStanza.put(currentFieldName, pendingValue) != null) {
                        throw new IllegalArgumentException("Multiple keys for same field name in a stanza.");
                    }
                    currentFieldName = null;
                    currentFieldValue = new StringBuilder();

                    // Runs of blank lines, or blank lines at the start, never produce empty
                    // stanzas.
                    if (!currentStanza.isEmpty()) {
                        // then save and create a new one because the current one is nonempty

                        log.trace("Creating new stanza due to empty line at [{}]" +
                                " (or containing only space or tab).", reader.getLineNumber());
                        parsed.add(currentStanza);
                        currentStanza = new Deb822StanzaContent();
                    } else {
                        log.trace("Skipping empty line without content in preceding stanza" +
                                " (line [{}]).", reader.getLineNumber());
                    }
                    continue;
                }

                // Line looks like
                // Fields: /^([!"$-,.-9;-~][!-9;-~]*:)(.*)$/
                // Field names should *not* start with hyphen according DEB 822.
                //  Field names are composed of US-ASCII printable characters except space and colon.
                // Field values:
                //  Continuation lines always have a space or tab at the beginning.
                //
                // A line starting with a pound is a comment.
                if (line.startsWith("#")) {
                    // Only a '#' in the first column is a comment. An indented '#' line is a
                    // continuation and stays in the value.
                    log.trace("Ignoring line [{}] starting with '#' as comment: [{}].", reader.getLineNumber(), line);
                    continue;
                }

                // A continuation line that appears before any field is collected but later
                // discarded, because no field name is set.
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    // multiple line
                    currentFieldValue.append('\n').append(line);
                    continue;
                }

                // Field name cannot contain a space or colon:
                if (!fieldNamePattern.matcher(line).find()) {
                    // No new field!

                    if (line.startsWith("-")) {
                        log.error("Field name mustn't start with hyphen according to DEB 822 (line [{}]).", reader.getLineNumber());
                    } else if (line.startsWith("#")) {
                        // this would be a bug due to a bad earlier check that should have skipped this
                        throw new IllegalStateException("Should never happen due to previous check");
                    }

                    log.error("Expected new field at line [{}] but pattern did not match content [{}].", reader.getLineNumber(), line);
                }

                // Commit last value to add to parsed fields before the new value replaces it
                if (currentFieldName != null) {
                    // Unlike the blank-line commit, this stores a blank value as an empty string.
                    String previousInStanza = currentStanza.put(currentFieldName, trimWhitespacesPattern.matcher(currentFieldValue.toString()).replaceAll(""));

                    // Field names must be unique within a stanza
                    if (previousInStanza != null) {
                        log.error("Forbidden: multiple values for key [{}] in stanza: value [{}] after [{}] at [{}].",
                                currentFieldName, currentFieldValue, previousInStanza, reader.getLineNumber());
                        throw new IllegalArgumentException("Multiple keys for same field name in a stanza.");
                    }
                }

                String[] splitLine = line.split(":", 2);

                // Also reached by a line that has no colon at all: after the mismatch log, parsing
                // then stops with this exception.
                if (splitLine.length != 2) {
                    throw new IllegalStateException("Since we already checked for ':', should never happen.");
                }

                currentFieldName = splitLine[0];
                // The value keeps its leading space here; trimming happens when the field is
                // committed.
                currentFieldValue = new StringBuilder(splitLine[1]);
            }

            // Commit the last field; fields with a blank value are skipped.
            String finalizedCurrentValue = trimWhitespacesPattern.matcher(currentFieldValue).replaceAll("");
            // Input that does not end with a blank line still commits its last field and stanza.
            if (currentFieldName != null && !finalizedCurrentValue.isEmpty()
                    && currentStanza.put(currentFieldName, finalizedCurrentValue) != null) {
                throw new IllegalArgumentException("Multiple keys for same field name in a stanza.");
            }

            if (!currentStanza.isEmpty()) {
                parsed.add(currentStanza);
            }

            return parsed;
        }

    }
}
