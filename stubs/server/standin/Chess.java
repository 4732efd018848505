// The stand-in server's chess: positions and moves worked out with the app's own board_support.
package standin;

import com.elrotia.chessvis.board_support;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class Chess {
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /** A move as played: squares, promotion, English SAN and the position after it. */
    static class Move {
        int from, to;
        char promote;
        String san, uci, fen_after;
    }

    static board_support board(String fen) {
        board_support board = new board_support();
        board.fen_to_board_support(fen);
        return board;
    }

    /** Plays one UCI move on board and tells what was played. */
    static Move play_uci(board_support board, String uci) {
        Move move = new Move();
        move.uci = uci;
        move.from = board.get_square_out_of_uci(uci, 0);
        move.to = board.get_square_out_of_uci(uci, 1);
        move.promote = board.get_promote_out_of_uci(uci);
        move.san = board.from_squares_to_san(move.from, move.to, move.promote);
        board.process_move(move.from, move.to, move.promote);
        move.fen_after = board.board_to_fen();
        return move;
    }

    static Move play_san(board_support board, String san) {
        return play_uci(board, board.from_san_to_uci(san, 1));
    }

    /** The moves of a SAN list played from fen. */
    static List<Move> play_all(String fen, String sans) {
        board_support board = board(fen);
        List<Move> moves = new ArrayList<>();
        for (String san : sans.trim().split("\\s+"))
            moves.add(play_san(board, san));
        return moves;
    }

    static boolean white_to_move(String fen) {
        return fen.split(" ").length < 2 || fen.split(" ")[1].equals("w");
    }

    /** Every legal move (UCI) of the side to move. */
    static List<String> legal_moves(String fen) {
        board_support board = board(fen);
        boolean white = white_to_move(fen);
        List<String> moves = new ArrayList<>();
        for (int from = 0; from < 64; from++) {
            char piece = board.get_piece_at_square(from);
            if (piece == ' ' || Character.isUpperCase(piece) != white)
                continue;
            board.generate_list_of_legal_squares(from);
            for (int to = 0; to < 64; to++)
                if (board.is_square_legal(to) == 1) {
                    boolean promotes = Character.toUpperCase(piece) == 'P' && (to < 8 || to >= 56);
                    // Every promotion is listed as a queen promotion, so underpromotions to rook,
                    // bishop or knight never appear among the legal moves.
                    moves.add(board.to_uci(from, to) + (promotes ? "q" : ""));
                }
        }
        return moves;
    }

    /** Whether the piece on from attacks square to (whatever stands there). */
    static boolean attacks(String fen, int from, int to) {
        board_support board = board(fen);
        char target = board.get_piece_at_square(to);
        if (target != ' ' && Character.isUpperCase(target) == Character.isUpperCase(board.get_piece_at_square(from))) {
            char[] squares = placement_squares(fen);
            squares[to] = Character.isUpperCase(target) ? Character.toLowerCase(target) : Character.toUpperCase(target);
            board = board(board_support.placement(squares) + fen.substring(fen.indexOf(' ')));
        }
        board.generate_list_of_legal_squares(from);
        return board.is_square_legal(to) == 1;
    }

    /** The 64 squares of a FEN's placement, a space for an empty one. */
    static char[] placement_squares(String fen) {
        board_support board = board(fen);
        char[] squares = new char[64];
        for (int s = 0; s < 64; s++)
            squares[s] = board.get_piece_at_square(s);
        return squares;
    }

    /** The number of squares whose contents differ; 100 when the guess is an empty board. */
    static int differences(String guess, String answer) {
        char[] a = placement_squares(guess), b = placement_squares(answer);
        int count = 0, pieces = 0;
        for (int s = 0; s < 64; s++) {
            if (a[s] != ' ')
                pieces++;
            if (a[s] != b[s])
                count++;
        }
        return pieces == 0 ? 100 : count;
    }

    /** A random legal move of the side to move, or null when there is none. */
    static String random_move(String fen, Random random) {
        List<String> moves = legal_moves(fen);
        return moves.isEmpty() ? null : moves.get(random.nextInt(moves.size()));
    }

    /** How a move is read aloud: "knight takes e5 check". */
    static String spoken(String san) {
        if (san.startsWith("O-O-O"))
            return "castles queenside" + (san.endsWith("+") ? " check" : "");
        if (san.startsWith("O-O"))
            return "castles kingside" + (san.endsWith("+") ? " check" : "");
        StringBuilder words = new StringBuilder();
        for (char c : san.toCharArray()) {
            int piece = "KQRBN".indexOf(c);
            String word = piece >= 0 ? new String[]{"king", "queen", "rook", "bishop", "knight"}[piece]
                    : c == 'x' ? "takes" : c == '+' ? "check" : c == '#' ? "checkmate" : c == '=' ? "promotes to" : null;
            if (word != null)
                words.append(' ').append(word).append(' ');
            else
                words.append(c);
        }
        return words.toString().trim().replaceAll("\\s+", " ");
    }
}
