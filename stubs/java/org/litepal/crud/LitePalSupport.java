// Stand-in for LitePal's org.litepal.crud.LitePalSupport, written for this app: the base of the app's models,
// keeping the row id and saving or deleting that row.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Field;

public class LitePalSupport {
    /**
     * The row id: 0 until the model is inserted; set by queries that load it.
     */
    private long baseObjId;

    /**
     * Inserts a model that has no row yet and keeps the new id, otherwise updates its row. Null fields are not
     * written; a new row also leaves out zero/false fields whose @Column has a defaultValue, so that default
     * applies. Returns false when the database refuses (e.g. a NOT NULL or UNIQUE column).
     */
    public boolean save() {
        SQLiteDatabase db = LitePal.ensureTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : LitePal.columnFields(getClass())) {
                Object value = LitePal.toColumnValue(f.get(this));
                Column column = f.getAnnotation(Column.class);
                boolean columnDefault = baseObjId == 0 && column != null && !column.defaultValue().isEmpty()
                        && value instanceof Number && ((Number) value).doubleValue() == 0;
                if (value != null && !columnDefault) {
                    values.putObject(LitePal.quote(f.getName()), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (baseObjId != 0) {
            return db.update(LitePal.table(getClass()), values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insert(LitePal.table(getClass()), "id", values);
        if (id == -1) {
            return false;
        }
        baseObjId = id;
        return true;
    }

    /**
     * Deletes the model's row; returns the rows deleted (0 when it was never saved).
     */
    public int delete() {
        if (baseObjId == 0) {
            return 0;
        }
        int rows = LitePal.ensureTable(getClass()).delete(LitePal.table(getClass()), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }
}
