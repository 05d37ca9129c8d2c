// Stand-in for LitePal's org.litepal.FluentQuery, written for this app: the query LitePal.select/where/order build.
// where() takes an SQL condition with ? placeholders followed by their arguments; select() limits the filled columns.
package org.litepal;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike LitePal's own FluentQuery, which also offers limit, offset and async variants, this one
 * keeps only select, where, order, find, findFirst and count, and runs each straight on the app's
 * SQLite database.
 */
public class FluentQuery {
    private String[] columns;
    private String[] conditions;
    private String orderBy;

    public FluentQuery select(String... columns) {
        this.columns = columns;
        return this;
    }

    public FluentQuery where(String... conditions) {
        this.conditions = conditions.length > 0 ? conditions : null;
        return this;
    }

    public FluentQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return query(modelClass, null);
    }

    /**
     * The first match, or null when nothing matches.
     */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> models = query(modelClass, "1");
        return models.isEmpty() ? null : models.get(0);
    }

    public int count(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.ensureTable(modelClass);
        String sql = "SELECT COUNT(*) FROM " + LitePal.table(modelClass) + (conditions == null ? "" : " WHERE " + conditions[0]);
        return (int) DatabaseUtils.longForQuery(db, sql, selectionArgs());
    }

    private String[] selectionArgs() {
        return conditions == null ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /**
     * Rows in the given order (by id when none), each filled into a new model made by its no-arg constructor.
     */
    private <T> List<T> query(Class<T> modelClass, String limit) {
        SQLiteDatabase db = LitePal.ensureTable(modelClass);
        String[] selected = null;
        if (columns != null && columns.length > 0) {
            selected = new String[columns.length + 1];
            selected[0] = "id";
            for (int i = 0; i < columns.length; i++) {
                selected[i + 1] = LitePal.quote(columns[i]);
            }
        }
        Map<String, Field> fields = new HashMap<>();
        for (Field f : LitePal.columnFields(modelClass)) {
            fields.put(f.getName().toLowerCase(Locale.ROOT), f);
        }
        List<T> models = new ArrayList<>();
        try (Cursor cursor = db.query(LitePal.table(modelClass), selected, conditions == null ? null : conditions[0],
                selectionArgs(), null, null, orderBy == null ? "id" : orderBy, limit)) {
            Field idField = LitePalSupport.class.getDeclaredField("baseObjId");
            idField.setAccessible(true);
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i).toLowerCase(Locale.ROOT);
                    if (name.equals("id")) {
                        idField.setLong(model, cursor.getLong(i));
                    } else if (fields.containsKey(name)) {
                        fill(model, fields.get(name), cursor, i);
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures while loading surface here as IllegalStateException; LitePal
            // itself reports such failures as its own LitePalSupportException.
            throw new IllegalStateException("cannot load " + modelClass.getName(), e);
        }
        return models;
    }

    private static void fill(Object model, Field f, Cursor cursor, int i) throws IllegalAccessException {
        Class<?> type = f.getType();
        if (cursor.isNull(i)) {
            if (!type.isPrimitive()) {
                f.set(model, null);
            }
        } else if (type == int.class || type == Integer.class) {
            f.set(model, cursor.getInt(i));
        } else if (type == long.class || type == Long.class) {
            f.set(model, cursor.getLong(i));
        } else if (type == short.class || type == Short.class) {
            f.set(model, cursor.getShort(i));
        } else if (type == float.class || type == Float.class) {
            f.set(model, cursor.getFloat(i));
        } else if (type == double.class || type == Double.class) {
            f.set(model, cursor.getDouble(i));
        } else if (type == boolean.class || type == Boolean.class) {
            f.set(model, cursor.getInt(i) != 0);
        } else if (type == Date.class) {
            f.set(model, new Date(cursor.getLong(i)));
        } else {
            f.set(model, cursor.getString(i));
        }
    }
}
