package org.meltelin.artifact.resolver.deb.repo.parser.oneline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.meltelin.artifact.resolver.deb.repo.DebSourceType;

@Slf4j
@Getter
@RequiredArgsConstructor
public class DotListLine {

    @NonNull
    private final DebSourceType type;
    @NonNull
    private final Map<String, List<String>> options;
    @NonNull
    private final String uri;
    @NonNull
    private final String suite;
    @NonNull
    private final List<String> components;


    /**
     * @param line Line from a file that we need to parse.
     * @return A new non-null object or {@code null}.
     */
    public static DotListLine parse(@NonNull String line) {
        // A '#' anywhere starts a comment, even inside a URI.
        int commentStart = line.indexOf('#');
        String truncLine = commentStart == -1 ? line : line.substring(0, commentStart);

        truncLine = truncLine.trim();
        if (truncLine.isEmpty()) {
            // file can have empty lines, so skip
            return null;
        }

        DebSourceType type = null;
        String uri = null;
        String suite = null;

        List<String> components = new ArrayList<>();
        List<String> optionsStrings = new ArrayList<>();

        int positionalIndex = 0;

        boolean insideOptionsBlock = false;

        // Spaces and tabs separate tokens.
        String[] split = truncLine.split("[ \t]");
        for (int i = 0; i < split.length; i++) {
            String part = split[i];

            if (part.isEmpty()) {
                // there are multiple spaces or tabs together; skip
                continue;
            }

            // "[arch=amd64]" as one token both opens and closes the block. "[ arch=amd64 ]" yields
            // empty fragments that are dropped.
            if (part.startsWith("[")) {
                if (insideOptionsBlock) {
                    log.warn("Options block within options block not supported by this parser. (Line [{}].)", line);
                }
                log.trace("Options block started at [{}].", part);
                insideOptionsBlock = true;

                // strip the opening bracket
                part = part.substring(1);
            }

            if (insideOptionsBlock) {
                if (part.endsWith("]")) {
                    insideOptionsBlock = false;
                    log.trace("Options block ended at end of [{}].", part);
                    part = part.substring(0, part.length() - 1);
                }
                if (!part.isEmpty()) {
                    // do not bother to create objects for empty fragments
                    optionsStrings.add(part);
                    log.trace("Added part [{}].", part);
                }
                // options do not count as positional arguments
                continue;
            }

            switch (positionalIndex) {
                case 0:
                    // Reached when options precede the type. Type stays null, so the whole line
                    // ends up rejected and null is returned.
                    if (i != 0) {
                        // This means that the first item has occurred elsewhere
                        log.warn("First \"positional\" arg not first part of line. Ignoring bad line [{}].", line);
                        positionalIndex++;
                        continue;
                    }
                    // the type must be the first argument
                    type = DebSourceType.getByNameInConfig(part);
                    log.trace("Got type [{}] from part [{}].", type, part);
                    break;
                case 1:
                    uri = part;
                    log.trace("Got uri [{}].", uri);
                    if (!uri.endsWith("/")) {
                        // With a trailing slash, resolving relative paths against the uri appends to it
                        // instead of replacing its last segment.
                        uri = uri + "/";
                        log.trace("Normalized uri to end with slash: [{}].", uri);
                    }
                    break;
                case 2:
                    suite = part;
                    log.trace("Got suite [{}].", part);
                    break;
                default:
                    // all further positionals are components
                    components.add(part);
            }

            positionalIndex++;
        }


        @NonNull Map<String, List<String>> splitOptions = splitOptions(optionsStrings);
        // components and splitOptions are never null, so a line is only rejected for a missing
        // type, uri or suite. A line with no components is accepted with an empty list.
        if (ObjectUtils.allNotNull(type, splitOptions, uri, suite, components)) {
            return new DotListLine(type, splitOptions, uri, suite, components);
        }

        log.trace("Won't create incomplete object for invalid line [{}] and truncLine [{}]..", line, truncLine);
        return null;

    }

    /**
     * @param options Options. Key-value pairs separated with "=".
     *                Each containing multiple values separated by ",".
     * @see #parse(String)
     */
    @NonNull
    private static Map<String, List<String>> splitOptions(Collection<String> options) {
        if (options.isEmpty()) {
            // An immutable empty map is returned when no options were given.
            return Collections.emptyMap();
        }

        Map<String, List<String>> keyValue = new LinkedHashMap<>();
        log.trace("Parsing as options: [{}]", options);
        for (String option : options) {
            // e.g. "arch=i386,arm64,armhf" ==> key: "arch", values: ["i386", "arm64", "armhf"]
            String[] split = option.split("=", 2);
            // A token without '=', such as "trusted", is skipped.
            if (split.length != 2) {
                log.warn("Could not parse option [{}] as key-value pair. Ignoring.", option);
                continue;
            }

            // "arch=" gives the single value [""]. A repeated key replaces the earlier values, and
            // LinkedHashMap keeps keys in their first-seen order.
            List<String> values = Arrays.asList(split[1].split(Pattern.quote(",")));
            keyValue.put(split[0], values);
        }
        return keyValue;
    }


}
