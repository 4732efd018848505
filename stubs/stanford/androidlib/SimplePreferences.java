// Stand-in for the Stanford Android Library's SimplePreferences: only the members that chessvis calls.
package stanford.androidlib;

import android.content.Context;
import android.content.SharedPreferences;

public final class SimplePreferences {
    private final Context context;

    private SimplePreferences(Context context) {
        this.context = context;
    }

    public static SimplePreferences with(Context context) {
        return new SimplePreferences(context);
    }

    private SharedPreferences file(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setShared(String file, String name, String value) {
        file(file).edit().putString(name, value).apply();
    }

    public void setShared(String file, String name, int value) {
        file(file).edit().putInt(name, value).apply();
    }

    public boolean hasShared(String file, String name) {
        return file(file).contains(name);
    }

    public String getSharedString(String file, String name) {
        return file(file).getString(name, "");
    }
}
