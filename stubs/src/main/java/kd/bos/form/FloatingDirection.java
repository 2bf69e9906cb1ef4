// Stand-in for the host platform's side a drawer opens from.
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
