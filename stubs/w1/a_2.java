// Stand-in for the chess library's move (obfuscated name, not served here): a move in UCI form, e.g. "e2e4", "e7e8q".
package w1;

import io.github.wolfraam.chessgame.board.PieceType;
import io.github.wolfraam.chessgame.board.Square;
import io.github.wolfraam.chessgame.move.Move;

public class a_2 {
    public final String uci;

    public a_2(String uci) {
        this.uci = uci;
    }

    public Move toMove() {
        Square from = Square.valueOf(uci.substring(0, 2).toUpperCase());
        Square to = Square.valueOf(uci.substring(2, 4).toUpperCase());
        if (uci.length() < 5) return new Move(from, to);
        switch (uci.charAt(4)) {
            case 'r': return new Move(from, to, PieceType.ROOK);
            case 'b': return new Move(from, to, PieceType.BISHOP);
            case 'n': return new Move(from, to, PieceType.KNIGHT);
            default: return new Move(from, to, PieceType.QUEEN);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && ((a_2) o).uci.equals(uci);
    }

    @Override
    public int hashCode() {
        return uci.hashCode();
    }
}
