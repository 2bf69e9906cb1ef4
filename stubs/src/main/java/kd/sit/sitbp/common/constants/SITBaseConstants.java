// Stand-in for the maker's SIT constants interface (no member is used).
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
