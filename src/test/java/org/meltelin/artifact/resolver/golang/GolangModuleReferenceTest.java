/*
 * Checks how a golang purl maps to a module path and version. Namespace, name and subpath join
 * with slashes, a name with no namespace stands alone, and a purl with no version gives a null
 * version and an invalid reference.
 */
package org.meltelin.artifact.resolver.golang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.packageurl.PackageURL;

import org.junit.jupiter.api.Test;

class GolangModuleReferenceTest {

    @Test
    void purlGivesModulePathAndVersion() throws Exception {
        final GolangModuleReference full = new GolangModuleReference(
                new PackageURL("pkg:golang/google.golang.org/genproto@v1.0.2#googleapis/api/annotations"));
        assertEquals("google.golang.org/genproto/googleapis/api/annotations", full.getPath());
        assertEquals("v1.0.2", full.getVersion());

        assertEquals("stdmod", new GolangModuleReference(new PackageURL("pkg:golang/stdmod@v1.0.0")).getPath());

        final GolangModuleReference versionless =
                new GolangModuleReference(new PackageURL("pkg:golang/example.com/mod"));
        assertEquals("example.com/mod", versionless.getPath());
        assertNull(versionless.getVersion());
        assertFalse(versionless.isValid());
    }
}
