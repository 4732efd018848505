/*
 * Shows either a help page or a web page in one WebView, chosen by the "page" intent extra, where
 * the value "web" selects the web page. onCreate reads the night-mode setting, configures the
 * buttons and WebView, shows a loading message, then starts one asynchronous Ion POST. Its
 * callback either reports an error through the base class's dialog or fills the WebView. For help
 * pages the server returns English, Google and DeepL versions, kept in fields so the three buttons
 * can switch between them without another request. For the web page a random id is registered
 * first and then added to the loaded address.
 */
package com.elrotia.chessvis;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.UUID;

public class HelpActivity extends HenryActivity {
    /**
     * Names the shared-preferences file from which both request methods read the server base URL,
     * the cookie and the dummy value.
     */
    private final String PREFERENCE_FILE = "chessvispref";
    WebView wv;
    /**
     * The three *_text fields hold the server's HTML versions for switching; uuid carries the id
     * from request_web to process_web_callback; dark_mode_string is sent as "0" or "1" in the
     * "dark" parameter.
     */
    String page,english_text,deepl_text,google_text,display_text,uuid,dark_mode_string;
    Button english_button,deepl_button,google_button;
    /**
     * deepl_available and google_available are true when the server returned a non-empty text for
     * that service, and they decide which buttons the click handlers may re-enable.
     */
    boolean deepl_available,google_available,is_dark_mode,is_going_to_web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the window's layout direction follows the chosen
        // language.
        set_layout_direction();
        setContentView(R.layout.activity_help);

        page=getIntent().getStringExtra("page");
        // Any value other than "web" is sent to the server unchanged as the help page name.
        is_going_to_web=page.equals("web");
        // Night mode is taken from the uiMode bits of the current configuration, so the "dark"
        // value sent to the server matches the system theme at creation time.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)!= Configuration.UI_MODE_NIGHT_YES) {
            dark_mode_string="0";
            is_dark_mode=false;
        }
        else {
            dark_mode_string="1";
            is_dark_mode=true;
        }

        english_button=findButton(R.id.english_button);
        google_button=findButton(R.id.google_button);
        deepl_button=findButton(R.id.deepl_button);
        // The translation buttons only apply to help pages; in web mode GONE hides them so they
        // also take no space.
        if (is_going_to_web) {
            english_button.setVisibility(View.GONE);
            google_button.setVisibility(View.GONE);
            deepl_button.setVisibility(View.GONE);
        }
        else {
            english_button.setTextSize(20);
            google_button.setTextSize(20);
            deepl_button.setTextSize(20);
        }
        wv=findById(R.id.help_web);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        // Forced darkening is applied only in night mode and only where the WebView supports it:
        // it is turned off for the web page and on for the help HTML.
        if (is_dark_mode && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (is_going_to_web)
                WebSettingsCompat.setForceDark(wv.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            else
                WebSettingsCompat.setForceDark(wv.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        String loading_string;
        if (is_going_to_web)
            loading_string="Setting Up Communications Link";
        else
            loading_string=get_string_by_name("help_loading_string");
        // A placeholder page shows the loading text until the callback replaces the WebView
        // content.
        String blank_page="<html><body><h1><b>"+loading_string+"</b></body></hmtl>";
        wv.loadData(blank_page,  "text/html; charset=UTF-8", null);
        if (is_going_to_web)
            request_web();
        else
            request_help_page(page);
    }

    private void request_help_page(String help_page) {
        // The stored base URL is used as a prefix, with the script name appended directly to it.
        String api_url_help = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        String lang=get_language_to_use();

        // The POST uses a 30-second timeout and asks the server to close the connection. The
        // response is parsed as JSON and passed to process_help_callback on both success and
        // failure.
        Ion.with(this)
                .load(api_url_help+"get7_help.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("p", help_page)
                .setBodyParameter("lang", lang)
                .setBodyParameter("dark", dark_mode_string)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie)
                .setBodyParameter("dummy",dummy_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_help_callback(e,result);
                    }
                });
    }
    private void process_help_callback(Exception e, JsonObject result) {
        // Transport failures and a server-reported "error" field both go to show_io_error and
        // leave the loading page showing; closing that dialog then ends the activity.
        if (e!=null) {
            show_io_error(e,null,"help");
            return;
        }
        if (result.has("error")) {
            show_io_error(null,result,"help");
            return;
        }
        // "html", "google" and "deepl" are each read as strings; an empty translation string marks
        // that service as unavailable.
        english_text=result.get("html").getAsString();
        google_text=result.get("google").getAsString();
        deepl_text=result.get("deepl").getAsString();
        google_available=!google_text.isEmpty();
        deepl_available=!deepl_text.isEmpty();
        // The button for the text being shown is disabled and the others enabled, so a disabled
        // button marks the current version. Example: with both DeepL and Google texts, DeepL is
        // shown, its button is disabled, Google is enabled and English keeps its enabled state.
        if (deepl_available) {        //---We have DeepL-prefer it
            deepl_button.setEnabled(false);
            google_button.setEnabled(google_available);          //---depends on google_text
            display_text=deepl_text;
        }
        else if (google_available) {        //---No DeepL, but we have Google
            deepl_button.setEnabled(false);
            google_button.setEnabled(false);
            display_text=google_text;
        }
        else {        //---No DeepL, no Google---nothing to translate
            deepl_button.setEnabled(false);
            google_button.setEnabled(false);
            english_button.setEnabled(false);
            display_text=english_text;
        }
        wv.loadData(display_text,  "text/html; charset=UTF-8", null);
    }
    private void request_web(){
        String api_url_help = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        // Dashes are stripped from the random UUID, leaving 32 hex characters. The id is sent as
        // "u" and kept in the field so the callback can add the same id to the web address.
        uuid = UUID.randomUUID().toString();
        uuid=uuid.replace("-","");
        get_language_to_use();

        Ion.with(this)
                .load(api_url_help+"setweb_uuid.php")
                .setHeader("Connection","close")
                .setTimeout(30000)
                .setBodyParameter("u", uuid)
                .setBodyParameter("dark", dark_mode_string)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie)
                .setBodyParameter("dummy",dummy_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_web_callback(e,result);
                    }
                });
    }
    private void process_web_callback(Exception e, JsonObject result) {
        if (e!=null) {
            show_io_error(e,null,"web");
            return;
        }
        if (result.has("error")) {
            show_io_error(null,result,"web");
            return;
        }
        // The page is loaded only after the server accepted the id, with the id passed as the "u"
        // query parameter.
        String web_site="https://www.app-site.example/web/fromios?u="+uuid;
        wv.loadUrl(web_site);
    }

    /**
     * Shows the English text, disables its own button and re-enables only the translation buttons
     * whose texts were non-empty.
     */
    public void english_click(View view) {
        english_button.setEnabled(false);
        if (google_available)
            google_button.setEnabled(true);
        if (deepl_available)
            deepl_button.setEnabled(true);
        wv.loadData(english_text,  "text/html; charset=UTF-8", null);
    }
    /**
     * In the Google view, DeepL is re-enabled only if it had text, while English is re-enabled
     * unconditionally.
     */
    public void google_click(View view) {
        google_button.setEnabled(false);
        if (deepl_available)
            deepl_button.setEnabled(true);
        english_button.setEnabled(true);
        wv.loadData(google_text,  "text/html; charset=UTF-8", null);
    }
    public void deepl_click(View view) {
        deepl_button.setEnabled(false);
        if (google_available)
            google_button.setEnabled(true);
        english_button.setEnabled(true);
        wv.loadData(deepl_text,  "text/html; charset=UTF-8", null);
    }

    /**
     * Runs when the error dialog closes; the activity ends with RESULT_OK and an empty Intent, so
     * the caller gets no error code.
     */
    @Override
    public void onAlertDialogClose(AlertDialog dialog) {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
