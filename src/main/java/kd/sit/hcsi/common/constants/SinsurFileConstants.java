package kd.sit.hcsi.common.constants;

/**
 * Constants of the social-insurance file and the pages attached to it.
 */
public interface SinsurFileConstants {
    /** Id of the China country record: the management region a file gets when it has none. */
    Long MANAGEREGION_CHN = 1000001L;
}
