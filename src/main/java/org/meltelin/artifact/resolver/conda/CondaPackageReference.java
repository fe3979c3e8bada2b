package org.meltelin.artifact.resolver.conda;

import com.github.packageurl.PackageURL;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies one conda binary package: channel (a name relative to the configured channel aliases, or an
 * absolute URL), subdir, name, version, build string and, optionally, the package type ("conda", "tar.bz2",
 * with or without leading dot). Immutable, compared by value.
 */
@Slf4j
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class CondaPackageReference {

    private final String channel;
    private final String subdir;
    private final String packageName;
    private final String packageVersion;
    private final String buildString;
    /**
     * Build number of the package record; purls carry none.
     */
    private final String buildNumber;
    private final String type;

    /**
     * Reads a {@code pkg:conda/name@version?build=..&channel=..&subdir=..&type=..} purl.
     *
     * @param purl any purl
     * @return the reference; for a purl of another type an empty, invalid reference (never null)
     */
    public static CondaPackageReference createFromPurl(PackageURL purl) {
        if (!"conda".equals(purl.getType())) {
            log.trace("Purl [{}] is not of type conda.", purl);
            return new CondaPackageReference(null, null, null, null, null, null, null);
        }
        final Map<String, String> qualifiers = purl.getQualifiers();
        return new CondaPackageReference(
                qualifiers.get("channel"),
                qualifiers.get("subdir"),
                purl.getName(),
                purl.getVersion(),
                qualifiers.get("build"),
                null,
                qualifiers.get("type")
        );
    }

    /**
     * @return true when channel, subdir, name, version and build string are given; the type is optional.
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(channel, subdir, packageName, packageVersion, buildString);
    }

    /**
     * A reference whose channel is an absolute URL (as handed to the environment).
     */
    @ToString(callSuper = true)
    public static class AbsoluteReference extends CondaPackageReference {

        private AbsoluteReference(CondaPackageReference ref, String channel) {
            super(channel, ref.getSubdir(), ref.getPackageName(), ref.getPackageVersion(), ref.getBuildString(),
                    ref.getBuildNumber(), ref.getType());
        }

        /**
         * @param ref a reference whose channel is already absolute
         * @return a copy of ref
         */
        public static AbsoluteReference from(CondaPackageReference ref) {
            return new AbsoluteReference(ref, ref.getChannel());
        }

        /**
         * @param ref a reference
         * @param channel the absolute channel URL replacing that of ref
         * @return a copy of ref with the given channel
         */
        public static AbsoluteReference from(CondaPackageReference ref, String channel) {
            return new AbsoluteReference(ref, channel);
        }

        /**
         * Valid only with a channel that is an absolute URL.
         */
        @Override
        public boolean isValid() {
            return super.isValid() && Utils.isChannelAbsoluteUrl(getChannel());
        }
    }
}
