// Stand-in for the host platform's list data provider: the bills of the list's entity that meet its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads every matching bill in one call through BusinessDataServiceHelper.load, then pages in
 * memory from start; a negative limit keeps all rows.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "", filters.toArray(new QFilter[0]), orderBy);
        for (int i = start; i < bills.length && (limit < 0 || i < start + limit); i++) {
            rows.add(bills[i]);
        }
        return rows;
    }
}
