// Stand-in server endpoints of the own-games screens: the lichess and chess.com names and their
// downloads (the data file's games of a known player), the game filter, the top players, and the
// candidate moves of the user's (or a top player's) games. It also stands in for the two sites'
// name checks, at chesscom/player/<name> and lichess/user/<name>.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static standin.ChessvisServer.json;

class MyGamesEndpoints {
    static final String[] FLAGS = {"lichess", "chesscom", "hour_24", "day_7", "day_31", "month_6", "all", "bullet", "blitz", "rapid",
            "classical", "correspond", "rated", "casual"};
    static final int[] PERIOD_DAYS = {1, 7, 31, 183, 0};

    static int[] flags(ChessvisServer.User user) {
        String saved = user.options.getOrDefault("my_game_flags", "1,1,0,0,0,0,1,1,1,1,1,1,1,1");
        return Arrays.stream(saved.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    /** Whether a player name is known to the site (the data file's players). */
    static boolean known(ChessvisServer server, String site, String name) {
        for (JsonElement player : server.data.getAsJsonObject("players").getAsJsonArray(site))
            if (player.getAsString().equalsIgnoreCase(name))
                return true;
        return false;
    }

    /** A site's name check, as the stand-in answers it: the player's id, or a not-found reply. */
    static JsonObject site_check(ChessvisServer server, String path) {
        boolean chesscom = path.startsWith("/chesscom/");
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!known(server, chesscom ? "chesscom" : "lichess", name))
            return chesscom ? json("code", 0, "message", "User \"" + name + "\" not found.") : json("error", "Not found");
        // A found name gets only its id fields here, unlike the public chess.com and lichess user
        // endpoints, which answer with the whole profile. For chess.com that is a player_id made
        // from the hash of the lowercased name, not the site's own account id, plus the lowercased
        // username. For lichess it is the lowercased id. A name counts as found only when the data
        // file's player list for that site holds it, whether or not such an account exists on the
        // site.
        return chesscom ? json("player_id", Math.abs(name.toLowerCase().hashCode()), "username", name.toLowerCase()) : json("id", name.toLowerCase());
    }

    /** The user's downloaded games that pass the filter. */
    @SuppressWarnings("unchecked")
    static List<OpeningEndpoints.Game> my_games(ChessvisServer.User user) {
        List<JsonObject> games = (List<JsonObject>) user.state.getOrDefault("my_games", new ArrayList<JsonObject>());
        int[] f = flags(user);
        int days = 0;
        for (int p = 0; p < 5; p++)
            if (f[2 + p] == 1)
                days = PERIOD_DAYS[p];
        List<OpeningEndpoints.Game> list = new ArrayList<>();
        for (JsonObject g : games) {
            int speed = Arrays.asList("bullet", "blitz", "rapid", "classical", "correspondence").indexOf(g.get("speed").getAsString());
            if (f[g.get("source").getAsString().equals("lichess") ? 0 : 1] == 1 && (days == 0 || g.get("days").getAsInt() <= days)
                    && f[7 + speed] == 1 && f[g.get("rated").getAsInt() == 1 ? 12 : 13] == 1)
                list.add(OpeningEndpoints.game(g.get("white").getAsString(), g.get("black").getAsString(), g.get("moves").getAsString(),
                        g.get("result").getAsString()));
        }
        return list;
    }

    static void register(ChessvisServer server) {
        server.on("get7_user_game_metadata.php", r -> metadata(server, r.user));
        server.on("set7_user_game_metadata.php", r -> {
            String source = r.get("source");
            if (r.get("newname").equals("START DOWNLOAD")) {
                if (!r.user.options.containsKey(source + "_name"))
                    return json("error", "no " + source + " name set");
                r.user.state.put(source + "_downloading", 1);
            } else {
                r.user.options.put(source + "_name", r.get("newname"));
            }
            return json();
        });
        server.on("get7_my_game_filter_flags.php", r -> OpeningEndpoints.flags_reply(FLAGS, flags(r.user)));
        server.on("set7_my_game_filter_flags.php", r -> {
            r.user.options.put("my_game_flags", r.get("flags"));
            return json();
        });
        server.on("get7_top_players.php", r -> {
            List<String> names = new ArrayList<>(), ids = new ArrayList<>();
            for (JsonElement player : server.data.getAsJsonArray("top_players")) {
                names.add(player.getAsJsonArray().get(0).getAsString());
                ids.add(player.getAsJsonArray().get(1).getAsString());
            }
            return json("names", String.join("\t", names), "ids", String.join("\t", ids));
        });
        server.on("get7_next_user_moves.php", r -> {
            List<OpeningEndpoints.Game> games;
            if (r.get("topid").equals("0")) {
                if (!r.user.state.containsKey("my_games"))
                    return json("nouser", 1);
                games = my_games(r.user);
            } else {
                String name = "";
                for (JsonElement player : server.data.getAsJsonArray("top_players"))
                    if (player.getAsJsonArray().get(1).getAsString().equals(r.get("topid")))
                        name = player.getAsJsonArray().get(0).getAsString();
                String player_name = name;
                games = OpeningEndpoints.collection(server).stream().filter(g -> g.white.equals(player_name) || g.black.equals(player_name)).toList();
            }
            return OpeningEndpoints.next_ply_moves(server, r, games);
        });
    }

    /**
     * The names and download states. A download started with set7 shows as busy on the next read
     * and is done on the one after, when the known player's games from the data file become the
     * user's own.
     */
    @SuppressWarnings("unchecked")
    static JsonObject metadata(ChessvisServer server, ChessvisServer.User user) {
        Map<String, String> o = user.options;
        JsonObject reply = json();
        for (String source : new String[]{"lichess", "chesscom"}) {
            int downloading = (Integer) user.state.getOrDefault(source + "_downloading", 0);
            if (downloading == 2) {
                List<JsonObject> games = (List<JsonObject>) user.state.computeIfAbsent("my_games", k -> new ArrayList<JsonObject>());
                for (JsonElement game : server.data.getAsJsonArray("player_games"))
                    if (game.getAsJsonObject().get("source").getAsString().equals(source)
                            && game.getAsJsonObject().get("player").getAsString().equalsIgnoreCase(o.get(source + "_name")))
                        games.add(game.getAsJsonObject());
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                o.put(source + "_downstring", format.format(new Date()));
                o.put(source + "_downtime", String.valueOf(System.currentTimeMillis() / 1000));
                o.put(source + "_downyearmon", String.valueOf(now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1));
                downloading = 0;
            } else if (downloading == 1) {
                downloading = 2;
            }
            user.state.put(source + "_downloading", downloading);
            reply.addProperty(source + "_name", o.getOrDefault(source + "_name", ""));
            reply.addProperty(source + "_is_downloading", downloading > 0 ? 1 : 0);
        }
        reply.addProperty("lichess_downstring", o.getOrDefault("lichess_downstring", ""));
        reply.addProperty("lichess_downtime", Long.parseLong(o.getOrDefault("lichess_downtime", "0")));
        reply.addProperty("chesscom_downyearmon", Integer.parseInt(o.getOrDefault("chesscom_downyearmon", "0")));
        return reply;
    }
}
