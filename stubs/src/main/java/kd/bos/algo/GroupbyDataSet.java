// Stand-in for the host platform: a grouping of a data set with its aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import host.Values;

public class GroupbyDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] keys;
    private final List<String> aliases = new ArrayList<>();
    private final List<BiFunction<List<Map<String, Object>>, Void, Object>> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field, String alias) {
        aliases.add(alias);
        aggregates.add((group, v) -> {
            BigDecimal total = BigDecimal.ZERO;
            for (Map<String, Object> r : group) {
                Object x = r.get(field);
                if (x != null && !"".equals(x)) {
                    total = total.add(new BigDecimal(Values.normalize(x).toString()));
                }
            }
            return total.scale() <= 0 ? (Object) total.longValue() : total;
        });
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aliases.add(alias);
        aggregates.add((group, v) -> (long) group.size());
        return this;
    }

    public GroupbyDataSet max(String field, String alias) {
        aliases.add(alias);
        aggregates.add((group, v) -> {
            Object best = null;
            for (Map<String, Object> r : group) {
                Object x = r.get(field);
                if (x != null && (best == null || Values.compare(x, best) > 0)) {
                    best = x;
                }
            }
            return best;
        });
        return this;
    }

    public GroupbyDataSet groupConcat(String field, String alias) {
        aliases.add(alias);
        aggregates.add((group, v) -> {
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> r : group) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(Values.normalize(r.get(field)));
            }
            return sb.toString();
        });
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(Values.normalize(r.get(k)));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], g.getKey().get(i));
            }
            for (int i = 0; i < aliases.size(); i++) {
                row.put(aliases.get(i), aggregates.get(i).apply(g.getValue(), null));
            }
            out.add(row);
        }
        return new DataSet(out);
    }
}
