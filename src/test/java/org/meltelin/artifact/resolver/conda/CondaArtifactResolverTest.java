/*
 * Tests how conda package references are read from package URLs, how their channels become
 * absolute, and how file extensions and channel groups are matched. The last test serves package
 * files from a loopback server. It configures a shell script as the environment executable, which
 * prints a stored JSON search result, so the resolver downloads that result's URL and checks its
 * sha256.
 */
package org.meltelin.artifact.resolver.conda;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.artifact.resolver.support.Resolving.artifact;
import static org.meltelin.artifact.resolver.support.Resolving.resolve;

import com.github.packageurl.PackageURL;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.artifact.resolver.conda.CondaPackageReference.AbsoluteReference;
import org.meltelin.artifact.resolver.conda.env.CondaEnvironmentAdapter;
import org.meltelin.artifact.resolver.conda.env.CondaEnvironmentResolverConfig;
import org.meltelin.artifact.resolver.conda.env.mamba.MicroMambaEnvironment;
import org.meltelin.artifact.resolver.conda.env.mamba.MicroMambaEnvironmentParameters;
import org.meltelin.artifact.resolver.support.KubernetesApi;
import org.meltelin.artifact.resolver.support.LoopbackServer;
import org.meltelin.core.container.control.kubernetesapi.NamespaceHandle;
import org.meltelin.core.inventory.processor.model.Artifact;

class CondaArtifactResolverTest {

    /**
     * Channel alias that several tests prefix to a relative channel such as conda-forge to form an
     * absolute channel URL.
     */
    private static final String ALIAS = "https://conda.example.org";

    @TempDir
    File dir;

    @Test
    void createFromPurl() throws Exception {
        final CondaPackageReference relative = CondaPackageReference.createFromPurl(new PackageURL(
                "pkg:conda/numpy@1.26.0?build=py311_0&channel=conda-forge&subdir=linux-64&type=tar.bz2"));
        // The purl qualifiers build, channel, subdir and type fill the matching fields, and the
        // sixth field stays null.
        assertEquals(new CondaPackageReference("conda-forge", "linux-64", "numpy", "1.26.0", "py311_0", null, "tar.bz2"), relative);
        assertTrue(relative.isValid());
        assertFalse(Utils.isChannelAbsoluteUrl(relative.getChannel()));
        // an absolute reference needs an absolute channel: as given, or alias + channel
        assertFalse(AbsoluteReference.from(relative).isValid());
        assertTrue(AbsoluteReference.from(relative, ALIAS + "/conda-forge").isValid());

        final CondaPackageReference absolute = CondaPackageReference.createFromPurl(new PackageURL(
                "pkg:conda/numpy@1.26.0?build=py311_0&channel=" + ALIAS + "/conda-forge&subdir=linux-64"));
        assertTrue(Utils.isChannelAbsoluteUrl(absolute.getChannel()));
        assertTrue(AbsoluteReference.from(absolute).isValid());
        // Without a type qualifier the type stays null.
        assertNull(absolute.getType());

        // invalid: another purl type, or channel, subdir or build missing
        assertFalse(CondaPackageReference.createFromPurl(new PackageURL("pkg:pypi/numpy@1.26.0")).isValid());
        assertFalse(CondaPackageReference.createFromPurl(new PackageURL("pkg:conda/numpy@1.26.0?build=0&subdir=noarch")).isValid());
        assertFalse(CondaPackageReference.createFromPurl(new PackageURL("pkg:conda/numpy@1.26.0?build=0&channel=main")).isValid());
        assertFalse(CondaPackageReference.createFromPurl(new PackageURL("pkg:conda/numpy@1.26.0?channel=main&subdir=noarch")).isValid());
    }

    @Test
    void extensionMatching() {
        // The extension is chosen from the end of the filename, and .zip is no supported package
        // type, so the result is null.
        assertEquals(SupportedPackageExtension.CONDA, Utils.getPackageFileExtension("numpy-1.26.0-py311_0.conda"));
        assertEquals(SupportedPackageExtension.TAR_BZ2, Utils.getPackageFileExtension("numpy-1.26.0-py311_0.tar.bz2"));
        assertNull(Utils.getPackageFileExtension("numpy-1.26.0-py311_0.zip"));
        // Only the type is stripped. The result is null both for a name that is nothing but an
        // extension and for one that holds a directory part.
        assertEquals("numpy-1.26.0-py311_0", CondaEnvironmentAdapter.getFilenameWithoutType("numpy-1.26.0-py311_0.tar.bz2", "ref"));
        assertNull(CondaEnvironmentAdapter.getFilenameWithoutType(".conda", "ref"));
        assertNull(CondaEnvironmentAdapter.getFilenameWithoutType("noarch/numpy-1.26.0-0.conda", "ref"));
    }

    @Test
    void channelGroupMatching() throws Exception {
        // Both groups share ALIAS, and only main also lists the mirror.
        final ChannelGroupConfig forge = ChannelGroupConfig.builder().name("conda-forge").aliases(List.of(ALIAS)).build();
        final ChannelGroupConfig main = ChannelGroupConfig.builder().name("main").aliases(List.of(ALIAS, "https://mirror.example.org")).build();
        final List<ChannelGroupConfig> groups = List.of(forge, main);
        final CondaPackageReference relative = new CondaPackageReference("main", "noarch", "six", "1.16.0", "pyhd3eb1b0_1", null, null);
        final AbsoluteReference onMirror = AbsoluteReference.from(relative, "https://mirror.example.org/main");

        // The relative reference matches by its channel name main. The absolute one on the mirror
        // matches only the group whose aliases contain the mirror, and a host in no alias list
        // matches no group.
        assertEquals(List.of(main), Utils.matchGroupsAgainstRelativeReference(groups, relative));
        assertEquals(List.of(main), Utils.matchGroupsAgainstAbsoluteReference(groups, onMirror));
        assertEquals(List.of(), Utils.matchGroupsAgainstAbsoluteReference(groups, AbsoluteReference.from(relative, "https://other.example.org/main")));

        // the environment accepts a reference only on a channel of the group, with accepted name and version,
        // and not once the group's managed license has expired
        final CondaArtifactResolverConfig config = CondaArtifactResolverConfig.builder().build();
        // Null arguments and default configs are enough here, since only isReferenceUsable is
        // called.
        try (MicroMambaEnvironment env = new MicroMambaEnvironment(null, new NamespaceHandle(null),
                new MicroMambaEnvironmentParameters(null, config, CondaEnvironmentResolverConfig.builder().build()))) {
            assertTrue(env.isReferenceUsable(onMirror, main));
            assertFalse(env.isReferenceUsable(onMirror, forge));
            // A version range such as >=1.0, and a name starting with dashes, are refused even on
            // a channel the group accepts.
            assertFalse(env.isReferenceUsable(AbsoluteReference.from(new CondaPackageReference(
                    "main", "noarch", "six", ">=1.0", "0", null, null), ALIAS + "/main"), main));
            assertFalse(env.isReferenceUsable(AbsoluteReference.from(new CondaPackageReference(
                    "main", "noarch", "--six", "1.16.0", "0", null, null), ALIAS + "/main"), main));
            // With a managed license but no expiresAt the reference is refused, while a far-future
            // expiresAt makes it usable again.
            assertFalse(env.isReferenceUsable(onMirror, main.toBuilder().hasManagedLicense(true).build()));
            assertTrue(env.isReferenceUsable(onMirror, main.toBuilder().hasManagedLicense(true)
                    .expiresAt("2999-01-01T00:00:00+00:00").build()));
        }
    }

    @Test
    void searchResultIsDownloadedAndAWrongSha256Refused() throws Exception {
        // Both packages hold the same bytes, and only the sha256 in their search results differs.
        final byte[] content = "conda package".getBytes(StandardCharsets.UTF_8);
        final File channel = new File(dir, "conda-forge/noarch");
        channel.mkdirs();
        Files.write(new File(channel, "good-1.0-0.conda").toPath(), content);
        Files.write(new File(channel, "bad-1.0-0.conda").toPath(), content);
        try (KubernetesApi api = new KubernetesApi(); LoopbackServer server = new LoopbackServer(dir)) {
            // micromamba stand-in: prints the search result named after the package of the match spec
            writeSearchResult("good", server.url("/conda-forge/noarch/good-1.0-0.conda"), DigestUtils.sha256Hex(content));
            // The bad result's hash has its first two hex digits replaced by 00.
            writeSearchResult("bad", server.url("/conda-forge/noarch/bad-1.0-0.conda"), "00" + DigestUtils.sha256Hex(content).substring(2));
            final File mamba = new File(dir, "mamba.sh");
            // The script keeps its last argument as the match spec and cuts everything from the
            // first = onward, so the package name before it selects <name>.json in dir.
            Files.writeString(mamba.toPath(), "#!/bin/sh\nfor a in \"$@\"; do spec=\"$a\"; done\ncat \"" + dir + "/${spec%%=*}.json\"\n");
            mamba.setExecutable(true);

            final Artifact good = artifact("PURL=pkg:conda/good@1.0?build=0&channel=conda-forge&subdir=noarch&type=conda");
            final Artifact bad = artifact("PURL=pkg:conda/bad@1.0?build=0&channel=conda-forge&subdir=noarch");
            // The group's alias is the server root, so the relative channel conda-forge points at
            // the served conda-forge directory. The group's environment runs the script as its
            // executable.
            resolve("environmentManagerConfig: {enableEnvironmentManager: true}\n"
                    + "condaArtifactResolverConfig:\n"
                    + "  channelGroups:\n"
                    + "    - name: conda-forge\n"
                    + "      aliases: ['" + server.url("") + "']\n"
                    + "      environmentConfig: {executable: '" + mamba + "'}\n",
                    new File(dir, "downloads"), good, bad);

            assertArrayEquals(content, Files.readAllBytes(new File(good.get("Binary Artifact - Path")).toPath()));
            assertNull(good.get("Errors"));
            // The hash mismatch leaves no binary path and is reported as differing file content.
            assertNull(bad.get("Binary Artifact - Path"));
            assertEquals("(Binary Artifact:) Resolver got multiple results with differing file content", bad.get("Errors"));
        }
    }

    /**
     * Writes <name>.json in the form the script prints: a result with one package whose filename,
     * URL and sha256 are those given.
     */
    private void writeSearchResult(String name, String url, String sha256) throws Exception {
        Files.writeString(new File(dir, name + ".json").toPath(), "{\"result\": {\"pkgs\": [{\"channel\": \"conda-forge\", "
                + "\"subdir\": \"noarch\", \"name\": \"" + name + "\", \"version\": \"1.0\", \"build_string\": \"0\", "
                + "\"fn\": \"" + name + "-1.0-0.conda\", \"url\": \"" + url + "\", \"sha256\": \"" + sha256 + "\"}]}}");
    }
}
