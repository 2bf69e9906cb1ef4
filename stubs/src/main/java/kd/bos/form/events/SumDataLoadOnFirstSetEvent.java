// Stand-in for the host platform's event that decides whether a list loads its totals with the first page.
package kd.bos.form.events;

import java.util.EventObject;

public class SumDataLoadOnFirstSetEvent extends EventObject {
    private boolean sumDataLoadOnFirst;

    public SumDataLoadOnFirstSetEvent(Object source) {
        super(source);
    }

    public boolean isSumDataLoadOnFirst() {
        return sumDataLoadOnFirst;
    }

    public void setSumDataLoadOnFirst(boolean sumDataLoadOnFirst) {
        this.sumDataLoadOnFirst = sumDataLoadOnFirst;
    }
}
