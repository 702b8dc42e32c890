/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android Bindings
 * (org.mapsforge:sqlite-android), whose native library libsqliteX.so is built for Android
 * devices only and cannot load on the host's JVM. The app needs those bindings for the R-tree
 * module of .poi files, which the SQLite under Robolectric (android.database.sqlite) lacks, so
 * this stand-in hands on to the JVM SQLite of org.xerial:sqlite-jdbc, which has R-tree. Only the
 * members the app calls are here (POIdbHelper, PoiSearch, BackupJob).
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = 0x00000001;

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /**
     * Opens an existing database file; the factory is not used (the app passes null).
     */
    public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly((flags & OPEN_READONLY) != 0);
        try {
            return new SQLiteDatabase(config.createConnection("jdbc:sqlite:" + path));
        } catch (SQLException e) {
            throw new SQLiteException("unable to open database file: " + path, e);
        }
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage() + ", while executing: " + sql, e);
        }
    }

    /**
     * Runs the query and returns all its rows in a cursor; selectionArgs are bound as text.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    statement.setString(i + 1, selectionArgs[i]);
                }
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                int columns = meta.getColumnCount();
                String[] names = new String[columns];
                for (int i = 0; i < columns; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(names);
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage() + ", while compiling: " + sql, e);
        }
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
