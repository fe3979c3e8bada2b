package org.meltelin.artifact.resolver.manager.execenv;

import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;

/**
 * Equality covers only fields declared here, i.e. defaultRegistryPrefix; subclasses need their own
 * annotation to compare their values.
 */
@EqualsAndHashCode
public abstract class EnvironmentParameters<IMPL_TYPE extends StableExecutionEnvironment> {
    /**
     * In subclasses, override {@link #getRegistryPrefix()}, which returns this value by default, to return the correct
     * registry based on {@link #getEnvironmentClass()}'s simple class name, and fall back to this.
     */
    public String defaultRegistryPrefix = "docker.io";

    public abstract String getImageBaseName();
    public abstract String getImageVersion();

    public abstract Class<IMPL_TYPE> getEnvironmentClass();

    /**
     * With the default prefix, base name "foo" and version "1.0", this yields "docker.io/foo:1.0".
     */
    public String getImageIdentifier() {
        return this.getRegistryPrefix() + "/" + this.getImageBaseName() + ":" + this.getImageVersion();
    }

    /**
     * Implementations of this class may set different registries for different classes based on the
     * {@link Class#getSimpleName()} of {@link #getEnvironmentClass()}. Image names should follow the
     * DNS naming convention without protocol, i.e. {@code registry.example.com} or {@code registry.example.com:5000}.
     * This method should never return null. By default, {@link #defaultRegistryPrefix} is returned.
     * It should be overridden accordingly in the implementing class if different behaviour should be supported.
     *
     * @return the image registry prefix to use for this class.
     */
    public String getRegistryPrefix() {
        return defaultRegistryPrefix;
    }

    @Override
    public String toString() {
        // Anonymous classes have an empty simple name, so a placeholder keeps the output readable.
        String className = getEnvironmentClass().getSimpleName();
        if (StringUtils.isEmpty(className)) {
            className = "(empty classname, probably anonymous)";
        }
        return className + "{defaultRegistryPrefix='" + defaultRegistryPrefix + '\''
                + "imageBaseName='" + getImageBaseName() + '\''
                + "imageVersion='" + getImageVersion() + '\''
                + '}';
    }
}
