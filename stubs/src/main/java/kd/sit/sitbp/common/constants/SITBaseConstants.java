// Stand-in for the maker's SIT library: the base constants interface (no constant is used here).
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
