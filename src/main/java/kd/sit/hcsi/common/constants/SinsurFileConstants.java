package kd.sit.hcsi.common.constants;

/**
 * Constants of the social-insurance file and the pages attached to it.
 */
public interface SinsurFileConstants {
}
