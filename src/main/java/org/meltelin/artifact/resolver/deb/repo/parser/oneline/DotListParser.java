package org.meltelin.artifact.resolver.deb.repo.parser.oneline;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Parser to parse files with the one-line format, specifically <code>deb.list</code> files.
 */
public class DotListParser {
    public static List<DotListLine> parse(@NonNull String fileContent) {
        // Only '\n' splits lines. A '\r' left by CRLF input is removed by the trim in
        // DotListLine.parse, and blank, comment-only or incomplete lines are filtered out.
        String[] lines = fileContent.split("\n");

        return Arrays.stream(lines)
                // parse line into object
                .map(DotListLine::parse)
                // remove empty or invalid lines
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
