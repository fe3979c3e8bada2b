/*
 * Holds one edit on a piece's value; its single action type replaces each literal occurrence of
 * from with to.
 */
package org.meltelin.artifact.resolver.alpine.bodge;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StringAction {

    private ActionType actionType = ActionType.PLAIN_REPLACEALL;

    private String from = "";

    private String to = null;

    public static enum ActionType {
        PLAIN_REPLACEALL;
    }

}
