// Stand-in for the chess library's board (obfuscated name, not served here); the rules come from io.github.wolfraam:chessgame.
package u1;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.move.Move;

import java.util.List;

import w1.a_2;

public class b_2 {
    private ChessGame game;

    public b_2(String fen) {
        game = new ChessGame(fen);
    }

    /** Makes the move if it is legal (make), or takes it back if it was the last one made; false if neither. */
    public boolean a(a_2 move, boolean make) {
        Move m = move.toMove();
        if (make) {
            if (!game.isLegalMove(m)) return false;
            game.playMove(m);
            return true;
        }
        List<Move> played = game.getMoves();
        if (played.isEmpty() || !played.get(played.size() - 1).equals(m)) return false;
        game = game.getSubset(played.size() - 1);
        return true;
    }

    /** The position as FEN. */
    public String e() {
        return game.getFen();
    }
}
