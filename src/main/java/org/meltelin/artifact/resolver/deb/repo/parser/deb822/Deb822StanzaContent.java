/*
 * A string-to-string map kept sorted by key, which prints its entries as an array like [a=1, b=2].
 */
package org.meltelin.artifact.resolver.deb.repo.parser.deb822;

import java.util.Arrays;
import java.util.TreeMap;

public class Deb822StanzaContent extends TreeMap<String, String> {
    @Override
    public String toString() {
        return Arrays.toString(this.entrySet().toArray());
    }
}
