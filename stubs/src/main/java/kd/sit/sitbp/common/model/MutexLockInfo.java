// Stand-in for the maker's SIT library mutex lock info: the operation that holds a lock.
package kd.sit.sitbp.common.model;

public class MutexLockInfo {
    private final String opKey;

    public MutexLockInfo(String opKey) {
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }
}
