// Stand-in for the maker's HR library: arguments of a history-version effect stage.
package kd.hr.hbp.common.model.history.task;

public class HisEffectBeforeDoEffectArgs {
}
