/*
 * Tests the launcher and the screens that need no board. Each test builds one activity, acts on
 * its views and asserts on what followed: the Intent it started, the preferences it wrote, the
 * HTML last loaded into a WebView, or the fields the server recorded in its received map under the
 * script name. Screens that load asynchronously are polled with wait_until before their views are
 * read. The last tests check Security.verifyPurchase against a freshly generated RSA key and check
 * that MainActivity builds with a content view.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The launcher and the screens that need no board: Support, Help, Language, Contact, Videos, Subscribe. */
public class SupportScreensTest extends ScreenTestSupport {
    /**
     * Returns the data string of the last loadData call the shadow recorded. Before any load it
     * gives "", so the contains checks inside wait_until keep polling instead of throwing.
     */
    private static String shown(WebView web) {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        return data == null ? "" : data.data;
    }

    @Test
    public void launcher_points_at_the_server_and_opens_each_screen() {
        // Removing url first shows that the launcher itself writes R.string.server_url, rather
        // than the value being left over from an earlier test.
        prefs().edit().remove("url").commit();
        MainMenuActivity menu = launch(MainMenuActivity.class);
        assertEquals(menu.getString(R.string.server_url), prefs().getString("url", ""));
        ListView list = menu.findViewById(R.id.main_menu_view);
        // Rows are found by their label through row_of, so this part holds if the menu order
        // changes.
        tap_row(list, row_of(list, "Support"));
        started(menu, SupportActivity.class);
        tap_row(list, row_of(list, "Subscribe"));
        // The Subscribe row sends an empty k extra.
        assertEquals("", started(menu, SubscriberBlurbActivity.class).getStringExtra("k"));
    }

    @Test
    public void support_rows_open_help_language_and_contact() {
        SupportActivity support = launch(SupportActivity.class);
        ListView list = support.findViewById(R.id.support_menu_view);
        // pages is indexed by row. Rows 1 and 2 hold null because they open no help page: row 1
        // starts an activity for result with request code 114, and row 2 opens ContactActivity.
        String[] pages = {"support_intro", null, null, "support_whatsnew", "support_tos"};
        for (int i = 0; i < 5; i++) {
            tap_row(list, i);
            if (i == 1)
                assertEquals(114, shadowOf(support).getNextStartedActivityForResult().requestCode);
            else if (i == 2)
                started(support, ContactActivity.class);
            else
                assertEquals(pages[i], started(support, HelpActivity.class).getStringExtra("page"));
        }
        // Done finishes the Support screen itself.
        support.findViewById(R.id.support_menu_done).performClick();
        assertTrue(support.isFinishing());
    }

    @Test
    public void help_shows_the_page_and_switches_translations() {
        // With locale fr the page first shows the translation, whose text must name DeepL. The
        // DeepL button starts disabled because its version is the one shown.
        prefs().edit().putString("locale", "fr").commit();
        Intent intent = new Intent().putExtra("page", "support_intro");
        // setClass on the application context gives the intent an explicit component before
        // launch.
        HelpActivity help = launch(HelpActivity.class, intent.setClass(help_context(), HelpActivity.class));
        WebView web = help.findViewById(R.id.help_web);
        wait_until(() -> shown(web).contains("DeepL"));
        Button english = help.findViewById(R.id.english_button), google = help.findViewById(R.id.google_button),
                deepl = help.findViewById(R.id.deepl_button);
        assertFalse(deepl.isEnabled());
        // Each switch is read right after the click with no wait, so it happens at once. The
        // button of the version now shown is disabled and the other two are enabled.
        english.performClick();
        assertTrue(shown(web).contains("Welcome to chessvis"));
        assertFalse(english.isEnabled());
        assertTrue(deepl.isEnabled() && google.isEnabled());
        google.performClick();
        assertTrue(shown(web).contains("Google"));
        assertFalse(google.isEnabled());
    }

    @Test
    public void help_in_english_offers_no_translation() {
        // In English there is nothing to translate to, so both the English and Google buttons stay
        // disabled.
        prefs().edit().putString("locale", "en").commit();
        Intent intent = new Intent(help_context(), HelpActivity.class).putExtra("page", "support_tos");
        HelpActivity help = launch(HelpActivity.class, intent);
        WebView web = help.findViewById(R.id.help_web);
        wait_until(() -> shown(web).contains("Terms of service"));
        assertFalse(help.findViewById(R.id.english_button).isEnabled());
        assertFalse(help.findViewById(R.id.google_button).isEnabled());
    }

    private static android.content.Context help_context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void language_choice_fills_translations_and_english_restores_resources() {
        LanguageActivity language = launch(LanguageActivity.class);
        ListView list = language.findViewById(R.id.language_list_view);
        // The adapter is set only after the language rows arrive, so the count of seven is checked
        // after this wait.
        wait_until(() -> list.getAdapter() != null);
        assertEquals(7, list.getAdapter().getCount());
        // rows: heading, Production, Latest, heading, English, Français, Deutsch
        list.getAdapter().getView(5, null, list).findViewById(R.id.list_element_radiobutton).performClick();
        language.findViewById(R.id.language_list_done).performClick();
        wait_until(language::isFinishing);
        assertEquals("fr", prefs().getString("locale", ""));
        SupportActivity support = launch(SupportActivity.class);
        // Support's row 1 now reads Langue, so the translated strings replace the resources for
        // screens opened later.
        assertEquals("Langue", row(support.findViewById(R.id.support_menu_view), 1));
        // a statement that fails still ends its transaction
        language.insert_translation_strings("delete from no_such_table", "");
        assertFalse(language.translation_db.inTransaction());

        LanguageActivity again = launch(LanguageActivity.class);
        ListView list2 = again.findViewById(R.id.language_list_view);
        wait_until(() -> list2.getAdapter() != null);
        // Tapping the English row's text rather than its radio button also selects it. Done then
        // finishes without a wait, and Support shows the resource string Language again.
        list2.getAdapter().getView(4, null, list2).findViewById(R.id.list_element_text).performClick();
        again.findViewById(R.id.language_list_done).performClick();
        assertTrue(again.isFinishing());
        support = launch(SupportActivity.class);
        assertEquals("Language", row(support.findViewById(R.id.support_menu_view), 1));
    }

    @Test
    public void translator_buttons_send_the_update_and_show_the_answer() {
        prefs().edit().putString("locale", "fr").commit();
        LanguageActivity language = launch(LanguageActivity.class);
        ListView list = language.findViewById(R.id.language_list_view);
        wait_until(() -> list.getAdapter() != null);
        // getView is called for row 5 without any click before the Production button is checked.
        list.getAdapter().getView(5, null, list);
        Button production = language.findViewById(R.id.make_production_button);
        assertTrue(production.isEnabled());
        // the translator buttons fill the row kept for them
        assertEquals(((android.view.View) production.getParent()).getHeight(), production.getHeight());
        // The click posts to build501_translation_update.php with flag 2 and shows the server's
        // answer in an alert.
        production.performClick();
        assertEquals("Production translation of fr rebuilt", alert());
        assertEquals("2", server.received.get("build501_translation_update.php").get("flag"));
    }

    @Test
    public void contact_sends_the_message_and_closes_after_the_acknowledgement() {
        ContactActivity contact = launch(ContactActivity.class);
        ((EditText) contact.findViewById(R.id.contact_name)).setText("Ann");
        ((EditText) contact.findViewById(R.id.contact_email)).setText("ann@example.org");
        contact.findViewById(R.id.contact_send).performClick();
        // With name and email filled but no message, send shows the empty-message alert, posts
        // nothing and leaves the screen open.
        assertEquals(contact.getString(R.string.contact_message_is_empty), alert());
        close_alert();
        assertNull(server.received.get("mobile_contact.php"));
        assertFalse(contact.isFinishing());

        ((EditText) contact.findViewById(R.id.contact_message)).setText("Hello");
        // The old alert is kept so that alert_after waits for a newer dialog instead of reading
        // the one just closed.
        android.app.AlertDialog empty_message = ShadowAlertDialog.getLatestAlertDialog();
        contact.findViewById(R.id.contact_send).performClick();
        assertEquals(contact.getString(R.string.contact_acknowledge_information_sent), alert_after(empty_message));
        assertEquals("Hello", server.received.get("mobile_contact.php").get("message"));
        close_alert();
        // The screen finishes only when the acknowledgement alert is closed, not when the message
        // is sent.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void videos_list_the_library_and_open_a_video_or_help() {
        VideoMenuActivity videos = launch(VideoMenuActivity.class);
        ListView list = videos.findViewById(R.id.video_menu_view);
        wait_until(() -> list.getAdapter() != null);
        // Rows come from the server, so they are read after the wait. Row 3 opens video v102 and
        // row 0 opens the help page support_intro.
        assertEquals("Boards and squares", row(list, 2));
        tap_row(list, 3);
        Intent show = started(videos, VideoShowActivity.class);
        assertEquals("v102", show.getStringExtra("video"));
        VideoShowActivity player = launch(VideoShowActivity.class, show);
        // The player's URI is built from the server URL, then videos/, then the video id, then
        // .mp4.
        assertEquals(server.url() + "videos/v102.mp4", shadowOf((android.widget.VideoView) player.findViewById(R.id.video_show_view)).getVideoURIString());
        tap_row(list, 0);
        assertEquals("support_intro", started(videos, HelpActivity.class).getStringExtra("page"));
    }

    @Test
    public void subscribe_shows_the_blurb_and_stays_unpaid_without_a_store() {
        // With dummy set to 0 and a cookie present, the perpetual button is enabled, unlike the
        // anonymous case in the next test.
        prefs().edit().putInt("dummy", 0).putString("cookie", "device").commit();
        SubscriberBlurbActivity blurb = launch(SubscriberBlurbActivity.class);
        WebView web = blurb.findViewById(R.id.subscriber_blurb_web);
        wait_until(() -> shown(web).contains("Subscribers get"));
        Button perpetual = blurb.findViewById(R.id.perpetual_subscriber);
        assertTrue(perpetual.isEnabled());
        perpetual.performClick();
        blurb.findViewById(R.id.monthly_subscriber).performClick();
        wait_until(() -> true);
        // Without a billing store, neither purchase button leads to a post to
        // set61_subscriber.php.
        assertNull(server.received.get("set61_subscriber.php"));
        blurb.findViewById(R.id.subscriber_done).performClick();
        // Done returns subscriber 0 as the result, because no purchase went through.
        assertEquals(0, shadowOf(blurb).getResultIntent().getIntExtra("subscriber", -1));
    }

    @Test
    public void subscribe_buttons_are_disabled_for_an_anonymous_user() {
        // Reached through the launcher's Subscribe row, so the user is the one the launcher set
        // up, not the prefs written in the test above.
        SubscriberBlurbActivity blurb = from_launcher("Subscribe", SubscriberBlurbActivity.class, 0);
        WebView web = blurb.findViewById(R.id.subscriber_blurb_web);
        wait_until(() -> shown(web).contains("Subscribers get"));
        Button annual = blurb.findViewById(R.id.annual_subscriber);
        assertFalse(annual.isEnabled());
        // Instead of a price, the disabled button shows the subscribers_not_dummy_user text.
        assertEquals(blurb.getString(R.string.subscribers_not_dummy_user), annual.getText().toString());
    }

    @Test
    public void purchase_signature_is_checked_against_the_key() throws Exception {
        // A new 1024-bit pair is made on every run. getEncoded gives the public key in X.509 form,
        // and it is Base64-encoded as verifyPurchase expects.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair keys = generator.generateKeyPair();
        String key = java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"chessvis_monthly\"}";
        // The purchase JSON is signed as UTF-8 bytes with SHA1withRSA. verifyPurchase must accept
        // this exact body and signature, and return false rather than throw for a changed product,
        // an empty signature or a null key.
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchase.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String signature = java.util.Base64.getEncoder().encodeToString(signer.sign());
        assertTrue(Security.verifyPurchase(key, purchase, signature));
        assertEquals(false, Security.verifyPurchase(key, purchase.replace("monthly", "annual"), signature));
        assertEquals(false, Security.verifyPurchase(key, purchase, ""));
        assertEquals(false, Security.verifyPurchase(null, purchase, signature));
    }

    @Test
    public void main_activity_opens_on_the_stand_in_bridge() {
        // Built directly with Robolectric instead of launch; the test checks only that a content
        // view exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }
}
