// Stand-in host: the in-memory entity store behind the platform's data services. Rows are kept
// per entity as property maps; references are kept as ids and come back as nested objects on
// load, entries are kept as lists of row maps and saved with their parent.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final String MAIN = "\u0000main";

    static {
        reset();
    }

    private EntityStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /**
     * Empties every entity, then saves the rows the modules ship as preset data (every
     * presetdata.json on the class path: entity name to a list of rows). Tests and the start begin
     * from here.
     */
    public static synchronized void reset() {
        TABLES.clear();
        try {
            for (URL url : Collections.list(EntityStore.class.getClassLoader().getResources("presetdata.json"))) {
                try (InputStream in = url.openStream()) {
                    JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (String entity : data.keySet()) {
                        for (Object row : data.getJSONArray(entity)) {
                            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                            ((JSONObject) row).forEach(obj::set);
                            saveOne(obj, false);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("preset data not readable", e);
        }
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Long idOf(Object pk) {
        if (pk == null || "".equals(pk.toString().trim())) {
            return null;
        }
        try {
            long id = Values.toLong(pk);
            return id == 0 ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- writing

    public static synchronized Object[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new Object[0];
        }
        for (DynamicObject obj : objs) {
            saveOne(obj, false);
        }
        return objs;
    }

    /** Writes only the properties that were set on existing rows. */
    public static synchronized void update(DynamicObject[] objs) {
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            saveOne(obj, true);
        }
    }

    private static void saveOne(DynamicObject obj, boolean changedOnly) {
        String entity = obj.getDataEntityType().getName();
        Long id = idOf(obj.getPkValue());
        Map<String, Object> row = id == null ? null : table(entity).get(id);
        if (changedOnly && row == null) {
            return;
        }
        if (id == null) {
            id = newId();
        }
        obj.set("id", id);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("id", id);
            table(entity).put(id, row);
        }
        Collection<String> keys = changedOnly ? new ArrayList<>(obj.changedProperties()) : new ArrayList<>(obj.properties().keySet());
        for (String key : keys) {
            if (!"id".equals(key)) {
                row.put(key, storable(obj.get(key)));
            }
        }
        obj.clearChanges();
    }

    private static Object storable(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            int seq = 1;
            for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                Long id = idOf(entryRow.getPkValue());
                if (id == null) {
                    id = newId();
                    entryRow.set("id", id);
                }
                if (!entryRow.containsProperty("seq")) {
                    entryRow.set("seq", seq);
                }
                seq++;
                Map<String, Object> r = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : entryRow.properties().entrySet()) {
                    r.put(e.getKey(), storable(e.getValue()));
                }
                entryRow.clearChanges();
                rows.add(r);
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String refEntity = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
            Long refId = idOf(ref.getPkValue());
            if (refEntity != null && !(ref.getDataEntityType() instanceof kd.bos.entity.EntryType)
                    && (refId == null || !table(refEntity).containsKey(refId)) && ref.properties().size() > 1) {
                saveOne(ref, false);
                refId = idOf(ref.getPkValue());
            }
            return refId;
        }
        return Values.normalize(value);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : mainRows(entity, filters)) {
            ids.add((Long) row.get("id"));
        }
        ids.forEach(table(entity)::remove);
        return ids.size();
    }

    public static synchronized int deleteByIds(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks == null ? new Object[0] : pks) {
            Long id = idOf(pk);
            if (id != null && table(entity).remove(id) != null) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- reading

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return !mainRows(entity, filters).isEmpty();
    }

    /** Full objects (references as nested objects, entries as collections) of the matching rows. */
    public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = mainRows(entity, filters);
        sort(rows, orderBy, entity);
        Set<String> selected = parseSelection(fields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            out[i] = toObject(type, rows.get(i), selected, true);
        }
        return out;
    }

    public static synchronized DynamicObject loadById(String entity, Object pk, String fields) {
        Long id = idOf(pk);
        Map<String, Object> row = id == null ? null : table(entity).get(id);
        return row == null ? null : toObject(EntityMetadataCache.getDataEntityType(entity), row, parseSelection(fields), true);
    }

    /** The full stored object of a reference, or null when the id is empty. */
    public static synchronized DynamicObject resolveRef(String refEntity, Object pk) {
        Long id = idOf(pk);
        if (id == null) {
            return null;
        }
        if (refEntity != null) {
            Map<String, Object> row = table(refEntity).get(id);
            if (row != null) {
                return toObject(EntityMetadataCache.getDataEntityType(refEntity), row, null, false);
            }
        }
        DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity == null ? "unknown" : refEntity));
        bare.set("id", id);
        bare.clearChanges();
        return bare;
    }

    private static Set<String> parseSelection(String fields) {
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return null;
        }
        Set<String> selected = new HashSet<>();
        for (String f : fields.split(",")) {
            String name = f.trim();
            if (!name.isEmpty()) {
                selected.add(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
            }
        }
        selected.add("id");
        return selected;
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, Set<String> selected, boolean resolveRefs) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            if (selected != null && !selected.contains(key)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(key);
                for (Object r : (List<?>) v) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entryRow = (Map<String, Object>) r;
                    coll.add(toObject(coll.getDynamicObjectType(), entryRow, null, resolveRefs));
                }
            } else {
                String ref = type.getRefEntity(key);
                obj.set(key, resolveRefs && ref != null && v != null ? resolveRef(ref, v) : Values.read(v));
            }
        }
        obj.clearChanges();
        return obj;
    }

    /** Flat rows of the selected fields; entry fields give one row per entry row. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int limit) {
        List<Map<String, Object>> rows = rows(entity, fields, filters, orderBy, limit);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] col : columns(fields)) {
            type.getProperties().putIfAbsent(col[1], new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(col[1]));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            obj.clearChanges();
            out.add(obj);
        }
        return out;
    }

    /** Flat rows (main fields and entry fields "entry.field") for the data-set engine. */
    public static synchronized List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters) {
        return rows(entity, fields, filters, null, 0);
    }

    /** The selected fields ("field" or "field as alias") of the matching flat rows, by alias. */
    private static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters, String orderBy, int limit) {
        List<String[]> columns = columns(fields);
        Set<String> used = new LinkedHashSet<>();
        columns.forEach(col -> used.add(col[0]));
        collectProperties(filters, used);
        List<Map<String, Object>> rows = flatRows(entity, used, filters);
        sort(rows, orderBy, entity);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (limit > 0 && out.size() >= limit) {
                break;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            for (String[] col : columns) {
                r.put(col[1], Values.read(path(entity, row, col[0])));
            }
            out.add(r);
        }
        return out;
    }

    /** A field list as {field, alias} pairs. */
    private static List<String[]> columns(String fields) {
        List<String[]> columns = new ArrayList<>();
        for (String f : fields == null ? new String[0] : fields.split(",")) {
            String field = f.trim();
            if (!field.isEmpty()) {
                String[] parts = field.split("(?i)\\s+as\\s+");
                columns.add(parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{field, field});
            }
        }
        return columns;
    }

    private static void collectProperties(QFilter[] filters, Set<String> used) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f != null) {
                used.add(f.getProperty());
                List<QFilter> nested = new ArrayList<>();
                f.getNests(true).forEach(n -> nested.add(n.getFilter()));
                collectProperties(nested.toArray(new QFilter[0]), used);
            }
        }
    }

    /** Main rows matching the filters (a row matches when any of its entry rows does). */
    private static List<Map<String, Object>> mainRows(String entity, QFilter[] filters) {
        Set<String> used = new LinkedHashSet<>();
        collectProperties(filters, used);
        LinkedHashMap<Object, Map<String, Object>> mains = new LinkedHashMap<>();
        for (Map<String, Object> flat : flatRows(entity, used, filters)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> main = (Map<String, Object>) flat.get(MAIN);
            mains.put(main.get("id"), main);
        }
        return new ArrayList<>(mains.values());
    }

    private static List<Map<String, Object>> flatRows(String entity, Set<String> used, QFilter[] filters) {
        Set<String> entries = new LinkedHashSet<>();
        for (String p : used) {
            if (p != null && p.contains(".")) {
                String head = p.substring(0, p.indexOf('.'));
                if (isEntry(entity, head)) {
                    entries.add(head);
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            List<Map<String, Object>> flats = new ArrayList<>();
            Map<String, Object> base = new LinkedHashMap<>(row);
            base.put(MAIN, row);
            flats.add(base);
            for (String entry : entries) {
                List<Map<String, Object>> next = new ArrayList<>();
                Object list = row.get(entry);
                for (Map<String, Object> f : flats) {
                    if (list instanceof List && !((List<?>) list).isEmpty()) {
                        for (Object er : (List<?>) list) {
                            Map<String, Object> joined = new LinkedHashMap<>(f);
                            for (Map.Entry<?, ?> e : ((Map<?, ?>) er).entrySet()) {
                                joined.put(entry + "." + e.getKey(), e.getValue());
                            }
                            next.add(joined);
                        }
                    } else {
                        next.add(f);
                    }
                }
                flats = next;
            }
            for (Map<String, Object> f : flats) {
                if (Filters.testAll(filters, p -> path(entity, f, p))) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static boolean isEntry(String entity, String key) {
        if (Metadata.list("entity." + entity + ".entries").contains(key)) {
            return true;
        }
        for (Map<String, Object> row : table(entity).values()) {
            if (row.get(key) instanceof List) {
                return true;
            }
        }
        return false;
    }

    /** The value of a property path on a flat row: "name", "entry.field", "org.number". */
    private static Object path(String entity, Map<String, Object> row, String path) {
        if (path == null) {
            return null;
        }
        if (row.containsKey(path)) {
            return row.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        String refEntity = Metadata.ref(entity, head);
        Object refValue = row.get(head);
        if (refEntity == null || refValue instanceof List) {
            return null;
        }
        Long id = idOf(refValue);
        if (id == null) {
            return null;
        }
        Map<String, Object> refRow = table(refEntity).get(id);
        return refRow == null ? ("id".equals(rest) ? id : null) : path(refEntity, refRow, rest);
    }

    private static void sort(List<Map<String, Object>> rows, String orderBy, String entity) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String field = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Map<String, Object>> c = (a, b) -> Values.compare(path(entity, a, field), path(entity, b, field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
