// Stand-in for the Stanford Android Library's SimpleActivity (not served by any registry):
// only the members that chessvis calls, written from those callers.
package stanford.androidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SimpleActivity extends Activity implements AdapterView.OnItemClickListener, SimpleDialog.DialogListener {
    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    public <T extends View> T findById(int id) {
        return $(id);
    }

    public Button findButton(int id) {
        return $(id);
    }

    public TextView findTextView(int id) {
        return $(id);
    }

    public EditText findEditText(int id) {
        return $(id);
    }

    public RadioButton findRadioButton(int id) {
        return $(id);
    }

    public String getSharedPreferenceString(String file, String name) {
        return getSharedPreferenceString(file, name, "");
    }

    public String getSharedPreferenceString(String file, String name, String defaultValue) {
        return getSharedPreferences(file, Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    public int getSharedPreferenceInt(String file, String name, int defaultValue) {
        return getSharedPreferences(file, Context.MODE_PRIVATE).getInt(name, defaultValue);
    }

    public void setSharedPreference(String file, String name, String value) {
        SimplePreferences.with(this).setShared(file, name, value);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public AlertDialog showAlertDialog(String message) {
        return SimpleDialog.with(this).showAlertDialog(message);
    }

    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
    }

    public void onItemClick(ListView list, int position) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView)
            onItemClick((ListView) parent, position);
    }

    /** Stores each non-null primitive or Serializable field of the subclass under its name. */
    public void saveAllFields(Bundle bundle) {
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            try {
                field.setAccessible(true);
                Object value = field.get(this);
                if (value instanceof Serializable)
                    bundle.putSerializable(field.getName(), (Serializable) value);
            } catch (Exception e) {
                // a field that can't be read is left out
            }
        }
    }

    /** Writes back each field that saveAllFields stored. */
    public void restoreAllFields(Bundle bundle) {
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || !bundle.containsKey(field.getName()))
                continue;
            try {
                field.setAccessible(true);
                field.set(this, bundle.getSerializable(field.getName()));
            } catch (Exception e) {
                // a final or mismatched field keeps its value
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
