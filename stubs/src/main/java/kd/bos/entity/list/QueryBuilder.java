// Stand-in for the host platform's list query settings: the summed fields.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;

public class QueryBuilder {
    private List<ListField> sumFields = new ArrayList<>();

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields;
    }
}
