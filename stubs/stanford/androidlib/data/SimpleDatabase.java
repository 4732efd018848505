// Stand-in for the Stanford Android Library's SimpleDatabase: only the members that chessvis calls.
package stanford.androidlib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class SimpleDatabase {
    private SimpleDatabase() {
    }

    public static SimpleDatabase with(Context context) {
        return new SimpleDatabase();
    }

    /** The names of the database's tables, Android's own android_metadata left out. */
    public String[] getTableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name<>'android_metadata'", null);
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        return names.toArray(new String[0]);
    }
}
