// Stand-in for the LitePal ORM (org.litepal.LitePal), written for this app: a small ORM on android.database.sqlite.
// One database file (name and model list from assets/litepal.xml); a table per model class named by its lower-cased
// simple name, with an autoincrement primary key "id" and a column per non-static field (int, long, short, float,
// double, boolean, their wrappers, String, and Date kept as long millis), honouring @Column.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Xml;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LitePal {
    private static final String TAG = "LitePal";
    private static final List<Class<?>> INTEGER_TYPES = Arrays.asList(int.class, Integer.class, long.class, Long.class,
            short.class, Short.class, boolean.class, Boolean.class, Date.class);
    private static final List<Class<?>> REAL_TYPES = Arrays.asList(float.class, Float.class, double.class, Double.class);

    private static SQLiteOpenHelper helper;
    private static Context helperContext;
    private static final Set<Class<?>> tables = new HashSet<>();

    public static FluentQuery select(String... columns) {
        return new FluentQuery().select(columns);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery().find(modelClass);
    }

    /**
     * sql[0] is the statement and the rest are its ? arguments. The caller closes the cursor.
     */
    public static Cursor findBySQL(String... sql) {
        return getDatabase().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    /**
     * The database of the running application. A new application (as in each Robolectric test) gets its own
     * helper; opening creates the tables of every class litepal.xml maps.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            tables.clear();
            helperContext = context;
            List<String> mapping = new ArrayList<>();
            helper = new SQLiteOpenHelper(context, readConfig(context, mapping), null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            for (String className : mapping) {
                try {
                    createTable(helper.getWritableDatabase(), Class.forName(className));
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "litepal.xml maps a missing class " + className);
                }
            }
        }
        return helper.getWritableDatabase();
    }

    /**
     * The database, with the model's table created on first use.
     */
    public static synchronized SQLiteDatabase ensureTable(Class<?> modelClass) {
        SQLiteDatabase db = getDatabase();
        createTable(db, modelClass);
        return db;
    }

    /**
     * The quoted table name of a model class.
     */
    public static String table(Class<?> modelClass) {
        return quote(modelClass.getSimpleName().toLowerCase(Locale.ROOT));
    }

    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    /**
     * The stored fields (made accessible): non-static, non-transient fields of a supported type from the model
     * class up to LitePalSupport. A field named id is left out; the id column belongs to LitePalSupport.
     */
    public static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !f.isSynthetic()
                        && sqlType(f.getType()) != null && !f.getName().equalsIgnoreCase("id")) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * A field value as stored: Date as millis, boolean as 1/0.
     */
    public static Object toColumnValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (REAL_TYPES.contains(type)) {
            return "REAL";
        }
        return INTEGER_TYPES.contains(type) ? "INTEGER" : null;
    }

    private static void createTable(SQLiteDatabase db, Class<?> modelClass) {
        if (!tables.add(modelClass)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columnFields(modelClass)) {
            sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            Column column = f.getAnnotation(Column.class);
            if (column != null) {
                if (!column.nullable()) {
                    sql.append(" NOT NULL");
                }
                if (column.unique()) {
                    sql.append(" UNIQUE");
                }
                if (!column.defaultValue().isEmpty()) {
                    sql.append(" DEFAULT '").append(column.defaultValue().replace("'", "''")).append('\'');
                }
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    /**
     * Reads assets/litepal.xml: the database name (dbname, ".db" added) and the mapped model classes.
     */
    private static String readConfig(Context context, List<String> mapping) {
        String dbName = "litepal";
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    dbName = parser.getAttributeValue(null, "value");
                } else if ("mapping".equals(parser.getName())) {
                    mapping.add(parser.getAttributeValue(null, "class"));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "cannot read assets/litepal.xml", e);
        }
        return dbName.endsWith(".db") ? dbName : dbName + ".db";
    }
}
