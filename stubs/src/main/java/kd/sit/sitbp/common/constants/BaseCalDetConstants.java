// Stand-in for the SIT library's constants of the base-calculation detail (none is read by the plugins).
package kd.sit.sitbp.common.constants;

public interface BaseCalDetConstants {
}
