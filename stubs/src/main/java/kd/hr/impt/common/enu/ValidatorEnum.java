// Stand-in for the HR import framework's validator slots that plugins fill or replace.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    /** The framework's check of the current user's data permission on each row. */
    DATA_RULE_PERM_VALIDATOR,
    /** A plugin's own checks. */
    CUSTOM_VALIDATOR
}
