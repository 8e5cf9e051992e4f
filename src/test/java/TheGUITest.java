/*
 * Builds TheGUI windows in this JVM and drives them by dispatching AWT events or by setting the
 * static TICB2K.clinput, which clicks write and the server and client threads read as a typed
 * command. movesList reads the window's first component, and window and waitForList poll every 20
 * ms for up to 500 tries, about 10 seconds. After each test all displayable frames are disposed.
 */
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.*;

//the windows, in this VM: they need an X display
public class TheGUITest
{
    //a window disposed twice, once all are gone, waits for an event thread that AWT has ended
    @After
    public void closeTheWindows()
    {
        for(Frame f : Frame.getFrames()) if(f.isDisplayable()) f.dispose();
    }

    private static String movesList(TheGUI gui)
    { return ((TextArea)gui.getComponent(0)).getText(); }

    private static void click(TheGUI gui, int x, int y)
    { gui.dispatchEvent(new MouseEvent(gui, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)); }

    @Test
    public void movesListShowsMovesCapturesAndCastling()
    {
        TheChessBoard board = new TheChessBoard();
        // The 5000 given here shows up right after the move in the command the clicks build.
        TheGUI gui = new TheGUI("test", board, 5000, true);
        for(String m : new String[]{"e2e4","d7d5","e4d5","g8f6","g1f3","b8c6","f1c4","a7a6","e1g1"})
        {
          board.makeMove((m+"!").toCharArray());
          // The board move comes first, then the list entry; the list shows piece, from, '-' or
          // 'x', to, two moves per line split by "  |  ", and castling as "0-0".
          gui.addToMovesList(m);
        }
        String list = movesList(gui);
        assertTrue(list, list.contains("\nPe2-e4  |  Pd7-d5\nPe4xd5  |  Ng8-f6\n"));
        assertTrue(list, list.endsWith("\n0-0"));
    }

    @Test
    public void twoClicksMakeAMoveOnTheBoardAsShown()
    {
        TheGUI gui = new TheGUI("test", new TheChessBoard(), 5000, true);
        TICB2K.clinput = "";
        // Squares are 50 px apart: x 275 is file e, y 395 rank 2 and y 295 rank 4, so the next two
        // clicks give e2e4.
        click(gui, 450, 395);                  //the board's right edge line, off the board
        click(gui, 275, 395);
        click(gui, 275, 295);
        assertEquals("mm e2e45000", TICB2K.clinput);
        MenuItem rotate = gui.getMenuBar().getMenu(3).getItem(0);
        // The first item of the fourth menu, fired with command "rb", rotates the view, so the
        // same clicks then give d7d5.
        rotate.dispatchEvent(new ActionEvent(rotate, ActionEvent.ACTION_PERFORMED, "rb"));
        click(gui, 275, 395);
        click(gui, 275, 295);
        assertEquals("mm d7d55000", TICB2K.clinput);
    }

    @Test
    public void theXButtonClosesTheWindow()
    {
        TheGUI gui = new TheGUI("test", new TheChessBoard(), 5000, false);
        // A closing event alone disposes the window.
        gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
        assertFalse(gui.isDisplayable());
    }

    //a server and a client of this VM: only the server picks up tbm, fwm and lg
    @Test
    public void forwardShowsTheMoveAlikeOnBothLists() throws Exception
    {
        File file = File.createTempFile("game", ".sav");
        file.deleteOnExit();
        TheChessBoard game = new TheChessBoard();
        for(String m : new String[]{"e2e4","e7e5","d2d4","e5d4"}) game.makeMove((m+"!").toCharArray());
        game.saveMovesList(file.getPath());
        int port;
        try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        //the server's output tells when it has sent the loaded game
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(printed, true));
        TICB2K.clinput = "";
        // Both threads run in this JVM, so one clinput value is seen by both, and only the server
        // acts on tbm, fwm and lg.
        new TheServer(port).start();
        new TheClient("127.0.0.1", port).start();
        TheGUI server = window("Server on port "+port), client = window("Client on port "+port);
        // Stands for typing "lg" with the save file's path at the console.
        TICB2K.clinput = "lg "+file.getPath();
        String loaded = waitForList(client, "e5d4P");
        // Waits up to 10 seconds for the client's sync to be printed, then restores System.out.
        for(int i=0; i<500 && !printed.toString().contains("Client: *sync*"); i++) Thread.sleep(20);
        System.setOut(out);
        assertEquals(loaded, movesList(server));
        TICB2K.clinput = "tbm";
        // After the take back, the client's list ends in the entries' network form.
        waitForList(client, "e2e4! | e7e5!\nd2d4!");
        TICB2K.clinput = "fwm";
        String forward = waitForList(client, "Pe5xd4");
        assertEquals(movesList(server), forward);
        TICB2K.clinput = "tbm";
        waitForList(client, "\nd2d4! ");
        TICB2K.clinput = "tbm";
        String back = waitForList(client, "\ne2e4! | e7e5!");
        assertEquals(movesList(server), back);
        TICB2K.clinput = "closec";
        // Waits up to 10 seconds for closec to close the client window.
        for(int i=0; i<500 && client.isDisplayable(); i++) Thread.sleep(20);
    }

    private static TheGUI window(String title) throws InterruptedException
    {
        for(int i=0; i<500; i++, Thread.sleep(20))
          for(Frame f : Frame.getFrames())
            if(f.isDisplayable() && f.getTitle().endsWith(title)) return (TheGUI)f;
        throw new AssertionError("no window "+title);
    }

    private static String waitForList(TheGUI gui, String end) throws InterruptedException
    {
        for(int i=0; i<500; i++, Thread.sleep(20))
          if(movesList(gui).endsWith(end)) return movesList(gui);
        throw new AssertionError("the moves list does not end with "+end+":\n"+movesList(gui));
    }
}
