/*
 * Checks how an Alpine package reference is read from an artifact's Id, Version, Type and Issue
 * attributes, and which attribute values make it invalid.
 */
package org.meltelin.artifact.resolver.alpine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.meltelin.artifact.resolver.support.Resolving;

class AlpinePackageReferenceTest {

    @Test
    void referenceFromArtifactAttributes() {
        final AlpinePackageReference ref = new AlpinePackageReference(Resolving.artifact(
                "Id=musl-dev-1.2.4-r2;Version=1.2.4-r2;Type=package;Issue=Alpine Linux (3.18)"));
        // From the Id musl-dev-1.2.4-r2 the name is musl-dev, the version 1.2.4 and the release 2,
        // while the Alpine version 3.18 comes from the parentheses in Issue.
        assertEquals(new AlpinePackageReference("musl-dev", "1.2.4", "2", "3.18"), ref);

        // not a package, no version in the issue, no release in the version
        assertFalse(new AlpinePackageReference(Resolving.artifact(
                "Id=musl-1.2.4-r2;Version=1.2.4-r2;Type=file;Issue=Alpine Linux (3.18)")).isValid());
        assertFalse(new AlpinePackageReference(Resolving.artifact(
                "Id=musl-1.2.4-r2;Version=1.2.4-r2;Type=package;Issue=Alpine Linux")).isValid());
        assertFalse(new AlpinePackageReference(Resolving.artifact(
                "Id=musl-1.2.4;Version=1.2.4;Type=package;Issue=Alpine Linux (3.18)")).isValid());
    }
}
