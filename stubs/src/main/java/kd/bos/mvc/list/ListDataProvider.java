// Stand-in for the host platform: gives a list its rows (the default queries the list entity).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entity;
    private String fields;
    private String orderBy;
    private List<QFilter> qFilters = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    /** What to query (set by the host before getData). */
    public void setQuery(String entity, String fields, List<QFilter> qFilters, String orderBy) {
        this.entity = entity;
        this.fields = fields;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = EntityStore.query(entity, fields, qFilters.toArray(new QFilter[0]), orderBy, 0);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(all.get(i));
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        return page;
    }

    public static class QueryResult {
        private DynamicObjectCollection collection;
        private int dataCount;

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }
    }
}
