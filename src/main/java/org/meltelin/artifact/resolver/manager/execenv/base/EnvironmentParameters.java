package org.meltelin.artifact.resolver.manager.execenv.base;

import lombok.extern.slf4j.Slf4j;

/**
 * Parameters describing an environment.
 *
 * @param <IMPL_TYPE> The class of the environment corresponding to these parameters.
 */
@Slf4j
public abstract class EnvironmentParameters<IMPL_TYPE extends ConstructableEnvironment<?>> {
    /**
     * Get the class of IMPL_TYPE.
     *
     * @return The class of IMPL_TYPE
     */
    public abstract Class<IMPL_TYPE> getEnvironmentClass();

    public abstract String getImageIdentifier();

    /**
     * Abstract, so every parameters class must define value equality and a text form. Environments
     * print their params in log messages.
     */
    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
