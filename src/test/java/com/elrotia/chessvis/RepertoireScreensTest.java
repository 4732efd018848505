/*
 * Drives the repertoire screens under Robolectric against the ChessvisServer that
 * ScreenTestSupport starts fresh for each test. Each test reaches a screen through the launcher's
 * Repertoires menu or by launching it with a hand-built intent. It then taps and clicks as a user
 * would, and checks both the views and what the server recorded. Most tests first call
 * italian_game_in_edit_slot, so the user owns one White repertoire and the edit slot points at it,
 * and the row positions and moves below assume that data. The tree viewer tests read private
 * fields of RepertoireTreeView by reflection, both to find where a move is drawn and to check
 * which lines are visible.
 */
package com.elrotia.chessvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The repertoire screens from the launcher's Repertoires menu. */
public class RepertoireScreensTest extends ScreenTestSupport {
    /**
     * Taps the launcher's "Repertoires" row with user_is_a_subscriber set to 0, so every test that
     * starts here sees the menu as built for that flag.
     */
    private RepertoireMenuActivity menu() {
        return from_launcher("Repertoires", RepertoireMenuActivity.class, 0);
    }

    /**
     * The generic findViewById is inferred as ListView, so an id of another view type fails here
     * with a ClassCastException.
     */
    private static ListView rows(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void menu_rows_open_their_screens() {
        RepertoireMenuActivity menu = menu();
        ListView list = rows(menu, R.id.repertoire_menu_view);
        // Row i of the menu is expected to start screens[i], so this array must follow the menu's
        // row order.
        Class<?>[] screens = {OpeningBoardActivity.class, OpeningRepTreeActivity.class, OpeningPractice2Activity.class,
                RepertoireManagerActivity.class, OpeningImportActivity.class, RepertoireLibraryActivity.class, HelpActivity.class};
        for (int row = 0; row < screens.length; row++) {
            tap_row(list, row);
            // started consumes the next queued intent and checks its class, so each iteration sees
            // only the screen its own tap started.
            Intent intent = started(menu, screens[row]);
            if (row == 0)
                assertTrue(intent.getBooleanExtra("do_rep", false));
            // Row 6 is HelpActivity, and it must open on the "chessvis_repertoire" page.
            if (row == 6)
                assertEquals("chessvis_repertoire", intent.getStringExtra("page"));
        }
    }

    @Test
    public void manager_lists_selects_and_reloads_after_an_edit() throws Exception {
        // The seeded id is kept so the selection change further down can be detected by comparing
        // against it.
        String id = italian_game_in_edit_slot();
        RepertoireMenuActivity menu = menu();
        tap_row(rows(menu, R.id.repertoire_menu_view), 3);
        RepertoireManagerActivity manager = open(menu, RepertoireManagerActivity.class);
        ListView list = rows(manager, R.id.manager_list_view);
        // Rows are read only after the adapter exists, instead of assuming it is set when the
        // screen launches.
        wait_until(() -> list.getAdapter() != null);
        // Row 0 is the White heading; any "*" marker and surrounding spaces are stripped so the
        // check does not depend on whether the heading is marked.
        assertEquals(manager.getString(R.string.opening_repertoire_heading_white), text_row(list, 0).replace("*", "").trim());
        assertEquals("Italian Game", text_row(list, 1));
        // Edit is enabled because italian_game_in_edit_slot left a repertoire selected in the edit
        // slot.
        assertTrue(manager.findViewById(R.id.edit_button).isEnabled());

        click(manager, R.id.add_button);
        Intent add = shadowOf(manager).getNextStartedActivity();
        assertEquals("add", add.getStringExtra("action"));
        // The edit screen is launched with the very intent the manager started, so it receives the
        // extras the manager sent.
        RepertoireEditActivity edit = launch(RepertoireEditActivity.class, add);
        ((EditText) edit.findViewById(R.id.repertoire_name)).setText("My Sicilian");
        click(edit, R.id.repertoire_edit_black);
        click(edit, R.id.repertoire_edit_save);
        wait_until(edit::isFinishing);
        // Handing the edit screen's result back to the manager is what makes it reload its list.
        return_result(manager, add, edit);
        // After the reload the list holds 5 rows, and the new Black repertoire is at row 3.
        wait_until(() -> list.getAdapter().getCount() == 5);
        assertEquals("My Sicilian", text_row(list, 3));

        // the new repertoire becomes the selection when the user selects it
        list.getAdapter().getView(3, null, list).findViewById(R.id.list_element_radiobutton).performClick();
        // The server's recorded id only changes once the radio button's selection has been sent,
        // so this waits for the request rather than for the UI.
        wait_until(() -> !id.equals(server.received.get("set2_repertoire_id.php").get("id")));
        assertEquals("edit", server.received.get("set2_repertoire_id.php").get("slot_id"));
        // Each button must start an edit screen whose action extra is named after the button; the
        // nested conditional maps the id to the expected name.
        for (int button : new int[]{R.id.edit_button, R.id.copy_button, R.id.delete_button}) {
            click(manager, button);
            String action = shadowOf(manager).getNextStartedActivity().getStringExtra("action");
            assertEquals(button == R.id.edit_button ? "edit" : button == R.id.copy_button ? "copy" : "delete", action);
        }
        // The Done handler is called directly with a null view; because a repertoire was added,
        // the result must carry changed set to true.
        manager.repertoire_manager_done_click(null);
        assertTrue(shadowOf(manager).getResultIntent().getBooleanExtra("changed", false));
    }

    @Test
    public void practice_mode_saves_the_ticks() throws Exception {
        String id = italian_game_in_edit_slot();
        // The "from" extra set to "practice" puts the manager in the mode where rows carry
        // practice checkboxes.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RepertoireManagerActivity.class).putExtra("from", "practice");
        RepertoireManagerActivity manager = launch(RepertoireManagerActivity.class, intent);
        ListView list = rows(manager, R.id.manager_list_view);
        // More than 2 rows are needed because row 2, the seeded repertoire's checkbox, is tapped
        // next.
        wait_until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        list.getAdapter().getView(2, null, list).findViewById(R.id.list_element_checkbox).performClick();
        wait_until(() -> server.received.containsKey("set2_practice_checkbox.php"));
        // The tick must reach the server with the seeded repertoire's id and is_on set to "1".
        assertEquals(id, server.received.get("set2_practice_checkbox.php").get("repid"));
        assertEquals("1", server.received.get("set2_practice_checkbox.php").get("is_on"));
        // practising as Black and back as White keeps the tick
        for (int flip = 0; flip < 2; flip++)
            list.getAdapter().getView(0, null, list).findViewById(R.id.list_element_checkbox).performClick();
        // getView with a null convertView builds a new row, so the checked state shown here comes
        // from the adapter's data and not from a reused view.
        assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.list_element_checkbox)).isChecked());
    }

    @Test
    public void edit_checks_name_and_colour_and_changes_or_deletes() throws Exception {
        italian_game_in_edit_slot();
        Intent add = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RepertoireEditActivity.class)
                .putExtra("action", "add").putExtra("slot_id", "edit");
        RepertoireEditActivity edit = launch(RepertoireEditActivity.class, add);
        // Saving an add with no name must raise the blank-name alert.
        click(edit, R.id.repertoire_edit_save);
        assertEquals(edit.getString(R.string.opening_repertoire_name_blank), alert());
        // The alert is closed so that a later alert() call waits for a new showing dialog instead
        // of finding this one.
        close_alert();
        RadioButton white = edit.findViewById(R.id.repertoire_edit_white), black = edit.findViewById(R.id.repertoire_edit_black);
        click(edit, R.id.repertoire_edit_black);
        assertTrue(black.isChecked() && !white.isChecked());
        click(edit, R.id.repertoire_edit_white);
        // The two colour buttons are exclusive, and in add mode Black stays enabled after White is
        // picked.
        assertTrue(white.isChecked() && !black.isChecked() && black.isEnabled());

        // The copy keeps slot_id "edit" from the add intent and changes only the action.
        Intent change = new Intent(add).putExtra("action", "edit");
        RepertoireEditActivity existing = launch(RepertoireEditActivity.class, change);
        EditText name = existing.findViewById(R.id.repertoire_name);
        // The name field is filled once the server's reply arrives, so the test waits for it
        // before overwriting it.
        wait_until(() -> name.getText().toString().equals("Italian Game"));
        name.setText("Italian Game, Giuoco Piano");
        click(existing, R.id.repertoire_edit_save);
        wait_until(existing::isFinishing);
        assertTrue(shadowOf(existing).getResultIntent().getBooleanExtra("changed", false));
        // The check goes straight to the server with the same empty cookie the seeding posts used,
        // so it reads the same user's data.
        assertTrue(post("get2_rep_info.php", "slot_id=edit&cookie=").contains("Giuoco Piano"));

        RepertoireEditActivity delete = launch(RepertoireEditActivity.class, new Intent(add).putExtra("action", "delete"));
        // Delete mode is recognised by the save button being relabelled to the delete text, which
        // happens once the screen has loaded.
        wait_until(() -> text(delete, R.id.repertoire_edit_save).equals(delete.getString(R.string.universal_button_delete)));
        click(delete, R.id.repertoire_edit_save);
        wait_until(delete::isFinishing);
        // After the delete, the user's own listing (action=1) must report no White repertoires.
        assertTrue(post("get2_repertoire_manager.php", "action=1&download=&cookie=").contains("\"white_count\":0"));
    }

    @Test
    public void library_lists_views_and_copies() {
        RepertoireMenuActivity menu = menu();
        tap_row(rows(menu, R.id.repertoire_menu_view), 5);
        // The library screen is recreated while the server holds its replies, so the recreated
        // instance must still fill its list.
        RepertoireLibraryActivity library = rotated_while_waiting(RepertoireLibraryActivity.class, started(menu, RepertoireLibraryActivity.class));
        ListView list = rows(library, R.id.library_list_view);
        wait_until(() -> list.getAdapter() != null);
        // laid out again, as scrolling does, the rows are recycled by their type
        for (int pass = 0; pass < 2; pass++) {
            list.requestLayout();
            // Exact 480 by 600 measure specs force the list to lay out its rows; the second pass
            // lays out again over the views made by the first.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 600);
        }
        assertEquals("Italian Game", text_row(list, 1));
        assertEquals("Caro-Kann", text_row(list, 3));
        // Copy stays disabled until a library row has been chosen.
        assertFalse(library.findViewById(R.id.copy_button).isEnabled());
        tap_text_row(list, 3);
        assertTrue(library.findViewById(R.id.copy_button).isEnabled());
        // The viewer and the copy both act on the library slot, so the selection must reach the
        // server first.
        wait_until(() -> server.received.containsKey("set2_repertoire_id.php"));
        click(library, R.id.viewer_button);
        Intent viewer = started(library, OpeningRepTreeActivity.class);
        assertEquals("library", viewer.getStringExtra("slot_id"));
        click(library, R.id.copy_button);
        // The alert is the copied text, then one space, then the repertoire's name.
        assertEquals(library.getString(R.string.opening_repertoire_copied) + " Caro-Kann", alert());
    }

    // ---------------------------------------------------------------- the tree viewer

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so each name must be declared
        // there and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Taps the tree where a move of a line is drawn, or its (+)/(-) sign. */
    private static void tap_move(OpeningRepTreeActivity viewer, int line, int move, boolean sign) throws Exception {
        RepertoireTreeView tree = viewer.findViewById(R.id.rep_tree);
        Object containers = field(tree, "line_containers");
        float y = 0;
        for (int l = 0; l < line; l++)
            if ((Boolean) field(Array.get(containers, l), "is_visible"))
                y += (Integer) field(Array.get(containers, l), "row_count") * tree.text_height;
        Object container = Array.get(containers, line);
        // moves_in_line turns the move's position in the line into an index into
        // move_info_per_line_array.
        int static_index = ((int[]) field(container, "moves_in_line"))[move];
        Object info = Array.get(field(container, "move_info_per_line_array"), static_index);
        float offset = (Float) field(info, "offset"), width = (Float) field(info, "width");
        // The sign is hit half a symbol width in from the move's right end, and the move a quarter
        // of the way into its width, away from the sign. For example, offset 100, width 60 and
        // symbol 20 give 150 for the sign and 115 for the move.
        float x = sign ? offset + width - (Float) field(tree, "width_of_symbol") / 2 : offset + width / 4;
        // Adding half a text height aims at the middle of the move's row, shifted by
        // highlight_offset.
        y += (Integer) field(info, "row_appears_on") * tree.text_height + tree.text_height / 2f + (Float) field(tree, "highlight_offset");
        int[] origin = new int[2];
        // The coordinates so far are relative to the tree view, but touch dispatches to the whole
        // activity, so the tree's screen origin is added.
        tree.getLocationOnScreen(origin);
        touch(viewer, origin[0] + x, origin[1] + y);
    }

    @Test
    public void tree_viewer_shows_moves_comments_branches_and_opens_the_builder() throws Exception {
        italian_game_in_edit_slot();
        RepertoireMenuActivity menu = menu();
        tap_row(rows(menu, R.id.repertoire_menu_view), 1);
        OpeningRepTreeActivity viewer = open(menu, OpeningRepTreeActivity.class);
        // move_fens being set is the sign that the tree has loaded.
        wait_until(() -> viewer.move_fens != null);
        assertEquals("Italian Game", text(viewer, R.id.reptree_comment));
        // Move index 4 of the main line is Bc4, which puts the White bishop, 'B', on c4.
        tap_move(viewer, 0, 4, false);
        assertEquals('B', viewer.board_rec.board[sq("c4")]);
        assertEquals("The Italian bishop eyes f7.", text(viewer, R.id.reptree_comment));
        assertTrue(viewer.findViewById(R.id.backup_button).isEnabled());
        click(viewer, R.id.backup_button);
        assertEquals('B', viewer.board_rec.board[sq("f1")]);
        click(viewer, R.id.forward_button);
        assertEquals('B', viewer.board_rec.board[sq("c4")]);

        tap_move(viewer, 0, 4, true);
        RepertoireTreeView tree = viewer.findViewById(R.id.rep_tree);
        assertTrue((Boolean) field(Array.get(field(tree, "line_containers"), 1), "is_visible"));
        tap_move(viewer, 1, 1, false);
        assertEquals("The knight joins the attack on f7.", text(viewer, R.id.reptree_comment));
        tap_move(viewer, 0, 4, true);
        assertFalse((Boolean) field(Array.get(field(tree, "line_containers"), 1), "is_visible"));

        tap_move(viewer, 0, 2, false);
        click(viewer, R.id.builder_button);
        Intent builder = started(viewer, OpeningBoardActivity.class);
        // fenid_stack has one entry per move up to the tapped one: index 2 gives 3 entries, and
        // index 1 at 240 gives 2.
        assertEquals(3, builder.getStringArrayExtra("fenid_stack").length);

        // a one-line repertoire 1. c4 e5: the path to e5 covers every move
        post("set2_rep_info.php", "action=add&repname=English&repdesc=&white=1&slot_id=edit&cookie=");
        JsonObject own = JsonParser.parseString(post("get2_repertoire_manager.php", "action=1&download=&cookie=")).getAsJsonObject();
        // With two White repertoires, white_id is tab-separated, and the second entry is put in
        // the edit slot.
        post("set2_repertoire_id.php", "slot_id=edit&id=" + own.get("white_id").getAsString().split("\t")[1] + "&cookie=");
        // The walk starts at fenid "1". Each step lists the next moves, picks the fenid at the
        // same position as the wanted SAN in the tab-separated SAN list, and ticks that move into
        // the repertoire.
        String from = "1";
        for (String san : new String[]{"c4", "e5"}) {
            JsonObject next = JsonParser.parseString(post("get7_next_ply_moves.php", "getrep=1&p=1&fenid=" + from + "&cookie=")).getAsJsonObject();
            String fenid = next.get("fenid").getAsString().split("\t")[Arrays.asList(next.get("san").getAsString().split("\t")).indexOf(san)];
            post("set2_li_repertoire.php", "from_fenid=" + from + "&fenid=" + fenid + "&is_on=1&cookie=");
            from = fenid;
        }
        tap_row(rows(menu, R.id.repertoire_menu_view), 1);
        OpeningRepTreeActivity english = open(menu, OpeningRepTreeActivity.class);
        wait_until(() -> english.move_fens != null);
        tap_move(english, 0, 1, false);
        // e5 carries no comment, so the comment view must be empty.
        assertEquals("", text(english, R.id.reptree_comment));
        click(english, R.id.builder_button);
        assertEquals(2, started(english, OpeningBoardActivity.class).getStringArrayExtra("fenid_stack").length);

        // in Hebrew the tree runs right to left, also after a rotation
        prefs().edit().putString("locale", "he").commit();
        tap_row(rows(menu, R.id.repertoire_menu_view), 1);
        ActivityController<OpeningRepTreeActivity> hebrew = Robolectric.buildActivity(OpeningRepTreeActivity.class, started(menu, OpeningRepTreeActivity.class)).setup();
        wait_until(() -> hebrew.get().move_fens != null);
        // recreate acts as a rotation; is_rtl must hold on the new instance as well.
        hebrew.recreate();
        assertTrue(((RepertoireTreeView) hebrew.get().findViewById(R.id.rep_tree)).is_rtl);
    }

    @Test
    public void tree_from_the_builder_marks_the_move_its_path_ends_on() throws Exception {
        italian_game_in_edit_slot();
        JsonObject reply = JsonParser.parseString(post("get2_repertoire_tree.php", "slot_id=edit&fenid_path=&cookie=")).getAsJsonObject();
        String[] fenids = reply.get("fenids").getAsString().split(",");
        // The first entry of line1 is the index, into fenids, of the branch's first move, the
        // knight move.
        int knight = Integer.parseInt(reply.get("line1").getAsString().split(",")[0]);
        // The path is the first five main-line positions followed by the knight's, so the viewer
        // must open ending on that knight move.
        String path = String.join(",", fenids[0], fenids[1], fenids[2], fenids[3], fenids[4], fenids[knight]);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OpeningRepTreeActivity.class)
                .putExtra("from", "builder").putExtra("slot_id", "edit").putExtra("path", path);
        OpeningRepTreeActivity viewer = launch(OpeningRepTreeActivity.class, intent);
        wait_until(() -> viewer.move_fens != null);
        assertEquals('n', viewer.board_rec.board[sq("f6")]);
        RepertoireTreeView tree = viewer.findViewById(R.id.rep_tree);
        Object branch = Array.get(field(tree, "line_containers"), 1);
        assertTrue(field(tree, "move_clicked") == Array.get(field(branch, "move_info_per_line_array"), knight));
        // the path opens Bc4, so the main line goes on with 3...Bc5 on a row of its own
        assertEquals("3...Bc5", ((String[]) field(Array.get(field(tree, "line_containers"), 0), "display_sans"))[5]);
    }
}
