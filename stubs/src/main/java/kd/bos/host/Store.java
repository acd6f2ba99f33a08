// Part of the platform stand-in: the entity metadata (metadata/<number>.json on the class path) and the one
// in-memory H2 database behind every DBRoute, with the ORM reads and writes of the entities' tables.
package kd.bos.host;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;

public final class Store {
    private static final String URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;"
            + "NON_KEYWORDS=VALUE,KEY,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,NUMBER,ROW,TOP,END,INTERVAL";
    private static final Map<String, Class<? extends FieldProp>> TYPES = new HashMap<>();
    private static Store instance;

    static {
        TYPES.put("text", TextProp.class);
        TYPES.put("textarea", TextAreaProp.class);
        TYPES.put("largetext", LargeTextProp.class);
        TYPES.put("mulilang", MuliLangTextProp.class);
        TYPES.put("combo", ComboProp.class);
        TYPES.put("decimal", DecimalProp.class);
        TYPES.put("qty", QtyProp.class);
        TYPES.put("price", PriceProp.class);
        TYPES.put("integer", IntegerProp.class);
        TYPES.put("bigint", BigIntProp.class);
        TYPES.put("boolean", BooleanProp.class);
        TYPES.put("date", DateTimeProp.class);
        TYPES.put("time", TimeProp.class);
        TYPES.put("createdate", CreateDateProp.class);
        TYPES.put("itemclasstype", ItemClassTypeProp.class);
        TYPES.put("basedata", BasedataProp.class);
        TYPES.put("materiel", MaterielProp.class);
        TYPES.put("org", OrgProp.class);
        TYPES.put("mainorg", MainOrgProp.class);
        TYPES.put("unit", UnitProp.class);
        TYPES.put("user", UserProp.class);
        TYPES.put("creater", CreaterProp.class);
        TYPES.put("modifier", ModifierProp.class);
        TYPES.put("group", GroupProp.class);
        TYPES.put("itemclass", ItemClassProp.class);
        TYPES.put("flex", FlexProp.class);
    }

    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Connection connection;

    private Store() {
        try {
            connection = DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
            instance.createTables();
        }
        return instance;
    }

    /** Empties the database and builds the tables anew. */
    public static synchronized void reset() {
        Store store = get();
        store.update("DROP ALL OBJECTS");
        store.createTables();
    }

    public Connection connection() {
        return connection;
    }

    // ---------------------------------------------------------------- metadata

    /** The entity of that number, or null where no metadata file names it. */
    public MainEntityType entity(String number) {
        if (number == null) {
            return null;
        }
        MainEntityType type = types.get(number);
        if (type == null && !types.containsKey(number)) {
            JSONObject json = metadataJson(number);
            type = json == null ? null : buildType(json);
            types.put(number, type);
        }
        return type;
    }

    public MainEntityType requireEntity(String number) {
        MainEntityType type = entity(number);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + number);
        }
        return type;
    }

    public static JSONObject metadataJson(String number) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public MainEntityType buildType(JSONObject json) {
        String number = json.getString("number");
        MainEntityType type = new MainEntityType(number);
        type.setSource(json);
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setAlias(json.getString("table") == null ? "t_" + number : json.getString("table"));
        type.setPrimaryKey(idProp(json.getString("pk") == null ? "fid" : json.getString("pk")));
        if ("text".equals(json.getString("pktype"))) {
            TextProp id = new TextProp();
            id.setName("id");
            id.setAlias(type.getPrimaryKey().getAlias());
            type.setPrimaryKey(id);
        }
        addFields(type, json);
        return type;
    }

    private static BigIntProp idProp(String column) {
        BigIntProp id = new BigIntProp();
        id.setName("id");
        id.setAlias(column);
        return id;
    }

    private void addFields(EntityType type, JSONObject json) {
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key");
            if ("mulbasedata".equals(f.getString("type"))) {
                EntryType rows = new EntryType(key);
                rows.setAlias(f.getString("table") == null ? type.getAlias() + "_" + key : f.getString("table"));
                rows.setParent(type);
                rows.setPrimaryKey(idProp("fpkid"));
                rows.setParentColumn(type.getPrimaryKey().getAlias());
                rows.setSeqColumn("fpkid");
                BasedataProp ref = new BasedataProp();
                ref.setName("fbasedataid");
                ref.setAlias("fbasedataid");
                ref.setBaseEntityId(f.getString("ref"));
                rows.registerProperty(ref);
                MulBasedataProp prop = new MulBasedataProp(key, rows);
                prop.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
                type.registerProperty(prop);
                continue;
            }
            Class<? extends FieldProp> cls = TYPES.get(f.getString("type") == null ? "text" : f.getString("type"));
            if (cls == null) {
                throw new IllegalArgumentException("Unknown field type " + f.getString("type") + " of " + key);
            }
            FieldProp prop;
            try {
                prop = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            prop.setName(key);
            prop.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
            if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setBaseEntityId(f.getString("ref"));
                prop.setAlias(f.getString("column") == null ? "f" + key + "id" : f.getString("column"));
            } else {
                prop.setAlias(f.getString("column") == null ? "f" + key : f.getString("column"));
            }
            if (prop instanceof TextProp && f.containsKey("maxlen")) {
                ((TextProp) prop).setMaxLenth(f.getIntValue("maxlen"));
            }
            if (f.containsKey("default")) {
                prop.setDefaultValue(f.get("default") == null ? null : prop.convert(f.get("default")));
            }
            type.registerProperty(prop);
        }
        JSONArray entries = json.getJSONArray("entries");
        boolean sub = type instanceof EntryType;
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String key = e.getString("key");
            EntryType entry = new EntryType(key);
            entry.setDisplayName(new LocaleString(e.getString("name") == null ? key : e.getString("name")));
            entry.setAlias(e.getString("table") == null ? type.getAlias() + "_" + key : e.getString("table"));
            entry.setParent(type);
            entry.setPrimaryKey(idProp(e.getString("pk") != null ? e.getString("pk") : sub ? "fdetailid" : "fentryid"));
            entry.setParentColumn(e.getString("parent") != null ? e.getString("parent") : sub ? "fentryid" : "fid");
            entry.setSeqColumn(e.getString("seq") == null ? "fseq" : e.getString("seq"));
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(entry.getSeqColumn());
            entry.registerProperty(seq);
            addFields(entry, e);
            EntryProp entryProp = new EntryProp(key, entry);
            entryProp.setDisplayName(entry.getDisplayName());
            type.registerProperty(entryProp);
        }
    }

    /** The numbers of all entities whose metadata is on the class path. */
    public static Set<String> entityNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addNumber(numbers, f.getName());
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().startsWith("metadata/")) {
                            addNumber(numbers, entry.getName().substring("metadata/".length()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }

    private static void addNumber(Set<String> numbers, String fileName) {
        if (fileName.endsWith(".json") && !fileName.contains("/")) {
            numbers.add(fileName.substring(0, fileName.length() - 5));
        }
    }

    // ---------------------------------------------------------------- tables

    private void createTables() {
        for (String number : entityNumbers()) {
            createTable(requireEntity(number), null);
        }
    }

    private void createTable(EntityType type, EntryType asEntry) {
        String table = type.getAlias();
        update("CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPrimaryKey().getAlias()
                + (type.getPrimaryKey() instanceof TextProp ? " VARCHAR" : " BIGINT") + " PRIMARY KEY)");
        if (asEntry != null) {
            update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + asEntry.getParentColumn() + " BIGINT");
        }
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                createTable(entry, entry);
            } else if (p != type.getPrimaryKey() && !p.getAlias().isEmpty()) {
                update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
            }
        }
    }

    private String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return textIds(p) ? "VARCHAR" : "BIGINT DEFAULT 0";
        }
        Class<?> c = p.getPropertyType();
        if (c == BigDecimal.class) {
            return "DECIMAL(38,10) DEFAULT 0";
        }
        if (c == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (c == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (c == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (c == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    // ---------------------------------------------------------------- JDBC

    public int update(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toDb(params[i]));
        }
    }

    /** A value as the database keeps it: flags as '1'/'0', dates as timestamps, references as ids. */
    public static Object toDb(Object v) {
        if (v instanceof SqlParameter) {
            return toDb(((SqlParameter) v).getValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    public List<Map<String, Object>> select(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }

    public long nextId() {
        update("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 100000");
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR kd_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- ORM

    /** Loads records of an entity, all of them or those with the given ids, entries included. */
    public List<DynamicObject> load(MainEntityType type, Collection<?> ids) {
        String sql = "SELECT * FROM " + type.getAlias();
        List<Object> params = new ArrayList<>();
        if (ids != null) {
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }
            sql += " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
            for (Object id : ids) {
                params.add(type.getPrimaryKey() instanceof TextProp ? String.valueOf(id) : Values.toLong(id));
            }
        }
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : select(sql, params.toArray())) {
            DynamicObject obj = fromRow(type, row);
            list.add(obj);
            byId.put(obj.getPkValue(), obj);
        }
        loadEntries(type, byId);
        return list;
    }

    private void loadEntries(EntityType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (EntryProp ep : type.entryProps()) {
            EntryType entry = ep.getItemType();
            String sql = "SELECT * FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + " IN ("
                    + String.join(",", Collections.nCopies(parents.size(), "?")) + ") ORDER BY " + entry.getSeqColumn()
                    + ", " + entry.getPrimaryKey().getAlias();
            Map<Object, DynamicObject> rowsById = new LinkedHashMap<>();
            for (Map<String, Object> row : select(sql, parents.keySet().toArray())) {
                DynamicObject parent = parents.get(Values.toLong(row.get(entry.getParentColumn().toLowerCase())));
                DynamicObject obj = fromRow(entry, row);
                parent.getDynamicObjectCollection(ep.getName()).add(obj);
                rowsById.put(obj.getPkValue(), obj);
            }
            loadEntries(entry, rowsById);
        }
    }

    private DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.propertyMap().values()) {
            if (!(p instanceof EntryProp) && row.containsKey(p.getAlias().toLowerCase())) {
                Object v = row.get(p.getAlias().toLowerCase());
                obj.set(p.getName(), p instanceof BasedataProp ? refId(p, v) : v);
            }
        }
        return obj;
    }

    /** Whether a reference points to an entity whose ids are texts ("pktype": "text", e.g. entity numbers). */
    public boolean textIds(DynamicProperty p) {
        MainEntityType ref = p instanceof BasedataProp ? entity(((BasedataProp) p).getBaseEntityId()) : null;
        return ref != null && ref.getPrimaryKey() instanceof TextProp;
    }

    private Object refId(DynamicProperty p, Object v) {
        return textIds(p) ? (v == null ? null : String.valueOf(v)) : Values.toLong(v);
    }

    public DynamicObject loadReference(String entity, Object id) {
        MainEntityType type = entity(entity);
        if (type == null) {
            return null;
        }
        List<DynamicObject> found = load(type, Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Writes records with their entries and sub-entries; new records and rows get ids. */
    public void save(DynamicObject obj) {
        writeRow((EntityType) obj.getDynamicObjectType(), obj, null);
    }

    private void writeRow(EntityType type, DynamicObject obj, Object parentId) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (type instanceof EntryType) {
            cols.add(((EntryType) type).getParentColumn());
            vals.add(parentId);
        }
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                continue;
            }
            if (p.getAlias().isEmpty()) {
                continue;
            }
            if (p instanceof CreateDateProp && obj.get(p.getName()) == null) {
                obj.set(p.getName(), new Date());
            }
            cols.add(p.getAlias());
            vals.add(toDb(p instanceof BasedataProp ? refId(p, obj.get(p.getName() + "_id")) : obj.get(p.getName())));
        }
        update("MERGE INTO " + type.getAlias() + " (" + String.join(",", cols) + ") KEY (" + type.getPrimaryKey().getAlias()
                + ") VALUES (" + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        for (EntryProp ep : type.entryProps()) {
            EntryType entry = ep.getItemType();
            List<Object> kept = new ArrayList<>();
            for (DynamicObject row : obj.getDynamicObjectCollection(ep.getName())) {
                writeRow(entry, row, obj.getPkValue());
                kept.add(row.getPkValue());
            }
            List<Object> gone = new ArrayList<>();
            for (Map<String, Object> row : select("SELECT " + entry.getPrimaryKey().getAlias() + " AS id FROM " + entry.getAlias()
                    + " WHERE " + entry.getParentColumn() + " = ?", obj.getPkValue())) {
                if (!kept.contains(Values.toLong(row.get("id")))) {
                    gone.add(row.get("id"));
                }
            }
            deleteRows(entry, gone);
        }
    }

    /** Deletes rows of a type by id, with the rows of their entries. */
    public void deleteRows(EntityType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        String in = String.join(",", Collections.nCopies(ids.size(), "?"));
        for (EntryProp ep : type.entryProps()) {
            EntryType entry = ep.getItemType();
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> row : select("SELECT " + entry.getPrimaryKey().getAlias() + " AS id FROM " + entry.getAlias()
                    + " WHERE " + entry.getParentColumn() + " IN (" + in + ")", ids.toArray())) {
                children.add(row.get("id"));
            }
            deleteRows(entry, children);
        }
        update("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + in + ")", ids.toArray());
    }
}
