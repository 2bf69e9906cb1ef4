// Stand-in for the maker's SIT library: the entity-name constants interface (no constant is used here).
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
