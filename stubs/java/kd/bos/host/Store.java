// Stand-in for the host platform's record store: one H2 in-memory database per JVM, with the
// entity types read from the schema files `metadata/<entity>.json` on the class path, and the
// record, query and SQL services of the host running on it.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static Connection conn;

    private Store() {
    }

    /** The single database of this JVM; every schema file on the class path gets its tables at first use. */
    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                // Records live in one H2 in-memory database that lasts only as long as this JVM;
                // DB_CLOSE_DELAY=-1 keeps it open between connections. The platform keeps records
                // in its configured databases instead.
                conn = DriverManager.getConnection("jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1");
                try (Statement st = conn.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id START WITH 1000000000");
                }
                Enumeration<URL> dirs = Store.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    URL dir = dirs.nextElement();
                    if (!"file".equals(dir.getProtocol())) {
                        continue;
                    }
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir.toURI()), "*.json")) {
                        for (Path f : files) {
                            type(f.getFileName().toString().replace(".json", ""));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("record store: " + e.getMessage(), e);
            }
        }
        return conn;
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t != null) {
            return t;
        }
        // Entity types are read here from JSON schema files on the class path, not from the
        // platform's designed metadata. An entity without a file fails with
        // IllegalArgumentException.
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            JSONObject js = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            t = new MainEntityType(entity, js.getString("table"));
            t.addProperty(new DynamicProperty("id", "fid", Long.class, false, null));
            addFields(t, js.getJSONArray("fields"));
            JSONArray entries = js.getJSONArray("entries");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                JSONObject e = entries.getJSONObject(i);
                DynamicObjectType item = new DynamicObjectType(e.getString("name"), e.getString("table"), "fentryid");
                item.addProperty(new DynamicProperty("id", "fentryid", Long.class, false, null));
                item.addProperty(new DynamicProperty("seq", "fseq", Integer.class, false, null));
                JSONArray fields = e.getJSONArray("fields");
                if ("multi-reference".equals(e.getString("type"))) {
                    fields = JSON.parseArray("[{\"name\":\"fbasedataid\",\"alias\":\"fbasedataid\",\"type\":\"reference\"}]");
                    fields.getJSONObject(0).put("ref", e.getString("ref"));
                }
                addFields(item, fields);
                t.addProperty(new EntryProp(item.getName(), item));
            }
            TYPES.put(entity, t);
            createTables(t);
            return t;
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("metadata of " + entity + ": " + e.getMessage(), e);
        }
    }

    private static void addFields(DynamicObjectType t, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String alias = f.containsKey("alias") ? f.getString("alias") : "f" + name;
            String kind = f.containsKey("type") ? f.getString("type") : "string";
            if ("reference".equals(kind)) {
                t.addProperty(new DynamicProperty(name, alias, DynamicObject.class, true, f.getString("ref")));
                t.addProperty(new DynamicProperty(name + "_id", alias, Long.class, false, f.getString("ref")));
            } else {
                t.addProperty(new DynamicProperty(name, alias, javaType(kind), false, null));
            }
        }
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "long": return Long.class;
            case "int": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            case "boolean": return Boolean.class;
            case "string": return String.class;
            default: throw new IllegalArgumentException("unknown field type " + kind);
        }
    }

    private static void createTables(MainEntityType t) throws SQLException {
        try (Statement st = connection().createStatement()) {
            // Tables are created from the schema at first use of a type, with CREATE TABLE IF NOT
            // EXISTS. Changing a schema file therefore does not alter a table that this JVM has
            // already created.
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getTable() + " (" + columns(t) + ", PRIMARY KEY (fid))");
            for (EntryProp ep : entries(t)) {
                DynamicObjectType it = ep.getDynamicCollectionItemPropertyType();
                st.execute("CREATE TABLE IF NOT EXISTS " + it.getTable() + " (fid BIGINT, " + columns(it) + ", PRIMARY KEY (fentryid))");
            }
        }
    }

    private static String columns(DynamicObjectType t) {
        List<String> cols = new ArrayList<>();
        for (DynamicProperty p : stored(t)) {
            Class<?> c = p.getPropertyType();
            String sqlType = c == Long.class ? "BIGINT" : c == Integer.class ? "INT" : c == BigDecimal.class ? "DECIMAL(28,10)"
                    : c == Date.class ? "TIMESTAMP" : c == Boolean.class ? "BOOLEAN" : "VARCHAR";
            cols.add(p.getAlias() + " " + sqlType);
        }
        return String.join(", ", cols);
    }

    /** the properties that have a column of their own */
    static List<DynamicProperty> stored(DynamicObjectType t) {
        List<DynamicProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicProperty && !p.isDbIgnore()) {
                list.add((DynamicProperty) p);
            }
        }
        return list;
    }

    static List<EntryProp> entries(DynamicObjectType t) {
        List<EntryProp> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                list.add((EntryProp) p);
            }
        }
        return list;
    }

    public static long nextId() {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR kd_id")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A value as the given property type: a record gives its id, a date as text "yyyy-MM-dd HH:mm:ss", the rest as data-set values convert. */
    public static Object convert(Object v, Class<?> c) {
        if (v instanceof DynamicObject && c != DynamicObject.class) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (c == String.class && v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return c == null || c == DynamicObject.class ? v : DataType.of(c).convert(v);
    }

    private static Object jdbc(Object v) {
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }

    public static DynamicObject loadOne(String entity, Object id) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> list = load(type(entity), List.of(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Whole records (with their entries) in the order of the given ids; unknown ids are left out. */
    public static List<DynamicObject> load(MainEntityType t, Collection<?> ids) {
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            Long key = (Long) convert(id, Long.class);
            if (key != null && key != 0L && !keys.contains(key)) {
                keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        String in = " IN (" + "?,".repeat(keys.size() - 1) + "?)";
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : select(t, "SELECT * FROM " + t.getTable() + " WHERE fid" + in, keys, null)) {
            byId.put((Long) o.getPkValue(), o);
        }
        for (EntryProp ep : entries(t)) {
            DynamicObjectType it = ep.getDynamicCollectionItemPropertyType();
            List<Long> parents = new ArrayList<>();
            List<DynamicObject> rows = select(it, "SELECT * FROM " + it.getTable() + " WHERE fid" + in + " ORDER BY fid, fseq", keys, parents);
            for (int i = 0; i < rows.size(); i++) {
                byId.get(parents.get(i)).getDynamicObjectCollection(ep.getName()).add(rows.get(i));
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object key : keys) {
            if (byId.containsKey(key)) {
                result.add(byId.get(key));
            }
        }
        return result;
    }

    private static List<DynamicObject> select(DynamicObjectType t, String sql, List<Object> params, List<Long> parents) {
        List<DynamicObject> list = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (DynamicProperty p : stored(t)) {
                    o.set(p.getName(), convert(rs.getObject(p.getAlias()), p.getPropertyType()));
                }
                if (parents != null) {
                    parents.add(rs.getLong("fid"));
                }
                list.add(o);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
        return list;
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, jdbc(params.get(i)));
        }
        return ps;
    }

    /** Inserts or updates a record and rewrites its entries; new records and rows get ids from the one id source. */
    public static synchronized void save(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        if (!(t instanceof MainEntityType)) {
            throw new IllegalArgumentException("not a record: " + t.getName());
        }
        Long id = (Long) convert(o.getPkValue(), Long.class);
        if (id == null || id == 0L) {
            o.set("id", nextId());
        }
        write(t, o, null);
        for (EntryProp ep : entries(t)) {
            DynamicObjectType it = ep.getDynamicCollectionItemPropertyType();
            execute("DELETE FROM " + it.getTable() + " WHERE fid = ?", List.of(o.getPkValue()));
            DynamicObjectCollection rows = o.getDynamicObjectCollection(ep.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                Long rowId = (Long) convert(row.getPkValue(), Long.class);
                if (rowId == null || rowId == 0L) {
                    row.set("id", nextId());
                }
                row.set("seq", i + 1);
                write(it, row, (Long) o.getPkValue());
            }
        }
    }

    private static void write(DynamicObjectType t, DynamicObject o, Long parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DynamicProperty p : stored(t)) {
            cols.add(p.getAlias());
            params.add(o.get(p.getName()));
        }
        if (parentId != null) {
            cols.add("fid");
            params.add(parentId);
        }
        execute("MERGE INTO " + t.getTable() + " (" + String.join(", ", cols) + ") KEY (" + t.getPkAlias() + ") VALUES ("
                + "?,".repeat(cols.size() - 1) + "?)", params);
    }

    public static void execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    public static synchronized void executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, jdbc(row[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Flat rows of a query: one per entry row when entry fields are selected; `path alias` renames a column. */
    public static Query query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(type(entity));
        List<String> cols = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            cols.add(q.column(parts[0]));
            q.names.add(parts[parts.length - 1]);
            q.types.add(q.lastType);
        }
        String sql = "SELECT " + String.join(", ", cols) + q.from(filters, orderBy) + (top > 0 ? " LIMIT " + top : "");
        try (PreparedStatement ps = prepare(sql, q.params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = convert(rs.getObject(i + 1), q.types.get(i));
                }
                q.rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
        return q;
    }

    /** Ids of the records a filter matches, in ascending order. */
    public static List<Object> ids(String entity, QFilter[] filters) {
        Query q = new Query(type(entity));
        String sql = "SELECT DISTINCT t0.fid" + q.from(filters, null) + " ORDER BY t0.fid";
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, q.params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
        return ids;
    }

    /** A query under construction: dotted paths through references and entries become left joins. */
    public static final class Query {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
        private final MainEntityType root;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final StringBuilder joinSql = new StringBuilder();
        private final List<Object> params = new ArrayList<>();
        private Class<?> lastType;

        Query(MainEntityType root) {
            this.root = root;
        }

        String from(QFilter[] filters, String orderBy) {
            List<String> where = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    where.add(f.toSql(this::column, params));
                }
            }
            List<String> order = new ArrayList<>();
            for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
                }
            }
            return " FROM " + root.getTable() + " t0" + joinSql + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                    + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
        }

        String column(String path) {
            DynamicObjectType cur = root;
            String alias = "t0";
            String prefix = "";
            String[] segs = path.trim().split("\\.");
            for (int i = 0; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = cur.getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("no field " + segs[i] + " in " + cur.getName() + " (" + path + ")");
                }
                prefix += segs[i] + ".";
                if (p instanceof EntryProp) {
                    DynamicObjectType it = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    alias = join(prefix, it.getTable(), alias + "." + cur.getPkAlias());
                    cur = it;
                    if (last) {
                        lastType = Long.class;
                        return alias + ".fentryid";
                    }
                } else if (((DynamicProperty) p).isReference()) {
                    String col = alias + "." + p.getAlias();
                    if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                        lastType = Long.class;
                        return col;
                    }
                    cur = type(((DynamicProperty) p).getRefEntity());
                    alias = join(prefix, cur.getTable(), col);
                } else if (last) {
                    lastType = p.getPropertyType();
                    return alias + "." + p.getAlias();
                } else {
                    throw new IllegalArgumentException(segs[i] + " is no reference or entry (" + path + ")");
                }
            }
            throw new IllegalArgumentException(path);
        }

        private String join(String key, String table, String on) {
            String alias = joins.get(key);
            if (alias == null) {
                alias = "t" + (joins.size() + 1);
                joins.put(key, alias);
                joinSql.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append(".fid = ").append(on);
            }
            return alias;
        }
    }

    /** A record as a map for printing: references resolved one level, entry rows in order. */
    public static Map<String, Object> describe(DynamicObject o, boolean deep) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(name)) {
                    rows.add(describe(row, deep));
                }
                map.put(name, rows);
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).isReference()) {
                DynamicObject ref = deep ? o.getDynamicObject(name) : null;
                map.put(name, ref != null ? describe(ref, false) : o.get(name + "_id"));
            } else if (!name.endsWith("_id") || p.getPropertyType() != Long.class || ((DynamicProperty) p).getRefEntity() == null) {
                Object v = o.get(name);
                map.put(name, v instanceof Date ? convert(v, String.class) : v);
            }
        }
        return map;
    }

    public static String describe(DynamicObject o) {
        return JSON.toJSONString(describe(o, true));
    }
}
