// Stand-in for the HR import framework's validator roles.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    /** Runs after the framework's own validators. */
    AFTER,
    /** The slot is switched off. */
    IGNORE
}
