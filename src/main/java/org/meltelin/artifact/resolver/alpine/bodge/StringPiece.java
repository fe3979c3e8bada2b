package org.meltelin.artifact.resolver.alpine.bodge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * String piece allowing the assembly of a string from an
 * {@link org.meltelin.artifact.resolver.alpine.AlpinePackageReference}, piece by piece. The resulting pieces are
 * concatenated into the resulting string.
 */
@Getter
@Setter
@ToString
public class StringPiece {

    private String literal = "";

    /**
     * When null, only the literal is used, and actions and finallyMatch are ignored.
     */
    private RefValue fromValue = null;

    private List<StringAction> actions = new ArrayList<>();

    /**
     * The default matches the whole value, including line breaks, so the value is kept unchanged.
     */
    private String finallyMatch = "[\\s\\S]*";

    public static enum RefValue {
        PKGVER, PKGREL, ALPINE_VERSION;

        @JsonCreator
        public static RefValue getRefValue(String value) {
            // Names are accepted in any case. Unknown names throw IllegalArgumentException.
            return RefValue.valueOf(value.toUpperCase(Locale.ENGLISH));
        }

        @JsonValue
        public String value() {
            return name().toLowerCase(Locale.ENGLISH);
        }

    }
}
