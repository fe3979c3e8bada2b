package org.meltelin.artifact.resolver.rpm.index;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One package of an rpm repository index: name, version, release and arch ("src" for source rpms).
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class RpmIndexPackageData {

    private static final String RPM_SUFFIX = ".rpm";

    private final String name;

    private final String version;

    private final String release;

    private final String archOrSource;

    /**
     * Parses an rpm file name such as a SOURCERPM value: "bash-5.1.8-6.el9.src.rpm" gives name "bash",
     * version "5.1.8", release "6.el9" and arch "src". Parts that cannot be found stay null.
     */
    public RpmIndexPackageData(String rpmFileName) {
        String rest = rpmFileName.endsWith(RPM_SUFFIX)
                ? rpmFileName.substring(0, rpmFileName.length() - RPM_SUFFIX.length()) : rpmFileName;

        final int archDot = rest.lastIndexOf('.');
        final int releaseDash = archDot < 0 ? -1 : rest.lastIndexOf('-', archDot);
        final int versionDash = releaseDash < 0 ? -1 : rest.lastIndexOf('-', releaseDash - 1);
        if (versionDash <= 0) {
            this.name = null;
            this.version = null;
            this.release = null;
            this.archOrSource = null;
            return;
        }
        this.name = rest.substring(0, versionDash);
        this.version = rest.substring(versionDash + 1, releaseDash);
        this.release = rest.substring(releaseDash + 1, archDot);
        this.archOrSource = rest.substring(archDot + 1);
    }

    /**
     * Keeps the entries whose "version-release" equals the given version (the form of a purl version)
     * and whose arch equals the given arch, in the order of the given set.
     */
    public static Set<RpmIndexPackageData> filter(Set<RpmIndexPackageData> packageData, String version, String arch) {
        return packageData.stream()
                .filter(data -> Objects.equals(data.getVersion() + "-" + data.getRelease(), version))
                .filter(data -> Objects.equals(data.getArchOrSource(), arch))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The usual rpm file name, e.g. "bash-5.1.8-6.el9.x86_64.rpm".
     */
    public String toFilename() {
        return name + "-" + version + "-" + release + "." + archOrSource + RPM_SUFFIX;
    }
}
