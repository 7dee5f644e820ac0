// Stand-in for the chess library's move (not served here): a move in UCI form, e.g. "e2e4", "e7e8q".
package chess;

import io.github.wolfraam.chessgame.board.PieceType;
import io.github.wolfraam.chessgame.board.Square;

/**
 * Converts a UCI move string to a chessgame move; any promotion letter other than r, b or n
 * becomes a queen.
 */
public class Move {
    public final String uci;

    public Move(String uci) {
        this.uci = uci;
    }

    public io.github.wolfraam.chessgame.move.Move toMove() {
        Square from = Square.valueOf(uci.substring(0, 2).toUpperCase());
        Square to = Square.valueOf(uci.substring(2, 4).toUpperCase());
        if (uci.length() < 5) return new io.github.wolfraam.chessgame.move.Move(from, to);
        switch (uci.charAt(4)) {
            case 'r': return new io.github.wolfraam.chessgame.move.Move(from, to, PieceType.ROOK);
            case 'b': return new io.github.wolfraam.chessgame.move.Move(from, to, PieceType.BISHOP);
            case 'n': return new io.github.wolfraam.chessgame.move.Move(from, to, PieceType.KNIGHT);
            default: return new io.github.wolfraam.chessgame.move.Move(from, to, PieceType.QUEEN);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Move && ((Move) o).uci.equals(uci);
    }

    @Override
    public int hashCode() {
        return uci.hashCode();
    }
}
