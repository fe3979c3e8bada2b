/*
 * Builds strings such as download URLs from a list of StringPieces and an AlpinePackageReference.
 * createString concatenates the output of runDerivationForPiece for each piece in list order. Each
 * piece adds its literal, then optionally a reference value fetched by getRefValue. That value is
 * rewritten by the piece's actions in order and finally cut down to the first match of its
 * finallyMatch regex.
 */
package org.meltelin.artifact.resolver.alpine.bodge;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.alpine.AlpinePackageReference;

@Slf4j
public class StringPieceAssembler {

    /**
     * Returns whatever the reference holds, which is null for a reference whose Artifact
     * constructor rejected its input.
     */
    protected static String getRefValue(@NonNull AlpinePackageReference packageRef, @NonNull StringPiece.RefValue refValue) {
        switch (refValue) {
            case PKGREL -> {
                return packageRef.getPkgrel();
            }
            case PKGVER -> {
                return packageRef.getPkgver();
            }
            case ALPINE_VERSION -> {
                return packageRef.getAlpineVersion();
            }
            default -> {
                throw new IllegalArgumentException("Unknown / unimplemented refValue given.");
            }
        }
    }

    public static String runDerivationForPiece(@NonNull StringPiece piece, @NonNull AlpinePackageReference packageRef) {
        // procedural construction of a string from one string piece
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(piece.getLiteral());
        // Without a fromValue the piece is just its literal, so its actions and finallyMatch are
        // ignored.
        if (piece.getFromValue() == null) return urlBuilder.toString();
        String inProcessing = getRefValue(packageRef, piece.getFromValue());
        if (piece.getActions() != null) {
            for (StringAction action : piece.getActions()) {
                switch (action.getActionType()) {
                    case PLAIN_REPLACEALL -> {
                        Objects.requireNonNull(action.getFrom(),"String piece action " + action.getActionType() +
                                " requires non-null to and from.");
                        Objects.requireNonNull(action.getTo(), "String piece action " + action.getActionType() +
                                " requires non-null to and from.");
                        // The from value is quoted so it matches literally, but to is still a
                        // replacement string in which $ and backslash keep their special meaning.
                        // Example: pkgver 1.2.3 with from "." and to "_" gives 1_2_3.
                        inProcessing = inProcessing.replaceAll(Pattern.quote(action.getFrom()), action.getTo());
                    }
                    default -> {
                        log.error("Unsupported action [{}].", action.getActionType());
                        throw new IllegalArgumentException("Action not supported by this version of StringPieceAssembler.");
                    }
                }
            }
        }
        // The default finallyMatch [\s\S]* keeps the whole value, while a narrower pattern keeps
        // only its first match. For example, \d+\.\d+ applied to alpine version 3.19.1 keeps 3.19.
        final Pattern finalMatchPattern = Pattern.compile(piece.getFinallyMatch());
        final Matcher finalMatcher = finalMatchPattern.matcher(inProcessing);
        if (finalMatcher.find()) {
            urlBuilder.append(finalMatcher.group());
        } else {
            // On no match the piece still yields its literal, so the caller gets a partial string
            // rather than an exception.
            log.warn("URL creation on package ref [{}] with urlPiece [{}] failed" +
                            " matching [{}] with pattern [{}].", packageRef, piece,
                    inProcessing, piece.getFinallyMatch());
        }
        return urlBuilder.toString();
    }

    /**
     * Method used to create a string from the provided string pieces and an own AlpinePackageReference.
     * @param pieces The list of string pieces.
     * @param packageRef The package reference from which the values are to be derived.
     * @return The actual string that has been assembled according to the reference's pieces and the process.
     */
    public static String createString(List<StringPiece> pieces, AlpinePackageReference packageRef) {
        StringBuilder urlBuilder = new StringBuilder();
        for (StringPiece piece : pieces) {
            urlBuilder.append(runDerivationForPiece(piece, packageRef));
        }
        return urlBuilder.toString();
    }

}
