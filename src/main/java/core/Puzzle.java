package core;

import java.util.ArrayList;
import java.util.List;

import chess.Board;
import chess.Move;

/**
 * A task being solved: the board, the solution (the answer's moves: player, reply, player, ...)
 * and the moves made so far. moveNumber counts the player's moves from 1.
 */
public class Puzzle {
    public final long taskId;
    public final Board board;
    public final List<Move> solution = new ArrayList<>();
    public final List<Move> moves = new ArrayList<>();
    public int moveNumber = 1;
    public String fromCell = "";

    // Rebuilt at a step: the moves of the solution before that step are made again
    public Puzzle(int step, long taskId, String fen, String answer) {
        this.taskId = taskId;
        board = new Board(fen);
        for (String m : answer.trim().split("\\s+"))
            if (!m.isEmpty()) solution.add(new Move(m));
        for (int i = 0; i < (step - 1) * 2 && i + 1 < solution.size(); i++) {
            board.play(solution.get(i), true);
            moves.add(solution.get(i));
        }
        moveNumber = moves.size() / 2 + 1;
    }

    // The player's move the solution expects now, or null past its end
    public Move expected() {
        int i = (moveNumber - 1) * 2;
        return i < solution.size() ? solution.get(i) : null;
    }

    // The reply to the expected move, or null when that move ends the task
    public Move reply() {
        int i = (moveNumber - 1) * 2 + 1;
        return i < solution.size() ? solution.get(i) : null;
    }

    // Rows of a FEN from rank 8 down, '.' for an empty square
    public static String[] rowsOf(String fen) {
        String[] ranks = fen.split(" ")[0].split("/");
        String[] rows = new String[8];
        for (int r = 0; r < 8; r++) {
            StringBuilder sb = new StringBuilder();
            for (char c : (r < ranks.length ? ranks[r] : "").toCharArray()) {
                if (Character.isDigit(c)) for (int k = c - '0'; k > 0; k--) sb.append('.');
                else sb.append(c);
            }
            while (sb.length() < 8) sb.append('.');
            rows[r] = sb.substring(0, 8);
        }
        return rows;
    }

    // Board cell key ("" + col + row, row 0 = rank 8) of a square such as "e2"
    public static String cellOf(String square) {
        return "" + (square.charAt(0) - 'a') + ('8' - square.charAt(1));
    }

    public static String squareOf(String cell) {
        return "" + (char) ('a' + cell.charAt(0) - '0') + (char) ('8' - (cell.charAt(1) - '0'));
    }
}
