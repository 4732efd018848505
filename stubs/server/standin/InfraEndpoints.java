// Stand-in server endpoints of the support screens: help pages, languages and translations,
// contact, videos and the subscribe page.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.ChessvisServer.json;

class InfraEndpoints {
    static void register(ChessvisServer server) {
        JsonObject data = server.data;
        server.on("get7_help.php", r -> page(data, r.get("p"), r.get("lang")));
        server.on("get7_subscriber_blurb.php", r -> page(data, r.get("p"), r.get("lang")));
        server.on("get501_languages.php", r -> languages(data));
        server.on("get50_startup_info.php", r -> translation(data, r.get("locale"), r.get("transtype")));
        server.on("build501_translation_update.php", r -> json("done",
                ("2".equals(r.get("flag")) ? "Production" : "Latest") + " translation of " + r.get("lang") + " rebuilt"));
        server.on("mobile_contact.php", r -> json());
        server.on("get50_video_library.php", r -> json("titles", tabs(data, "videos", 0), "ids", tabs(data, "videos", 1)));
        server.on("set61_subscriber.php", r -> {
            r.user.options.put("subscription", r.get("dur"));
            return json();
        });
    }

    /** A help page in English, with the stored Google and DeepL versions for the language, if any. */
    static JsonObject page(JsonObject data, String name, String lang) {
        JsonObject page = data.getAsJsonObject("help").getAsJsonObject(name);
        if (page == null)
            return json("error", "no help page " + name);
        return json("html", page.get("en").getAsString(),
                "google", text(page, "google_" + lang),
                "deepl", text(page, "deepl_" + lang));
    }

    static String text(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null ? "" : element.getAsString();
    }

    /** Column column of the rows of the array named name, tab-separated. */
    static String tabs(JsonObject data, String name, int column) {
        List<String> values = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(name))
            values.add(row.getAsJsonArray().get(column).getAsString());
        return String.join("\t", values);
    }

    static JsonObject languages(JsonObject data) {
        JsonArray update = data.getAsJsonArray("translator_update"), production = data.getAsJsonArray("translator_production");
        return json("lang_count", data.getAsJsonArray("languages").size(),
                "lang_values", tabs(data, "languages", 0),
                "lang_strings", tabs(data, "languages", 1),
                "update_count", update.size(),
                "update_langs", join(update),
                "production_count", production.size(),
                "production_langs", join(production));
    }

    static String join(JsonArray array) {
        List<String> values = new ArrayList<>();
        for (JsonElement value : array)
            values.add(value.getAsString());
        return String.join("\t", values);
    }

    /**
     * The language's stored strings as one SQL insert into the app's translations table, and the
     * time of this translation as an insert into its languages table.
     */
    static JsonObject translation(JsonObject data, String locale, String type) {
        JsonObject strings = data.getAsJsonObject("translations").getAsJsonObject(locale);
        if (strings == null)
            return json("trans", "", "transtime", "");
        String id = sql(locale + type);
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : strings.entrySet())
            rows.add("(" + id + "," + sql(entry.getKey()) + "," + sql(entry.getValue().getAsString()) + ")");
        return json("trans", "insert or replace into translations(language_id,keytext,valuetext) values " + String.join(",", rows),
                "transtime", "insert or replace into languages(language_id,last_updated) values (" + id + "," + System.currentTimeMillis() / 1000 + ")");
    }

    /** A quoted SQL string literal. */
    static String sql(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
