/*
 * Tests TheChessBoard directly, handing it moves as char arrays ending in '!', the form the
 * network threads use. move makes one move and returns moveInfo: a piece letter plus '-' or 'x',
 * castling notation, or "err" for a refused move. printed captures System.out around a call, and
 * position is the printed board. Tests compare positions around moves, take backs, redo, save and
 * load and rotation, and probe the MoveChecker.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import org.junit.Test;
import static org.junit.Assert.*;

//the rules of the board, as the network threads use them: moves come in as "e2e4!"
public class TheChessBoardTest
{
    private TheChessBoard board = new TheChessBoard();

    //makes a move the way the program does and tells what the board wrote about it
    private String move(String move)
    {
        // "e2e4" becomes "e2e4!"; moveInfo is read after the call because makeMove returns nothing
        // used here.
        board.makeMove((move+"!").toCharArray());
        return board.moveInfo;
    }

    //what printBoard and the board's other output print
    private String printed(Runnable r)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush on; the finally puts the real System.out back even if r throws.
        System.setOut(new PrintStream(buffer, true));
        try { r.run(); }
        finally { System.setOut(out); }
        return buffer.toString();
    }

    private String position()
    { return printed(board::printBoard); }

    @Test
    public void movesAndCapturesTakeTurns()
    {
        String start = position();
        // Black moving first is refused and leaves the position unchanged.
        assertEquals("black may not move first", "err", move("e7e5"));
        assertEquals(start, position());
        assertEquals("P-", move("e2e4"));
        assertFalse(board.isItWhitesTurn());
        move("d7d5");
        assertEquals("Px", move("e4d5"));
        // The stored entry's fifth char, '!' when the move came in, now holds 'P'.
        assertEquals('P', ((char[])board.getMovesList().getLast())[4]);
        assertTrue(position().contains("5 -- -- -- wP --"));
    }

    @Test
    public void castlingMovesTheRookAndIsTakenBack()
    {
        // These moves clear b8, c8 and d8 for black and f1 and g1 for white, so both may castle.
        for(String m : new String[]{"e2e4","e7e5","g1f3","b8c6","f1c4","d7d6","c2c3","c8g4","d2d3","d8d7","c1e3"})
          move(m);
        // e8c8 castles queen side: the king goes to c8 and the rook to d8.
        assertEquals("0-0-0", move("e8c8"));
        assertTrue(position().contains("8 -- -- bK bR -- bB bN bR"));
        assertEquals("0-0", move("e1g1"));
        assertTrue(position().contains("1 wR wN -- wQ -- wR wK --"));
        // Taking back the castling puts both king and rook back on e1 and h1.
        board.takeBack();
        assertTrue(position().contains("1 wR wN -- wQ wK -- -- wR"));
    }

    @Test
    public void takeBackBringsTheCapturedPieceBackAndRedoCapturesAgain()
    {
        move("e2e4");
        move("d7d5");
        String before = position();
        move("e4d5");
        board.takeBack();
        assertEquals(before, position());
        assertTrue(board.isItWhitesTurn());
        board.redo();
        assertEquals("Px", board.moveInfo);
        assertTrue(position().contains("5 -- -- -- wP --"));
        // Four entries for three moves: the list starts with one entry before the moves, as the
        // walk list below also does.
        assertEquals(4, board.getMovesList().size());
        board.takeBack();
        move("d1h5");
        move("g8f6");
        board.redo();
        assertEquals("a move taken back is not redone after other moves", "err", board.moveInfo);
        // One taken back, then two made: 2 + 2 moves plus the leading entry gives 5, so nothing
        // was redone.
        assertEquals(5, board.getMovesList().size());
    }

    @Test
    public void aSavedGameLoadsBack() throws Exception
    {
        File file = File.createTempFile("game", ".sav");
        file.deleteOnExit();
        move("e2e4");
        move("d7d5");
        move("e4d5");
        board.saveMovesList(file.getPath());
        TheChessBoard loaded = new TheChessBoard();
        loaded.loadMovesList(file.getPath());
        assertEquals(position(), printed(loaded::printBoard));
        // Three moves were loaded, so black is to move.
        assertFalse(loaded.isItWhitesTurn());
        String said = printed(() -> loaded.loadMovesList(file.getPath()+".missing"));
        assertTrue(said.startsWith("An error occured during loading."));
        // After the failed load the board is back at the starting position, the same as a new
        // board.
        assertEquals(printed(new TheChessBoard()::printBoard), printed(loaded::printBoard));
    }

    @Test
    public void printingAndRotation()
    {
        String[] lines = position().split("\n");
        assertEquals("8 bR bN bB bQ bK bB bN bR", lines[1]);
        assertEquals("1 wR wN wB wQ wK wB wN wR", lines[8]);
        assertEquals("  A  B  C  D  E  F  G  H  ", lines[9]);
        board.rotateBoard();
        lines = position().split("\n");
        // Rotated, rank 1 is on top, read from h to a, which is why king and queen trade places.
        assertEquals("1 wR wN wB wK wQ wB wN wR", lines[1]);
        assertEquals("  H  G  F  E  D  C  B  A  ", lines[9]);
        //the window's bottom left square now shows h8, a black piece
        assertEquals(0xff000000, board.getPieceImage((byte)0,(byte)0).getRGB(25,25));
    }

    @Test
    public void moveCheckerKnowsThePieces()
    {
        // Enabling prints a notice; it is captured to keep it out of the test output.
        printed(board::enableMoveChecker);
        assertEquals("P-", move("e2e4"));           //pawn: two steps from the start rank
        assertEquals("P-", move("d7d5"));
        String before = position();
        // Each is refused: rook, queen and king blocked on the first rank, bishop through d2, a
        // knight step that is not one, a pawn moving back, a pawn moving diagonally with nothing
        // to take, and a pawn going two squares off its start rank.
        for(String m : new String[]{"a1a3","b1b3","c1e3","d1d3","e1e3","e4e3","a2b3","e4e6"})
          assertTrue(m, printed(() -> move(m)).contains("This move is illegal!"));
        assertEquals(before, position());
        assertTrue("a refused move keeps the turn", board.isItWhitesTurn());
        assertEquals("Px", move("e4d5"));           //pawn capture
        assertEquals("P-", move("c7c6"));           //black pawn: one step
        assertEquals("N-", move("g1f3"));           //knight onto an empty square
        assertEquals("B-", move("c8g4"));           //bishop along its diagonal
        assertEquals("B-", move("f1e2"));
        assertEquals("Qx", move("d8d5"));           //queen along the file, capturing
        assertEquals("R-", move("h1g1"));           //rook along the rank
        assertEquals("K-", move("e8d8"));           //king one step
        assertEquals("err", move("e2h5"));          //bishop: own knight in the way
        assertEquals("err", move("d1e1"));          //queen onto its own king
        assertEquals("K-", move("e1f1"));
    }

    @Test
    public void moveCheckerStopsAKingNextToTheOtherKing()
    {
        LinkedList<char[]> walk = new LinkedList<char[]>();
        // The list begins with the entry "TICB2K", then the moves in network form.
        walk.add("TICB2K".toCharArray());
        for(String m : new String[]{"e2e4","e7e5","e1e2","e8e7","e2e3","e7e6","e3d4","a7a6","d4d5"})
          walk.add((m+"!").toCharArray());
        // Set straight on the board, so these moves bypass the move checker, which is enabled only
        // afterwards.
        board.setMovesList(walk);
        printed(board::enableMoveChecker);
        // The white king stands on d5 and the black king on e6, with black to move.
        assertEquals("err", move("e6f6"));
    }
}
