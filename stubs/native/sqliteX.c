/*
 * Stand-in for libsqliteX.so, the native library of the SQLite Android Bindings, which is built
 * for Android devices only. The app calls System.loadLibrary("sqliteX") before it opens a .poi
 * file; built on the host (gcc -shared -fPIC), this empty library lets that call succeed. The
 * database work is done by the Java stand-in stubs/java/org/sqlite/database/sqlite/SQLiteDatabase.java.
 */
int sqliteX_stand_in(void) {
    return 0;
}
