// Stand-in server endpoints of the account screens: registered users (email, password, cookie)
// and each user's account options.
package standin;

import static standin.ChessvisServer.json;

class AccountEndpoints {
    static void register(ChessvisServer server) {
        server.on("mobile_register.php", r -> {
            if (server.users_by_email.containsKey(r.get("e")))
                return json("stat", "e");
            ChessvisServer.User user = server.new_user();
            user.email = r.get("e");
            user.password = r.get("p");
            user.dummy = 0;
            server.users_by_email.put(user.email, user);
            return json("stat", "g", "cookie", user.cookie);
        });
        server.on("mobile_login.php", r -> {
            ChessvisServer.User user = server.users_by_email.get(r.get("e"));
            if (user == null)
                return json("stat", "e");
            if (!user.password.equals(r.get("p")))
                return json("stat", "p");
            return json("stat", "g", "cookie", user.cookie);
        });
        // Only reports whether the email is registered; no message is sent and the stored password
        // stays as it was.
        server.on("send_password_reset.php", r -> json("stat", server.users_by_email.containsKey(r.get("e")) ? "g" : "e"));
        server.on("get72_account_preferences.php", r -> json(
                "coordinate_strings", "~server_inside~\t~server_outside~\t~server_none~",
                "coordinate_values", "in\tout\tnone",
                "coordinate_initial", r.user.options.getOrDefault("coordinate", "in"),
                "puzzle_strings", "~server_none~\t10\t25\t50",
                "puzzle_values", "0\t10\t25\t50",
                "puzzle_initial", r.user.options.getOrDefault("puzzle_count", "0")));
        server.on("set72_options_individually.php", r -> {
            r.user.options.put(r.get("name"), r.get("value"));
            return json();
        });
    }
}
