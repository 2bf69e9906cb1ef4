// Stand-in for the maker's SIT library entity-name constants interface (no constant of it is used here).
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
