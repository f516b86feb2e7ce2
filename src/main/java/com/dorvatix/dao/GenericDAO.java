/*
 * Maps entity classes onto tables by reflection and runs everything as JDBC prepared statements.
 * Every statement passes through prepare, which puts the backticked account database in place of
 * #propertydb#, binds the params and takes the connection from the DBInfo or the pool. Rows come
 * back through setProperty and convert, which match column labels to fields ignoring case and
 * coerce the JDBC value to the field's type. saveOrUpdateEntity tries an UPDATE by key before
 * falling back to insert, and findOrCreate and createOrFind build a get-or-create on it that
 * survives a duplicate-key race. Each call closes its statement and result set but leaves the
 * connection open.
 */
package com.dorvatix.dao;

import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.ConnectionPool;
import com.dorvatix.db.DBFactory;
import com.dorvatix.db.SearchCriteria;
import com.dorvatix.exceptions.DaoException;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain JDBC persistence for entities marked with jakarta.persistence annotations: @Table names
 * the table (its schema, when given, replaces the account database), @Id or @EmbeddedId the key,
 * @Column a column whose name differs from the field's, @Transient a field that is not stored.
 * "#propertydb#" in any SQL stands for the DBInfo's account database. Values passed as params
 * fill the statement's ? placeholders.
 */
public abstract class GenericDAO<T> extends BeanWithAutowire {

    protected int threadId;

    /**
     * A null thread id becomes 0; getConnection uses this value only when the DBInfo carries no
     * thread id of its own.
     */
    public GenericDAO(Integer threadId) {
        super(threadId);
        this.threadId = threadId == null ? 0 : threadId;
    }

    public abstract Class<T> getGenericClass();

    public T getById(Object id, DBInfo dbInfo) throws DaoException {
        List<Object> params = new ArrayList<Object>();
        // idWhere appends the key values to params in the same order as the placeholders it
        // writes, so the array lines up with the SQL.
        return getFirstSQLQueryResult("SELECT * FROM " + table(dbInfo) + " WHERE " + idWhere(id, params), dbInfo, params.toArray());
    }

    /**
     * A null id inserts the entity; a generated key is set on its @Id field. Otherwise the row
     * with that id is updated, or inserted when there is none.
     */
    public T saveOrUpdateEntity(T entity, Object id, DBInfo dbInfo) throws DaoException {
        try {
            if (id != null) {
                List<Object> params = new ArrayList<Object>();
                StringBuilder set = new StringBuilder();
                // columns leaves out the key fields, so the SET params come first and idWhere's
                // key params follow, matching the placeholder order "SET a = ?, b = ? WHERE id =
                // ?".
                for (Field f : columns(getGenericClass())) {
                    set.append(set.length() == 0 ? "" : ", ").append('`').append(column(f)).append("` = ?");
                    params.add(f.get(entity));
                }
                String where = idWhere(id, params);
                // When the UPDATE reports no affected row, control falls through to insert below
                // with the same id.
                if (set.length() > 0 && executeUpdate("UPDATE " + table(dbInfo) + " SET " + set + " WHERE " + where, dbInfo, params.toArray()) > 0) {
                    return entity;
                }
                // An entity made only of key fields has no SET clause, so whether its row exists
                // is checked with getById instead.
                if (set.length() == 0 && getById(id, dbInfo) != null) {
                    return entity;
                }
            }
            // Reached for a null id, or when neither the update nor the lookup found the row.
            insert(entity, id, dbInfo);
            return entity;
        } catch (IllegalAccessException e) {
            throw new DaoException(e);
        }
    }

    private void insert(T entity, Object id, DBInfo dbInfo) throws DaoException, IllegalAccessException {
        List<String> names = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        Field idField = null;
        // names and params grow in step, so the nth column name pairs with the nth value.
        for (Field f : fields(getGenericClass())) {
            // Each field of the embedded key object becomes its own column in the insert.
            if (f.isAnnotationPresent(EmbeddedId.class)) {
                Object key = f.get(entity);
                for (Field k : fields(f.getType())) {
                    names.add(column(k));
                    params.add(k.get(key));
                }
            } else {
                Object value = f.get(entity);
                // When an id is passed and the entity's @Id field is null or 0, the id is written
                // into the entity; for example id 42 with a long field of 0 sets the field to 42
                // and inserts that key.
                if (f.isAnnotationPresent(Id.class) && id != null && (value == null || Long.valueOf(0).equals(convert(value, Long.class)))) {
                    value = convert(id, f.getType());
                    f.set(entity, value);
                }
                // A key that is still null or 0 is left out of the column list so the database
                // generates it, and the field is remembered to receive that key.
                if (f.isAnnotationPresent(Id.class) && (value == null || (value instanceof Number && ((Number) value).longValue() == 0))) {
                    idField = f;
                    continue;
                }
                names.add(column(f));
                params.add(value);
            }
        }
        // For the columns name and created this yields "INSERT INTO #propertydb#.`t` (`name`,
        // `created`) VALUES (?, ?)", with the placeholder resolved later in prepare.
        String sql = "INSERT INTO " + table(dbInfo) + " (`" + String.join("`, `", names) + "`) VALUES ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        long key = executeInsert(sql, dbInfo, params.toArray());
        if (idField != null) {
            // The generated key is converted to the field's type; it is 0 when the insert
            // generated none.
            idField.set(entity, convert(key, idField.getType()));
        }
    }

    /**
     * Get-or-create on a natural key: the first row the query finds, else the entity inserted
     * (its generated key set); when the insert hits the unique key because another thread stored
     * the same row first, the row the query finds then (null if none).
     */
    protected T findOrCreate(T entity, String sql, DBInfo dbInfo, Object... params) throws DaoException {
        T row = getFirstSQLQueryResult(sql, dbInfo, params);
        if (row != null) {
            return row;
        }
        return createOrFind(entity, sql, dbInfo, params);
    }

    /**
     * The create step of findOrCreate, for callers that have looked the row up already: the entity
     * inserted, or on a duplicate key the row the query finds then (null if none).
     */
    protected T createOrFind(T entity, String sql, DBInfo dbInfo, Object... params) throws DaoException {
        try {
            return saveOrUpdateEntity(entity, null, dbInfo);
        } catch (DaoException e) {
            // A duplicate key is recognized only by the "Duplicate entry" text in the full
            // message; every other failure is rethrown unchanged.
            if (!e.getFullMessage().contains("Duplicate entry")) {
                throw e;
            }
            // Running the lookup again reads the row the other writer stored first.
            return getFirstSQLQueryResult(sql, dbInfo, params);
        }
    }

    protected List<T> filterBy(SearchCriteria criteria, DBInfo dbInfo) throws DaoException {
        // Starting from "1 = 1" lets every criterion be appended with " AND "; with no criteria
        // the query returns all rows.
        StringBuilder where = new StringBuilder("1 = 1");
        List<Object> params = new ArrayList<Object>();
        for (SearchCriteria.FilterCriterion criterion : criteria.getCriteria()) {
            // The property may be named by field or column name in any case, and may also be a
            // field of the embedded key.
            Field f = findField(getGenericClass(), criterion.getProperty());
            if (f == null) {
                throw new DaoException(new IllegalArgumentException("Unknown property " + criterion.getProperty()));
            }
            // Dates match by calendar day.
            if (criterion.getValue() instanceof java.util.Date) {
                where.append(" AND DATE(`").append(column(f)).append("`) = DATE(?)");
            } else {
                where.append(" AND `").append(column(f)).append("` = ?");
            }
            params.add(criterion.getValue());
        }
        return getSQLQueryResult("SELECT * FROM " + table(dbInfo) + " WHERE " + where, dbInfo, params.toArray());
    }

    /**
     * Maps every row onto a new entity by column label; labels without a field are ignored.
     */
    protected List<T> getSQLQueryResult(String sql, DBInfo dbInfo, Object... params) throws DaoException {
        List<T> result = new ArrayList<T>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, dbInfo, false, params);
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                // The entity class needs a no-argument constructor, and each row gets a fresh
                // instance.
                T entity = getGenericClass().getDeclaredConstructor().newInstance();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Each column label is matched to a field by setProperty; SQL NULLs leave the
                    // field at its default.
                    setProperty(entity, md.getColumnLabel(i), rs.getObject(i));
                }
                result.add(entity);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DaoException(e);
        } finally {
            // Only the result set and statement are closed; the connection stays open for the
            // DBInfo or the pool to reuse.
            DBFactory.close(rs);
            DBFactory.close(ps);
        }
        return result;
    }

    /**
     * The first row getSQLQueryResult maps, or null when there is none.
     */
    protected T getFirstSQLQueryResult(String sql, DBInfo dbInfo, Object... params) throws DaoException {
        List<T> rows = getSQLQueryResult(sql, dbInfo, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The first row as column label to text, null values left out; empty when there is no row or
     * every value is null (an aggregate over no rows).
     */
    protected Map<String, String> getStringSQLQueryResult(String sql, DBInfo dbInfo, Object... params) throws DaoException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, dbInfo, false, params);
            rs = ps.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (rs.getString(i) != null) {
                        result.put(md.getColumnLabel(i), rs.getString(i));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DaoException(e);
        } finally {
            DBFactory.close(rs);
            DBFactory.close(ps);
        }
        return result;
    }

    /**
     * The first column of the first row as a number; 0 when there is no row or it is null.
     */
    protected long getLongResult(String sql, DBInfo dbInfo, Object... params) throws DaoException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, dbInfo, false, params);
            rs = ps.executeQuery();
            // JDBC getLong gives 0 for SQL NULL, so a null aggregate such as MAX over no rows also
            // yields 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            throw new DaoException(e);
        } finally {
            DBFactory.close(rs);
            DBFactory.close(ps);
        }
    }

    protected int executeUpdate(String sql, DBInfo dbInfo, Object... params) throws DaoException {
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, dbInfo, false, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DaoException(e);
        } finally {
            DBFactory.close(ps);
        }
    }

    /**
     * Runs an INSERT and returns the generated key, or 0 when none was generated.
     */
    protected long executeInsert(String sql, DBInfo dbInfo, Object... params) throws DaoException {
        PreparedStatement ps = null;
        ResultSet keys = null;
        try {
            ps = prepare(sql, dbInfo, true, params);
            ps.executeUpdate();
            keys = ps.getGeneratedKeys();
            // No key row comes back when the table generates none, so the result is 0.
            return keys.next() ? keys.getLong(1) : 0L;
        } catch (SQLException e) {
            throw new DaoException(e);
        } finally {
            DBFactory.close(keys);
            DBFactory.close(ps);
        }
    }

    protected Connection getConnection(DBInfo dbInfo) throws SQLException {
        // A connection set on the DBInfo is used as it is, without setting its catalog.
        if (dbInfo.getConnection() != null) {
            return dbInfo.getConnection();
        }
        // The DBInfo's thread id takes precedence over the one this DAO was built with.
        Connection c = ConnectionPool.getConnection(dbInfo, dbInfo.getThreadId() != null ? dbInfo.getThreadId() : threadId);
        // Setting the catalog makes unqualified table names resolve in the account database.
        c.setCatalog(dbInfo.getDatabase());
        return c;
    }

    private PreparedStatement prepare(String sql, DBInfo dbInfo, boolean keys, Object... params) throws SQLException {
        // Every occurrence of #propertydb# is replaced, so joins across several tables of the
        // account database work too.
        String resolved = sql.replace("#propertydb#", "`" + dbInfo.getDatabase() + "`");
        PreparedStatement ps = getConnection(dbInfo).prepareStatement(resolved,
                keys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // A plain java.util.Date is bound as a Timestamp so its time of day is kept;
            // java.sql.Date and Timestamp values pass as they are.
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Enum) {
                // Enums are bound by name, which is what convert reads back with Enum.valueOf.
                p = ((Enum<?>) p).name();
            }
            // JDBC parameter indexes start at 1.
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    private String table(DBInfo dbInfo) {
        Table t = getGenericClass().getAnnotation(Table.class);
        // With no schema the table is qualified by the placeholder; for @Table(name = "sessions")
        // and account "da-10011" prepare turns this into `analytic_data_da-10011`.`sessions`.
        String schema = t.schema().isEmpty() ? "#propertydb#" : "`" + t.schema() + "`";
        return schema + ".`" + t.name() + "`";
    }

    private String idWhere(Object id, List<Object> params) throws DaoException {
        StringBuilder where = new StringBuilder();
        try {
            for (Field f : fields(getGenericClass())) {
                // For an embedded key the id must be an instance of the key class; each of its
                // fields becomes a condition joined with AND.
                if (f.isAnnotationPresent(EmbeddedId.class)) {
                    for (Field k : fields(f.getType())) {
                        where.append(where.length() == 0 ? "" : " AND ").append('`').append(column(k)).append("` = ?");
                        params.add(k.get(id));
                    }
                } else if (f.isAnnotationPresent(Id.class)) {
                    where.append('`').append(column(f)).append("` = ?");
                    // A plain @Id binds the id value itself.
                    params.add(id);
                }
            }
        } catch (IllegalAccessException e) {
            throw new DaoException(e);
        }
        return where.toString();
    }

    /**
     * The stored fields other than the key, in declaration order.
     */
    private static List<Field> columns(Class<?> type) {
        List<Field> result = new ArrayList<Field>();
        for (Field f : fields(type)) {
            // Both @Id and @EmbeddedId fields are left out, so UPDATE never rewrites the key.
            if (!f.isAnnotationPresent(Id.class) && !f.isAnnotationPresent(EmbeddedId.class)) {
                result.add(f);
            }
        }
        return result;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<Field>();
        // getDeclaredFields covers only fields declared in this class, not those of superclasses.
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            // Static, Java transient and @Transient fields are skipped, and the rest are made
            // accessible so private fields can be read and set.
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isAnnotationPresent(Transient.class)) {
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    private static String column(Field f) {
        Column c = f.getAnnotation(Column.class);
        // An @Column with an empty name falls back to the field name.
        return c != null && !c.name().isEmpty() ? c.name() : f.getName();
    }

    /**
     * The field for a property or column name, in the entity or else in its embedded key.
     */
    private static Field findField(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equalsIgnoreCase(name) || column(f).equalsIgnoreCase(name)) {
                return f;
            }
        }
        // Only the first @EmbeddedId field is searched; its result, even null, is returned.
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(EmbeddedId.class)) {
                return findField(f.getType(), name);
            }
        }
        return null;
    }

    private void setProperty(T entity, String label, Object value) throws ReflectiveOperationException {
        Object target = entity;
        Field field = null;
        // The loop does not stop at a match, so when two fields match the label the one declared
        // last wins.
        for (Field f : fields(getGenericClass())) {
            if (f.getName().equalsIgnoreCase(label) || column(f).equalsIgnoreCase(label)) {
                field = f;
            }
        }
        // A label with no field on the entity is looked up in the embedded key, whose object is
        // created with its no-argument constructor the first time a key column fills it.
        if (field == null) {
            for (Field f : fields(getGenericClass())) {
                Field k = f.isAnnotationPresent(EmbeddedId.class) ? findField(f.getType(), label) : null;
                if (k != null) {
                    if (f.get(entity) == null) {
                        f.set(entity, f.getType().getDeclaredConstructor().newInstance());
                    }
                    target = f.get(entity);
                    field = k;
                }
            }
        }
        // A null value leaves the field untouched, so primitives keep their defaults.
        if (field != null && value != null) {
            field.set(target, convert(value, field.getType()));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        // A value already of the target type is returned unchanged.
        if (type.isInstance(value)) {
            return value;
        }
        if (type.isEnum()) {
            // Enum.valueOf throws IllegalArgumentException for a name the enum does not define.
            return Enum.valueOf((Class<Enum>) type, value.toString());
        }
        if (type == String.class) {
            return value.toString();
        }
        if (java.util.Date.class.isAssignableFrom(type) && value instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) value).getTime());
        }
        if (value instanceof Boolean) {
            // Booleans are turned into 1 or 0 so they pass through the numeric conversions below;
            // true into an int field gives 1.
            value = (Boolean) value ? 1 : 0;
        }
        // A non-numeric value is parsed as a BigDecimal from its text; "12.5" into an int field
        // gives 12, since intValue truncates.
        Number n = value instanceof Number ? (Number) value : new BigDecimal(value.toString());
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        } else if (type == long.class || type == Long.class) {
            return n.longValue();
        } else if (type == double.class || type == Double.class) {
            return n.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return n.floatValue();
        } else if (type == boolean.class || type == Boolean.class) {
            // Any non-zero number becomes true, so a TINYINT column holding 2 is also read as
            // true.
            return n.intValue() != 0;
        }
        // Any other target type gets the value unconverted, as setProperty then hands it to
        // Field.set.
        return value;
    }
}
