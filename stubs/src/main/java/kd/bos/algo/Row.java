// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import host.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.normalize(v).toString();
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Timestamp getTimestamp(String field) {
        Date d = Values.toDate(values.get(field));
        return d == null ? null : new Timestamp(d.getTime());
    }
}
