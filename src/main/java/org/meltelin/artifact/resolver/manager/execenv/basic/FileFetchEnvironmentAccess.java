/*
 * Narrows the inherited environment access by rejecting command execution and file upload with
 * UnsupportedOperationException; every other operation is left to EnvironmentAccess as inherited.
 */
package org.meltelin.artifact.resolver.manager.execenv.basic;

import java.io.InputStream;

import lombok.NonNull;

import org.meltelin.artifact.resolver.manager.execenv.base.EnvironmentAccess;
import org.meltelin.core.container.control.kubernetesapi.KubernetesCommandExecutor;
import org.meltelin.core.container.control.kubernetesapi.KubernetesContainerCommandProcess;

public class FileFetchEnvironmentAccess extends EnvironmentAccess {

    public FileFetchEnvironmentAccess(@NonNull KubernetesCommandExecutor executor, @NonNull Runnable onClose) {
        super(executor, onClose);
    }

    /**
     * Override to prevent access.
     */
    @Override
    public KubernetesContainerCommandProcess executeCommand(String... command) {
        // Throws on every call, including one with no command, so no command reaches the executor
        // through this access.
        throw new UnsupportedOperationException("Access to command execution is denied for this environment.");
    }

    /**
     * Override to prevent access.
     */
    @Override
    public boolean uploadFile(InputStream inputStream, String destination) {
        // The stream is neither read nor closed here, so the caller still owns it.
        throw new UnsupportedOperationException("Access to uploading is denied for this environment.");
    }


}
