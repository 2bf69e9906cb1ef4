// Stand-in for the maker's SIT library: constants of the base calculation detail (implemented as a mix-in; no member used here).
package kd.sit.sitbp.common.constants;

public interface BaseCalDetConstants {
}
