package org.meltelin.artifact.resolver;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Defines the filter list for filtering components from the regular processing.
 */
public class FilterConfig {

    /**
     * Keywords are matched as substrings of lowercased artifact fields; null disables filtering.
     */
    @Getter
    @Setter
    List<String> keywords;

}
