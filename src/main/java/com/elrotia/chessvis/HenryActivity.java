/*
 * Base activity with the language and translation logic shared by the app's screens. The language
 * comes from a stored "locale" preference or else the system locale, and it also sets the
 * right-to-left flag used for layout. Translated strings live in a private SQLite database keyed
 * by language plus translation type. translation_available caches whether that database has rows
 * for the current pair, and the setters reset it to force a recheck. get_string_by_name falls back
 * from the database to Android string resources and then to the key itself, and the expand and
 * localize helpers build on it.
 */
package com.elrotia.chessvis;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;

import java.util.Locale;

import stanford.androidlib.SimpleActivity;
import stanford.androidlib.SimpleDialog;
import stanford.androidlib.SimplePreferences;
import stanford.androidlib.data.SimpleDatabase;

public class HenryActivity extends SimpleActivity {
    /**
     * Same preferences file name as in HelpActivity; the locale, translation_flag, cookie and
     * dummy entries are kept there.
     */
    private final String PREFERENCE_FILE="chessvispref";
    /**
     * Cached result of has_this_language_been_translated; the setters below and
     * reset_translation_state put it back to 0.
     */
    int translation_available=0;
    String locale_available="";
    SQLiteDatabase translation_db=null;
    /**
     * A one-entry buffer read by the expand methods; has_this_language_been_translated resets both
     * values to empty.
     */
    String last_server_key="",last_server_value="";
    /**
     * Default letters for rook, knight, bishop, queen and king, in the order localize_move_text
     * indexes them; the file list covers a to h.
     */
    public static String[] english_piece_mappings=new String[]{"R","N","B","Q","K"};
    public static String[] english_file_mappings=new String[]{"a","b","c","d","e","f","g","h"};
    String[] piece_character_mappings,file_character_mappings;
    String  capture_character_mapping,translation_type_available,two_character_locale;
    boolean is_right_to_left=false,loaded_move_text_translations=false;

    /**
     * Setting the flag to 0 makes the next get_string_by_name call recheck the database.
     */
    public void reset_translation_state() {
        translation_available=0;
    }
    /**
     * Storing a language or a translation type invalidates the cached check, so later strings come
     * from the new pair.
     */
    public void set_language_to_use(String lang) {
        setSharedPreference(PREFERENCE_FILE, "locale", lang);
        translation_available = 0;
    }
    public void set_translation_type_to_use(String translation_type) {
        setSharedPreference(PREFERENCE_FILE, "translation_flag", translation_type);
        translation_available = 0;
    }
    /**
     * The direction is applied only on API 17 and above, but the flag recomputed by
     * get_language_to_use is returned on every version.
     */
    public boolean set_layout_direction() {
        get_language_to_use();
        if (Build.VERSION.SDK_INT >= 17) {
            if (is_right_to_left)
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            else
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        return is_right_to_left;
    }
    /**
     * Takes the first two characters of the primary locale, so "en_US" gives "en" and "he_IL"
     * gives "he". From API 24 the first entry of the locale list is used.
     */
    public String get_system_locale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24)
            locale = getResources().getConfiguration().getLocales().get(0);
        else
            locale = getResources().getConfiguration().locale;
        String locale_used = locale.toString().substring(0, 2);
        return locale_used;
    }

    /**
     * A missing stored type and an empty one both give "P".
     */
    public String get_type_of_translation_to_use() {
        String translation_type = getSharedPreferenceString(PREFERENCE_FILE, "translation_flag", "P");
        if (translation_type.equals(""))
            translation_type = "P";
        return translation_type;
    }
    /**
     * A stored locale takes precedence over the system one. Either way is_right_to_left becomes
     * true for he, fa, ar, az, dv, ku and ur; for example, a stored "fa" returns "fa" with the
     * flag set.
     */
    public String get_language_to_use() {
        String locale_used = getSharedPreferenceString(PREFERENCE_FILE, "locale", "");
        if (!locale_used.isEmpty()) {
            is_right_to_left = locale_used.equals("he") || locale_used.equals("fa") || locale_used.equals("ar") || locale_used.equals("az") || locale_used.equals("dv") || locale_used.equals("ku") || locale_used.equals("ur");
            return locale_used;
        }
        String system_locale = get_system_locale();
        is_right_to_left = system_locale.equals("he") || system_locale.equals("fa") || system_locale.equals("ar") || system_locale.equals("az") || system_locale.equals("dv") || system_locale.equals("ku") || system_locale.equals("ur");
        return system_locale;
    }

    /**
     * Returns 0 for English, for a freshly created database or for a pair with no languages row;
     * otherwise it returns that row's last_updated. The lookup key is language+type, so "de" plus
     * "P" gives "deP". The first call on an empty database creates both tables.
     */
    public int get_time_of_recent_string_translation(String language,String translation_type) {
        if (language.equals("en"))
            return 0;
        if (translation_db==null)
            translation_db = openOrCreateDatabase("translation.db", Context.MODE_PRIVATE, null);
        String[] table_names=SimpleDatabase.with(this).getTableNames(translation_db);
        if (table_names.length==0) {
            translation_db.execSQL("create table languages(language_id text PRIMARY KEY, last_updated int)");
            translation_db.execSQL("create table translations(language_id text, keytext text, valuetext text, PRIMARY key (language_id,keytext))");
            return 0;
        }
        table_names=SimpleDatabase.with(this).getTableNames(translation_db);
        String sql="select last_updated from languages where language_id=?";
        // language_id is the primary key of languages, so at most one row matches; the loop keeps
        // the last value read.
        Cursor c = translation_db.rawQuery(sql, new String[]{language+translation_type});
        if (c.getCount()==0) {
            c.close();
            return 0;
        }
        int last_updated=0;
        while (c.moveToNext())
            last_updated=c.getInt(0);
        c.close();
        return last_updated;
    }
    /**
     * The delete and insert run in one transaction, which ends even when one of them fails. Any
     * exception is logged and not rethrown.
     */
    public void insert_translation_strings(String delete_sql, String insert_sql) {
        // The database is opened lazily here as well. An open failure is only logged and leaves
        // translation_db null, so the calls below throw into the outer catch, which logs the
        // error.
        if (translation_db==null) {
            try {
                translation_db = openOrCreateDatabase("translation.db", Context.MODE_PRIVATE, null);
            }
            catch (SQLiteConstraintException e) {Log.e("abc","SQLiteConstraintException:"+e.getMessage());}
            catch (SQLiteException e) {Log.e("abc","SQLiteException:"+e.getMessage());}
            catch (Exception e) {Log.e("abc","Exception:"+e.getMessage());}
        }
        try {
            translation_db.beginTransaction();
            try {
                // The delete runs before the insert in the same transaction. If either throws,
                // setTransactionSuccessful is skipped and endTransaction rolls both back.
                translation_db.execSQL(delete_sql);
                translation_db.execSQL(insert_sql);
                translation_db.setTransactionSuccessful();
            }
            finally {
                translation_db.endTransaction();
            }
        }
        catch (SQLiteConstraintException e) { Log.e("abc","SQLiteConstraintException:"+e.getMessage());}
        catch (SQLiteException e) { Log.e("abc","SQLiteException:"+e.getMessage());}
        catch (Exception e) {Log.e("abc","Exception:"+e.getMessage());}
    }
    /**
     * The field is set to null after closing, so the next lazy open creates a new handle.
     */
    public void close_translation_database() {
        if (translation_db!=null) {
            // The lock is polled while the database is still open; a closed one cannot be asked.
            while (translation_db.isDbLockedByCurrentThread());
            translation_db.close();
            translation_db=null;
        }
    }
    /**
     * Returns at once while the cached state is non-zero. Otherwise English, or a database without
     * tables, gives -1. In all other cases a limit-1 query on translations for language+type
     * decides between 1 and -1, and on 1 the pair is stored for later lookups. Every path clears
     * loaded_move_text_translations, so the move letters are reloaded for the new language.
     */
    public void has_this_language_been_translated() {
        if (translation_available!=0)
            return;

        // Clearing the buffer on a recheck stops a value from an earlier language from being
        // reused by the expand methods.
        last_server_key="";
        last_server_value="";
        String language=get_language_to_use();
        if (language.equals("en")) {
            translation_available=-1;
            loaded_move_text_translations=false;
            return;
        }
        if (translation_db==null)
            translation_db = openOrCreateDatabase("translation.db", Context.MODE_PRIVATE, null);
        String[] table_names=SimpleDatabase.with(this).getTableNames(translation_db);
        if (table_names.length==0) {
            translation_available=-1;
            loaded_move_text_translations=false;
            return;
        }
        String translation_type=get_type_of_translation_to_use();
        String sql="select language_id from translations where language_id=? limit 1";
        Cursor c = translation_db.rawQuery(sql, new String[]{language+translation_type});
        translation_available=c.getCount()==1 ? 1:-1;
        c.close();
        if (translation_available==1) {
            locale_available = language;
            translation_type_available=translation_type;
        }
        loaded_move_text_translations=false;
    }
    /**
     * Resolves a key in three steps: the database row for the cached language and type if its
     * value is non-empty, then a string resource of the same name, then the key itself. Example:
     * with no translations and no resource named "help_loading_string", the text
     * "help_loading_string" is returned.
     */
    public String get_string_by_name(String  keyname) {
        if (translation_available==0)      //---0=uninitialized; 1=translation present in new db;  -1=no translation-use old resources
            has_this_language_been_translated();
        String translation="";
        if (translation_available==1) {
            //---Look up String translation in new db
            String sql="select valuetext from translations where language_id=? and keytext=?";
            Cursor c = translation_db.rawQuery(sql, new String[]{locale_available+translation_type_available, String.valueOf(keyname)});
            if (c.getCount()>0) {
                while (c.moveToNext())
                    translation=c.getString(0);
                c.close();
                if (!translation.isEmpty())
                    return translation;
            }
            c.close();
        }
        //---No translation in db (no db or not present) - try resources
        String packageName=getPackageName();
        Resources res=getResources();
        // getIdentifier returns 0 when no string resource has this name.
        int strIdentifier=res.getIdentifier(keyname,"string",packageName);
        if (strIdentifier==0)
            translation=keyname;        //---Just return the keyname
        else
            translation=getString(strIdentifier);
        return(translation);
    }
    /**
     * Delegates directly to get_string_by_name with no change.
     */
    public String get_ltr_string_by_name(String keyname) {
        return(get_string_by_name(keyname));
    }
    /**
     * Null gives "". Splitting on "~" puts keys at odd indices, so "a~K1~b~K2~c" gives a, K1, b,
     * K2, c and pieces 1 and 3 are looked up. Text without "~" is returned unchanged, and a
     * trailing "~" adds no empty piece because split drops trailing empty strings.
     */
    String expand_server_string(String  input) {
        if (input==null)
            return "";
        //---keynames have ~ on either side eg: hello~H_SAVE_AS~
        String[] pieces=input.split("~");
        if (pieces.length<=1)
            return input;
        for (int i=1;i<pieces.length;i=i+2) {
            // A key equal to last_server_key takes last_server_value with no database or resource
            // lookup.
            if (pieces[i].equals(last_server_key))       //---Catch repeats, with simple buffer
                pieces[i]=last_server_value;
            else
                pieces[i]=get_string_by_name(pieces[i]);
        }
        // The pieces, with their keys replaced, are passed with their count and an empty first
        // argument to mylib.implode_string_array_with_count to form the result.
        input= mylib.implode_string_array_with_count("",pieces.length,pieces);
        return(input);
    }
    /**
     * Splits the same way as expand_server_string but has no null check and resolves keys through
     * get_ltr_string_by_name.
     */
    String expand_ltr_server_string(String input) {
        String[] pieces=input.split("~");
        if (pieces.length<=1)
            return input;
        for (int i=1;i<pieces.length;i=i+2) {
            if (pieces[i].equals(last_server_key))       //---Catch duplicates, with simple buffer
                pieces[i]=last_server_value;
            else
                pieces[i]=get_ltr_string_by_name(pieces[i]);
        }
        input=mylib.implode_string_array_with_count("",pieces.length,pieces);
        return input;
    }
    /**
     * Mappings are loaded once per language check from the comma-separated "piece_chars" and
     * "file_chars" strings and from "capture_char". Example: "Nxe4" splits into N, x, e and 4; N
     * becomes piece entry 1, x becomes the capture string, e becomes file entry 4, and 4 is kept.
     */
    String localize_move_text(String move_text) {
        if (!loaded_move_text_translations) {
            String piece_mappings=get_string_by_name("piece_chars");
            String file_mappings=get_string_by_name("file_chars");
            String captures=get_string_by_name("capture_char");
            piece_character_mappings =piece_mappings.split(",");
            file_character_mappings=file_mappings.split(",");
            capture_character_mapping=captures;
            // A list with fewer than five piece entries or eight file entries would put the
            // indexed cases below out of range, so the English table is used instead. A longer
            // list is accepted and only its first entries are used.
            if (piece_character_mappings.length<5)
                piece_character_mappings =english_piece_mappings;
            if (file_character_mappings.length<8)
                file_character_mappings=english_file_mappings;
            loaded_move_text_translations=true;
        }
        // split("") yields one string per character; characters the switch does not list, such as
        // digits, "+" or "=", pass through unchanged.
        String[] ptr=move_text.split("");
        for (int i=0;i<ptr.length;i++) {
            switch (ptr[i]) {
                case "R": ptr[i]= piece_character_mappings[0]; break;
                case "N": ptr[i]= piece_character_mappings[1]; break;
                case "B": ptr[i]= piece_character_mappings[2]; break;
                case "Q": ptr[i]= piece_character_mappings[3]; break;
                case "K": ptr[i]= piece_character_mappings[4]; break;
                case "a": ptr[i]= file_character_mappings[0]; break;
                case "b": ptr[i]= file_character_mappings[1]; break;
                case "c": ptr[i]= file_character_mappings[2]; break;
                case "d": ptr[i]= file_character_mappings[3]; break;
                case "e": ptr[i]= file_character_mappings[4]; break;
                case "f": ptr[i]= file_character_mappings[5]; break;
                case "g": ptr[i]= file_character_mappings[6]; break;
                case "h": ptr[i]= file_character_mappings[7]; break;
                case "x": ptr[i]= capture_character_mapping; break;
            }
        }
        String translated_move_text=mylib.implode_string_array_with_count("",ptr.length, ptr);
        return translated_move_text;
    }

    /**
     * Builds the message from three translated strings around the error text and the
     * which_function label, such as "help" or "web", and shows it in a SimpleDialog. When e is
     * null, json must contain an "error" field.
     */
    void show_io_error(Exception e, JsonObject json, String which_function) {
        String ion_error_top=get_string_by_name("ion_error_top");
        String ion_error_bottom=get_string_by_name("ion_error_bottom");
        String ion_error_bottom_reference=get_string_by_name("ion_error_bottom_reference");
        String error="";
        if (e!=null)
            error=e.toString();
        else{
            error=json.get("error").getAsString();
        }
        String full_error_text=ion_error_top+"\n-----------------------------------\n"+error+"\n-----------------------------------\n"+ion_error_bottom+"\n\n"+ion_error_bottom_reference+" : "+which_function;
        SimpleDialog.with(this).showAlertDialog(full_error_text);
    }
    /**
     * Saves the server's cookie and dummy only when no cookie is stored yet and the response has
     * both fields; this method does not overwrite an existing cookie.
     */
    void update_cookie(JsonObject result) {
        String local_cookie=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        if (!local_cookie.equals(""))
            return;                                                     //---We already have a cookie
        if (!result.has("cookie") || !result.has("dummy"))
            return;                                                     //---No new cookie or dummy value to update
        String cookie=result.get("cookie").getAsString();
        int dummy=result.get("dummy").getAsInt();
        SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie",cookie);                   // ---persist for future sessions
        SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", dummy);                   // ---persist for future sessions
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {result = getResources().getDimensionPixelSize(resourceId);}
        return result;
    }
    /**
     * Linear search that returns the value at the first matching key's index, or "" when no key
     * matches; values must be at least as long as that index.
     */
    public String match_value(String key, String[] keys, String[] values) {
        String value="";
        for (int i=0;i<keys.length;i++) {
            if (keys[i].equals(key)) {
                value=values[i];
                break;
            }
        }
        return(value);
    }
    /**
     * Returns the first matching index, or 0 when nothing matches, which gives the same result as
     * a match at index 0.
     */
    public int match_value_index(String key, String[] keys) {
        int index=0;
        for (int i=0;i<keys.length;i++) {
            if (keys[i].equals(key)) {
                index=i;
                break;
            }
        }
        return(index);
    }
}
