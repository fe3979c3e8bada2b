/*
 * Turns the JSON that mamba prints on stdout into value objects: search output becomes a list of
 * MambaSearchResult, and install output becomes an InstallElementInfo. The bytes are decoded with
 * the caller's charset into a Jackson tree, which is then read by fixed keys. Missing or unusable
 * nodes surface as MambaJsonParseException, including NullPointerExceptions caught while the tree
 * is read. Every search result from one call shares a read-only view of a private copy of the raw
 * stdout. The remaining helpers derive package extensions, normalized types and canonical names,
 * and match channel group configs against package references.
 */
package org.meltelin.artifact.resolver.conda;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Utils {

    @NonNull
    protected static JsonNode getActionsBlock(JsonNode installJson) throws MambaJsonParseException {
        // Jackson's get returns null for an absent key, which empties the Optional, so a null tree
        // and a missing "actions" key both end in the exception.
        return Optional.ofNullable(installJson).map(topNode -> topNode.get("actions")).orElseThrow(() -> new MambaJsonParseException("Could not get actions block."));
    }

    @NonNull
    protected static JsonNode getDownloadActionUnambiguously(JsonNode actionsNode) throws MambaJsonParseException {
        Optional<JsonNode> fetchActionsArray = Optional.ofNullable(actionsNode).map(node -> node.get("FETCH"));
        // An empty FETCH array and one with two or more entries both throw here, so only a single
        // download action gets through.
        if (fetchActionsArray.orElseThrow(() -> new MambaJsonParseException("Could not get array of FETCH actions.")).size() != 1) {
            throw new MambaJsonParseException("Multiple fetch actions detected when we expected one.");
        }
        return fetchActionsArray
                .map(fetchActionsArrayNode -> fetchActionsArrayNode.get(0))
                .orElseThrow(() -> new MambaJsonParseException("Could not get download block unambiguously."));
    }

    @NonNull
    protected static String getFilename(JsonNode downloadActionBlock) throws MambaJsonParseException {
        // textValue yields null for non-text nodes such as numbers, so an "fn" that is present but
        // not a string is rejected too. The same holds for prefix, sha256 and url below.
        return Optional.ofNullable(downloadActionBlock).map(node -> node.get("fn")).map(JsonNode::textValue)
                .orElseThrow(() -> new MambaJsonParseException("Could not get filename (fn) from actions block."));
    }

    @NonNull
    protected static String getPrefix(JsonNode rootNode) throws MambaJsonParseException {
        // Unlike the other fields, prefix is read from the top-level tree rather than from the
        // download block.
        return Optional.ofNullable(rootNode).map(root -> root.get("prefix"))
                .map(JsonNode::textValue)
                .orElseThrow(() -> new MambaJsonParseException("Could not get prefix from json."));
    }

    @NonNull
    protected static String getSha256(JsonNode downloadActionBlock) throws MambaJsonParseException {
        return Optional.ofNullable(downloadActionBlock).map(node -> node.get("sha256")).map(JsonNode::textValue)
                .orElseThrow(() -> new MambaJsonParseException("Could not get sha256 hash from download block."));
    }

    @NonNull
    protected static String getFileUrl(JsonNode downloadActionBlock) throws MambaJsonParseException {
        return Optional.ofNullable(downloadActionBlock).map(node -> node.get("url")).map(JsonNode::textValue)
                .orElseThrow(() -> new MambaJsonParseException("Could not get url from download block."));
    }

    public static MambaSearchResult parseInfoFromMambaSearchJsonWithSingleResult(byte[] stdout, @NonNull Charset charset) throws MambaJsonParseException, IOException {
        List<MambaSearchResult> mambaSearchResults = parseInfoFromMambaSearchJson(stdout, charset);
        // An empty result list also fails this check and reaches the throw below.
        if (mambaSearchResults.size() == 1) {
            return mambaSearchResults.stream().findFirst()
                    .orElseThrow(() -> new IllegalStateException("Impossible: should have just asserted size 1"));
        }
        throw new MambaJsonParseException("Array held more than one result.");
    }

    public static List<MambaSearchResult> parseInfoFromMambaSearchJson(byte[] stdout, @NonNull Charset charset) throws IOException, MambaJsonParseException {
        // Cloning keeps results unaffected by later writes to the caller's array. The single
        // read-only wrapper is shared by every result built in this call.
        final ByteBuffer clonedStdout = ByteBuffer.wrap(stdout.clone()).asReadOnlyBuffer();
        try {
            JsonNode parsedNode = turnStdoutIntoJsonParsedTree(stdout, charset);

            // at returns a missing node rather than null when the path is absent, so the isArray
            // check covers both an absent and a mistyped "pkgs" block.
            @NonNull JsonNode pkgsArray = parsedNode.at("/result/pkgs");

            if (!pkgsArray.isArray()) {
                throw new MambaJsonParseException("Block 'pkgs' was not an  array.");
            }

            List<MambaSearchResult> parsedResults = new ArrayList<>();

            for (int i = 0; i < pkgsArray.size(); ++i) {
                JsonNode individualResultNode = pkgsArray.get(i);
                if (individualResultNode == null) {
                    throw new MambaJsonParseException("No object: fewer than expected elements in pkgs array.");
                }
                parsedResults.add(MambaSearchResult.createFilledWith(individualResultNode, clonedStdout));
            }
            return parsedResults;
        } catch (NullPointerException e) {
            throw new MambaJsonParseException("Failed to parse (probably missing node in json).", e);
        }
    }

    public static @RequiredArgsConstructor(access = AccessLevel.PROTECTED) @EqualsAndHashCode @ToString @Getter class MambaSearchResult {
        @NonNull
        private final ByteBuffer stdout;
        @NonNull
        private final String url;
        @NonNull
        private final String fn;
        @NonNull
        private final String sha256;
        @NonNull
        private final CondaPackageReference refFromMetadata;

        private static String getStringFromNode(JsonNode node, String key) {
            // Throws NullPointerException when the key is absent. asText also turns numbers and
            // booleans into text, unlike the textValue-based getters above.
            return node.get(key).asText();
        }

        public static MambaSearchResult createFilledWith(JsonNode resultNode, ByteBuffer stdout) throws NullPointerException {
            String fn = getStringFromNode(resultNode, "fn");
            // The extension is taken from the end of fn. For example, a fn ending in a supported
            // extension yields that constant's string, while an unsupported fn makes toString
            // throw NullPointerException.
            return new MambaSearchResult(
                    stdout,
                    getStringFromNode(resultNode, "url"),
                    fn,
                    getStringFromNode(resultNode, "sha256"),
                    new CondaPackageReference(
                        getStringFromNode(resultNode, "channel"),
                            getStringFromNode(resultNode, "subdir"),
                            getStringFromNode(resultNode, "name"),
                            getStringFromNode(resultNode, "version"),
                            getStringFromNode(resultNode, "build_string"),
                            null,
                            getPackageFileExtension(fn).toString()
                    )
            );
        }

        public @NonNull ByteBuffer getStdout() {
            // Each call returns a fresh read-only view with its own position, so reading it never
            // moves the position that other callers see.
            return stdout.asReadOnlyBuffer();
        }
    }

    public static InstallElementInfo parseInfoFromInstallJson(byte[] stdout, @NonNull Charset charset) throws IOException, MambaJsonParseException {
        return parseInfoFromInstallJson(turnStdoutIntoJsonParsedTree(stdout, charset));
    }

    public static InstallElementInfo parseInfoFromInstallJson(JsonNode parsedNode) throws MambaJsonParseException {
        try {
            @NonNull JsonNode actionsBlock = getActionsBlock(parsedNode);
            JsonNode downloadBlock = getDownloadActionUnambiguously(actionsBlock);
            // url, fn and sha256 come from the single FETCH entry, and prefix comes from the root.
            return new InstallElementInfo(getFileUrl(downloadBlock), getPrefix(parsedNode), getFilename(downloadBlock), getSha256(downloadBlock));
        } catch (NullPointerException e) {
            throw new MambaJsonParseException("Failed to parse (probably missing node in json).", e);
        }
    }

    private static JsonNode turnStdoutIntoJsonParsedTree(byte[] stdout, @NonNull Charset charset) throws IOException {
        JsonNode parsedNode;
        try {
            try (
                    ByteArrayInputStream bis = new ByteArrayInputStream(stdout);
                    InputStreamReader reader = new InputStreamReader(bis, charset)
            ) {
                // A new ObjectMapper is created per call. Malformed JSON surfaces as Jackson's
                // processing exception, which is already an IOException.
                parsedNode = new ObjectMapper().readTree(reader);
            }
        } catch (ClassCastException e) {
            throw new IOException("Failed to parse stdout to json.", e);
        }
        return parsedNode;
    }

    public static @Getter @ToString @EqualsAndHashCode @AllArgsConstructor class InstallElementInfo {
        @NonNull
        private final String url, prefix, fn, sha256;
    }

    public static class MambaJsonParseException extends Exception {
        public MambaJsonParseException(String message) {
            super(message);
        }

        public MambaJsonParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public MambaJsonParseException(Throwable cause) {
            super(cause);
        }
    }

    public static SupportedPackageExtension getPackageFileExtension(String fn) {
        if (fn == null) return null;
        // Picks the first enum constant, in declaration order, whose text ends fn. Returns null
        // when none does.
        return Arrays.stream(SupportedPackageExtension.values())
                .filter(ext -> fn.endsWith(ext.toString()))
                .findFirst()
                .orElse(null);
    }

    public static String getNormalizedType(String s) {
        // For example, "tar.bz2" becomes ".tar.bz2", while ".conda", an empty string and null are
        // returned unchanged.
        return (s != null && !s.isEmpty() && !s.startsWith(".")) ? "." + s : s;
    }

    public static String getCanonicalNameString(CondaPackageReference ref) {
        // For example, name "numpy", version "1.26.0" and build "py311" give "numpy-1.26.0-py311".
        return new StringJoiner("-").add(ref.getPackageName()).add(ref.getPackageVersion()).add(ref.getBuildString()).toString();
    }

    /**
     * True only when the string parses as a URI, has a scheme, and can be converted to a URL. For
     * example, "conda-forge" is relative and gives false.
     */
    public static boolean isChannelAbsoluteUrl(String channelString) {
        URI channelAsUri;
        try {
            channelAsUri = new URI(channelString);
        } catch (URISyntaxException e) {
            log.warn("Error parsing channel [{}] as URI.", channelString);
            return false;
        }
        if (!channelAsUri.isAbsolute()) {
            return false;
        }
        // An absolute URI may still not be convertible to a URL; such channels are not treated as URLs.
        try {
            // The result is discarded; the call serves only to see whether the conversion throws.
            channelAsUri.toURL();
        } catch (MalformedURLException e) {
            log.trace("Given channel string [{}] is absolute but not a URL. We might prepend alias in vain, later.", channelString);
            return false;
        }
        return true;
    }

    public static List<ChannelGroupConfig> matchGroupsAgainstAbsoluteReference(List<ChannelGroupConfig> channelGroupConfigs, CondaPackageReference.AbsoluteReference absoluteReference) {
        // Requires exact string equality. For example, alias "mirror" with group name "main"
        // matches only the channel "mirror/main". Several groups may match, and encounter order is
        // kept.
        return channelGroupConfigs.stream()
                .filter(group ->
                        group.getAliases().stream() // If any alias construction matches the channel.
                                .anyMatch(alias -> (alias + "/" + group.getName()).equals(absoluteReference.getChannel()))
                ).collect(Collectors.toList());
    }

    public static List<ChannelGroupConfig> matchGroupsAgainstRelativeReference(List<ChannelGroupConfig> channelGroupConfigs, CondaPackageReference ref) {
        // Compares the group name with the reference's channel exactly. Returns an empty list when
        // nothing matches.
        return channelGroupConfigs.stream()
                .filter(group ->
                        group.getName().equals(ref.getChannel())
                ).collect(Collectors.toList());
    }
}
