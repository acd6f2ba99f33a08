// Part of the platform stand-in: runs an entity query (select string, QFilters, order) against the loaded
// records, one row per header, or per entry row where the query names an entry.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    public final List<String> names = new ArrayList<>();
    public final List<Class<?>> types = new ArrayList<>();
    public final List<Object[]> rows = new ArrayList<>();

    /** The result of a query: its column names, their types and the rows. */
    public static Query run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Store.get().requireEntity(entity);
        List<String[]> columns = parseSelect(selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        List<String[]> orders = parseOrder(orderBy);
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        paths.addAll(paths(filters));
        Query q = new Query();
        for (String[] c : columns) {
            q.names.add(c[1]);
            q.types.add(typeOf(type, c[0]));
        }
        List<Map<String, Object>> contexts = new ArrayList<>();
        for (DynamicObject obj : Store.get().load(type, null)) {
            for (Map<String, DynamicObject> ctx : contexts(type, obj, paths)) {
                if (matches(ctx, filters)) {
                    Map<String, Object> row = new HashMap<>();
                    for (String p : paths) {
                        row.put(p, resolve(ctx, p));
                    }
                    contexts.add(row);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] o = orders.get(i);
            Comparator<Map<String, Object>> cmp = (a, b) -> Values.compare(a.get(o[0]), b.get(o[0]));
            contexts.sort("desc".equalsIgnoreCase(o[1]) ? cmp.reversed() : cmp);
        }
        if (!columns.isEmpty() && columns.get(0).length > 2) {
            q.rows.add(aggregate(columns, contexts));
            for (int i = 0; i < columns.size(); i++) {
                Class<?> t = q.types.get(i);
                q.types.set(i, "count".equals(columns.get(i)[2]) || t == Integer.class ? Long.class
                        : "sum".equals(columns.get(i)[2]) ? java.math.BigDecimal.class : t);
            }
            return q;
        }
        for (Map<String, Object> ctx : contexts) {
            if (top > 0 && q.rows.size() >= top) {
                break;
            }
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = ctx.get(columns.get(i)[0]);
            }
            q.rows.add(row);
        }
        return q;
    }

    /** The records of an entity that match the filters, where a filter on an entry field matches any row. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : Store.get().load(Store.get().requireEntity(entity), null)) {
            if (matches(obj, filters)) {
                list.add(obj);
            }
        }
        return list;
    }

    /** Whether a loaded record matches the filters, a filter on an entry field matching any row. */
    public static boolean matches(DynamicObject obj, QFilter... filters) {
        for (Map<String, DynamicObject> ctx : contexts((MainEntityType) obj.getDynamicObjectType(), obj, paths(filters))) {
            if (matches(ctx, filters)) {
                return true;
            }
        }
        return false;
    }

    /** Every field path the filters name. */
    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.paths());
            }
        }
        return paths;
    }

    /** The query result as DynamicObjects named by alias or full path, references given as ids. */
    public DynamicObjectCollection toCollection(String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < names.size(); i++) {
            type.registerProperty(new DynamicProperty(names.get(i), types.get(i), null));
        }
        DynamicObjectCollection list = new DynamicObjectCollection(type);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row[i]);
            }
            list.add(obj);
        }
        return list;
    }

    static List<String[]> parseSelect(String selectFields) {
        List<String[]> list = new ArrayList<>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            java.util.regex.Matcher fn = java.util.regex.Pattern.compile("(?i)(max|min|sum|count)\\((.+)\\)").matcher(words[0]);
            list.add(fn.matches() ? new String[]{fn.group(2), alias, fn.group(1).toLowerCase()} : new String[]{words[0], alias});
        }
        return list;
    }

    /** One row of aggregates ("max(path)", "min", "sum", "count") over the matching rows; null where none has a value. */
    private static Object[] aggregate(List<String[]> columns, List<Map<String, Object>> contexts) {
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++) {
            String[] c = columns.get(i);
            Object result = "count".equals(c[2]) ? (Object) 0L : null;
            for (Map<String, Object> ctx : contexts) {
                Object v = ctx.get(c[0]);
                if (v == null) {
                    continue;
                }
                if ("count".equals(c[2])) {
                    result = (Long) result + 1;
                } else if ("sum".equals(c[2])) {
                    result = Values.toBigDecimal(result == null ? 0 : result).add(Values.toBigDecimal(v));
                } else if (result == null || Values.compare(v, result) * ("max".equals(c[2]) ? 1 : -1) > 0) {
                    result = v;
                }
            }
            row[i] = result instanceof Integer ? (Object) ((Integer) result).longValue() : result;
        }
        return row;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> list = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                list.add(new String[]{words[0], words.length > 1 ? words[1] : "asc"});
            }
        }
        return list;
    }

    private static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(p -> resolve(ctx, p))) {
                return false;
            }
        }
        return true;
    }

    /** One context per row of the deepest entry the paths name: entry key to row, "" to the header. */
    private static List<Map<String, DynamicObject>> contexts(MainEntityType type, DynamicObject obj, List<String> paths) {
        Map<String, EntityType> entities = type.getAllEntities();
        Set<String> needed = new LinkedHashSet<>();
        for (String p : paths) {
            String head = p.split("\\.")[0];
            if (!head.equals(type.getName()) && entities.get(head) instanceof EntryType) {
                for (EntityType t = entities.get(head); t instanceof EntryType; t = (EntityType) t.getParent()) {
                    needed.add(t.getName());
                }
            }
        }
        List<String> order = new ArrayList<>(needed);
        order.sort(Comparator.comparingInt(k -> depth(entities.get(k))));
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        Map<String, DynamicObject> root = new HashMap<>();
        root.put("", obj);
        list.add(root);
        for (String key : order) {
            EntityType parentType = (EntityType) entities.get(key).getParent();
            String parentKey = parentType instanceof MainEntityType ? "" : parentType.getName();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : list) {
                DynamicObject parent = ctx.get(parentKey);
                List<DynamicObject> rows = parent == null ? new ArrayList<>() : parent.getDynamicObjectCollection(key);
                for (DynamicObject row : rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(ctx);
                    copy.put(key, row);
                    next.add(copy);
                }
            }
            list = next;
        }
        return list;
    }

    private static int depth(EntityType t) {
        int d = 0;
        for (; t instanceof EntryType; t = (EntityType) t.getParent()) {
            d++;
        }
        return d;
    }

    /** The value of a path in a context: references come back as ids. */
    static Object resolve(Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        int i = 0;
        DynamicObject obj = ctx.get("");
        if (segs.length > 1 && ctx.containsKey(segs[0])) {
            obj = ctx.get(segs[0]);
            i = 1;
        }
        for (; obj != null && i < segs.length; i++) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(segs[i]);
            if (i == segs.length - 1) {
                return p instanceof BasedataProp ? obj.get(segs[i] + "_id") : obj.get(segs[i]);
            }
            Object v = obj.get(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                v = rows.isEmpty() ? null : rows.get(0);
            }
            obj = (DynamicObject) v;
        }
        return null;
    }

    private static Class<?> typeOf(MainEntityType type, String path) {
        String[] segs = path.split("\\.");
        EntityType current = type;
        Map<String, EntityType> entities = type.getAllEntities();
        int i = 0;
        if (segs.length > 1 && entities.get(segs[0]) instanceof EntryType) {
            current = entities.get(segs[0]);
            i = 1;
        }
        for (; current != null && i < segs.length; i++) {
            String name = segs[i].endsWith("_id") && current.getProperty(segs[i]) == null
                    ? segs[i].substring(0, segs[i].length() - 3) : segs[i];
            DynamicProperty p = current.getProperty(name);
            if (p == null) {
                return Object.class;
            }
            if (i == segs.length - 1) {
                return p instanceof BasedataProp ? (Store.get().textIds(p) ? String.class : Long.class) : p.getPropertyType();
            }
            if (p instanceof BasedataProp) {
                current = Store.get().entity(((BasedataProp) p).getBaseEntityId());
            } else if (p instanceof EntryProp) {
                current = ((EntryProp) p).getItemType();
            } else {
                return Object.class;
            }
        }
        return Object.class;
    }
}
