// Stand-in for the host platform's list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn extends IListColumnConfig {
    String getListFieldKey();

    void setHyperlink(boolean hyperlink);

    void setFixed(boolean fixed);

    void setCaption(LocaleString caption);

    void setSeq(int seq);
}
