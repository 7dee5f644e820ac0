// Stand-in for the chess library's board (not served here); the rules come from io.github.wolfraam:chessgame.
package chess;

import io.github.wolfraam.chessgame.ChessGame;

import java.util.List;

public class Board {
    private ChessGame game;

    public Board(String fen) {
        game = new ChessGame(fen);
    }

    /** Plays the move if it is legal (forward), or takes it back if it was the last one played; false if neither. */
    public boolean play(Move move, boolean forward) {
        io.github.wolfraam.chessgame.move.Move m = move.toMove();
        if (forward) {
            if (!game.isLegalMove(m)) return false;
            game.playMove(m);
            return true;
        }
        List<io.github.wolfraam.chessgame.move.Move> played = game.getMoves();
        if (played.isEmpty() || !played.get(played.size() - 1).equals(m)) return false;
        game = game.getSubset(played.size() - 1);
        return true;
    }

    public String getFen() {
        return game.getFen();
    }
}
