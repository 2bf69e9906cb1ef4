// Stand-in for the HR import framework's event after the operation.
package kd.hr.impt.common.plugin;

public class AfterCallOperationEventArgs {
}
