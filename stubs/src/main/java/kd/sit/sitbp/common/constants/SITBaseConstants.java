// Stand-in for the maker's SIT library constants interface (no constant of it is used here).
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
