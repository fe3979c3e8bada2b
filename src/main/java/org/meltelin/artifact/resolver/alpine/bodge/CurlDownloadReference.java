package org.meltelin.artifact.resolver.alpine.bodge;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Download reference assembled from string pieces for the URL and the output filename.
 */
@Getter
@Setter
public class CurlDownloadReference {

    /**
     * Pieces are concatenated in list order. An empty list yields an empty string.
     */
    private List<StringPiece> outputFilenamePieces = new ArrayList<>();

    private List<StringPiece> urlPieces = new ArrayList<>();
}
