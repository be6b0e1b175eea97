// Stand-in for the host platform's filter builder: the condition's rows ANDed into one QFilter; no row, no filter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmptyValue) {
        qFilter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return new FilterObject(qFilter);
    }
}
