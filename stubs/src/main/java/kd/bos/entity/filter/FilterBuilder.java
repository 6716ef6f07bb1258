// Stand-in for the host platform: turns a FilterCondition into QFilters (compareType is the QFilter operator).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final FilterCondition condition;
	private final List<QFilter> filters = new ArrayList<>();

	public FilterBuilder(MainEntityType type, FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter() {
		filters.clear();
		if (condition != null && condition.getFilterRow() != null) {
			for (FilterCondition.FilterRow row : condition.getFilterRow()) {
				filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
			}
		}
	}

	public List<QFilter> getQFilters() {
		return filters;
	}
}
