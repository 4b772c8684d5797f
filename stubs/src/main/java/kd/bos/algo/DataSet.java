// Stand-in for the host platform: a data set of rows that can be filtered, ordered, grouped and
// paged, iterated with hasNext/next.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Filters;
import host.Values;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int cursor;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** The rows (used by the stand-in's ORM). */
    public List<Map<String, Object>> rows() {
        return rows;
    }

    public DataSet filter(String expression) {
        QFilter f = QFilter.of(expression);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (Filters.test(f, row::get)) {
                out.add(row);
            }
        }
        return new DataSet(out);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Map<String, Object>> cmp = null;
        for (String part : fields) {
            String[] p = part.trim().split("\\s+");
            Comparator<Map<String, Object>> c = (a, b) -> Values.compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Map<String, Object>> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public DataSet limit(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = (int) Math.min((long) from + Math.max(length, 0), rows.size());
        return new DataSet(new ArrayList<>(rows.subList(from, to)));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(new LinkedHashMap<>(rows.get(cursor++)));
    }

    /**
     * close does nothing in this stub, while the platform's data set releases the resources it
     * holds when closed; here the rows stay in memory and can still be read after close.
     */
    @Override
    public void close() {
    }
}
