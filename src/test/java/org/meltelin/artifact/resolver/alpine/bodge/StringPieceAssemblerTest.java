/*
 * Parses an explicit source download for musl from YAML and checks that its filename pieces and
 * URL pieces are assembled into strings from an Alpine package reference.
 */
package org.meltelin.artifact.resolver.alpine.bodge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.meltelin.artifact.resolver.ArtifactResolverConfig;
import org.meltelin.artifact.resolver.alpine.AlpinePackageReference;

class StringPieceAssemblerTest {

    @Test
    void explicitDownloadFromConfigAssemblesFilenameAndUrl() throws Exception {
        final CurlDownloadReference download = ArtifactResolverConfig.parseFromYaml(String.join("\n",
                "alpinePackageResolverConfig:",
                "  explicitSourceDownloads:",
                "    musl:",
                "      - outputFilenamePieces:",
                "          - {literal: musl-, fromValue: pkgver}",
                "          - {literal: -r, fromValue: PKGREL}",
                "          - {literal: .tar.gz}",
                "        urlPieces:",
                "          - {literal: 'https://example.org/v', fromValue: alpine_version,",
                "             finallyMatch: '^\\d+\\.\\d+'}",
                "          - literal: /musl_",
                "            fromValue: pkgver",
                "            actions: [{from: ., to: _}]"))
                .getAlpinePackageResolverConfig().getExplicitSourceDownloads().get("musl").get(0);
        // The Alpine version 3.18.4 has a patch part, so the finallyMatch pattern has something to
        // cut away.
        final AlpinePackageReference ref = new AlpinePackageReference("musl", "1.2.4", "2", "3.18.4");

        // Each piece appends its literal and then the named value: pkgver gives 1.2.4 and PKGREL,
        // written in capitals, still gives the release 2, so the result is musl- + 1.2.4 + -r + 2
        // + .tar.gz.
        assertEquals("musl-1.2.4-r2.tar.gz",
                StringPieceAssembler.createString(download.getOutputFilenamePieces(), ref));
        // finallyMatch is applied to the value 3.18.4 and keeps only its leading 3.18, giving
        // v3.18. The action turns each dot of 1.2.4 into an underscore, giving musl_1_2_4.
        assertEquals("https://example.org/v3.18/musl_1_2_4",
                StringPieceAssembler.createString(download.getUrlPieces(), ref));
    }
}
