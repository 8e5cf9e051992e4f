/*
 * Runs the chess program as separate JVM processes, types console commands into each one and waits
 * for text in their merged output. A Program holds one process, a reader thread that copies its
 * output into a buffer with prompts removed, and a cursor. Each waitFor searches only past what
 * the previous call consumed, so the order of waits on one Program matters. connect starts a
 * server on a port found free and then a client that joins it, and move and assertBoards drive and
 * compare both sides. Every started process is kept in programs so the @After method can kill it
 * and print what it wrote.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.*;

//the program as a user runs it: copies of TICB2K started from the folder of the classes and the
//piece images, commands typed on their standard input and their output read back
public class TICB2KTest
{
    //a printed board ends its last line, the files' letters, with two spaces
    private static final String BOARD_END = "  \n";

    //one running copy of the program
    private static class Program
    {
        /**
         * The child JVM; stopPrograms kills it after each test.
         */
        private Process process;
        /**
         * Autoflush is on, so each println reaches the child at once.
         */
        private PrintWriter input;
        /**
         * The reader thread appends while the test thread searches and copies, and StringBuffer's
         * methods are synchronized.
         */
        private StringBuffer output = new StringBuffer();
        //what comes before this index has been waited for
        private int seen = 0;

        Program() throws IOException
        {
            // Uses the test's own java executable with the working directory as classpath, so the
            // test must run where the classes and images are; stderr is merged so error text can
            // be waited for too.
            process = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", ".", "TICB2K").redirectErrorStream(true).start();
            input = new PrintWriter(process.getOutputStream(), true);
            // Reads one char at a time until end of stream, so text becomes visible without
            // waiting for a line end.
            Thread reader = new Thread(() -> {
                try(Reader in = new InputStreamReader(process.getInputStream()))
                {
                    for(int c = in.read(); c != -1; c = in.read())
                    {
                      output.append((char)c);
                      //the console's prompts come at any place between the threads' lines: left out
                      if(output.length() >= 7 && output.substring(output.length()-7).equals("ready> ")) output.setLength(output.length()-7);
                    }
                }
                catch(IOException e) {}
            });
            // Daemon, so a reader still blocked on a child's stream does not keep the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
        }

        //a user reads the answer before typing on, and the program's threads mark a command as
        //handled only just after they answer it, so lines typed at once could be passed over
        void type(String line) throws InterruptedException
        {
            Thread.sleep(250);
            input.println(line);
        }

        //waits for the text after what was waited for before, and returns the output up to it
        String waitFor(String text) throws InterruptedException
        {
            int at;
            // Polls every 20 ms for at most 1000 tries, about 20 seconds, then fails showing the
            // output not yet consumed.
            for(int i=0; (at = output.indexOf(text, seen)) < 0; i++, Thread.sleep(20))
              if(i == 1000) fail("no \""+text+"\" after:\n"+output.substring(seen));
            // With seen 10 and text of length 5 found at 30, this returns chars 10 to 34 and moves
            // seen to 35, so the same text cannot match twice.
            String upTo = output.substring(seen, at+text.length());
            seen = at+text.length();
            return upTo;
        }

        //the board as the program prints it on pb
        String board() throws InterruptedException
        {
            type("pb");
            // split drops the trailing empty string after "  \n", so the last 9 lines are ranks 8
            // to 1 and the letters line; earlier text such as the command's echo is dropped.
            String[] lines = waitFor(BOARD_END).split("\n");
            return String.join("\n", java.util.Arrays.copyOfRange(lines, lines.length-9, lines.length));
        }
    }

    private ArrayList<Program> programs = new ArrayList<Program>();
    /**
     * Set by connect, or directly by tests that need only one side.
     */
    private Program server, client;
    private int port;

    //what the programs printed goes to the test's output file, where a failure can be read
    @After
    public void stopPrograms()
    {
        for(Program p : programs)
        {
          // Does not wait for the process to end, so the output printed next is what the reader
          // had collected by then.
          p.process.destroyForcibly();
          System.out.println("----\n"+p.output);
        }
    }

    private Program start() throws Exception
    {
        Program p = new Program();
        programs.add(p);
        // Waiting for the startup banner means the console is reading before the first command is
        // typed.
        p.waitFor("The command line interpreter");
        return p;
    }

    private static int freePort() throws IOException
    {
        // Binding port 0 lets the system pick an unused port; the socket is closed again before
        // the number is returned.
        try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private Program connectClient() throws Exception
    {
        Program c = start();
        c.type("stc 127.0.0.1 "+port);
        c.waitFor("Client connected to Server!");
        // Also consumes the server's connection notice, so later waits on the server start after
        // it.
        server.waitFor("The following client has connected to this computer:");
        return c;
    }

    private void connect() throws Exception
    {
        port = freePort();
        server = start();
        // The server must be listening before connectClient tries to join it.
        server.type("sts "+port);
        server.waitFor("Server started. Listening on port "+port+"...");
        client = connectClient();
    }

    //one side types the move, and both have made it when the mover has its acknowledgement
    private static void move(Program mover, Program other, String move) throws InterruptedException
    {
        mover.type("mm "+move);
        // Only the first four chars are matched, since a move may carry extra text after it, as in
        // "e4d5 "+port.
        other.waitFor("Opponents move: "+move.substring(0,4));
        // Consumes the board the receiving side prints, so its next board() call does not match
        // this older board.
        other.waitFor(BOARD_END);
        mover.waitFor("Move successfully transmitted.");
    }

    //both sides print the position
    private void assertBoards(String position) throws InterruptedException
    {
        // Server first, then client; each types pb and waits for its own board.
        assertEquals(position, server.board());
        assertEquals(position, client.board());
    }

    @Test
    public void helpListsTheCommands() throws Exception
    {
        Program p = start();
        p.type("help");
        p.waitFor("commands:");
        // This is the last line of the list, so waiting for it means the whole help text arrived.
        p.waitFor("quit                       == quits the program");
    }

    @Test
    public void myIPShowsTheAddress() throws Exception
    {
        Program p = start();
        p.type("myIP");
        // Expects the same address this JVM gets for the local host.
        p.waitFor("current IP of this computer: "+InetAddress.getLocalHost().getHostAddress());
    }

    @Test
    public void infoShowsTheProgram() throws Exception
    {
        Program p = start();
        p.type("info");
        p.waitFor("The Internet ChessBoard 2000  V1.1 alpha     (c) 2002-2005 by Max Example");
        p.waitFor("This program is freeware!");
    }

    @Test
    public void serverStartsWithThePieceImages() throws Exception
    {
        port = freePort();
        server = start();
        // Without a port the server refuses to start; a second attempt with a port then works from
        // the same console.
        server.type("sts");
        server.waitFor("The server could not be started: ");
        server.type("sts "+port);
        server.waitFor("Server started. Listening on port "+port+"...");
        server.type("help");
        // All text between the start message and the help header must be free of the piece image
        // error.
        assertFalse(server.waitFor("commands:").contains("Error while reading piece images"));
    }

    @Test
    public void clientGetsTheCurrentGameAndNoStrayText() throws Exception
    {
        connect();
        // The move is made before the second client joins, so that client must receive the game
        // already played.
        move(client, server, "e2e4");
        Program second = connectClient();
        assertEquals(client.board(), second.board());
        //all the server sent as text has been read when the client closes on the server's word
        server.type("cls "+port);
        second.waitFor("Closing connection to server");
        // The second client's output, given as the failure message, must contain no chat text
        // beginning "Server: y".
        assertFalse(second.output.toString(), second.output.toString().contains("Server: y"));
    }

    @Test
    public void clientSaysWhenTheServerIsNotThere() throws Exception
    {
        Program p = start();
        // Without a port the client refuses to start; with a free port that nobody listens on,
        // connecting fails instead.
        p.type("stc 127.0.0.1");
        p.waitFor("The client could not be started: ");
        p.type("stc 127.0.0.1 "+freePort());
        p.waitFor("An error occured during connecting the server: ");
    }

    @Test
    public void chatGoesBothWays() throws Exception
    {
        connect();
        server.type("hello client");
        // A chat line shows the sender, the text, three spaces and the sender's name between "++"
        // marks, empty while no name is set.
        client.waitFor("Server: hello client   ++");
        client.type("hello server");
        server.waitFor("Client: hello server   ++");
    }

    @Test
    public void setNameNamesTheChat() throws Exception
    {
        connect();
        client.type("setName");
        // setName with no argument sets an empty name, echoed as "++++".
        client.waitFor("set player name to ++++");
        client.type("setName Anna");
        client.waitFor("set player name to ++Anna++");
        client.type("hello");
        server.waitFor("Client: hello   ++Anna++");
    }

    @Test
    public void testSignalIsAnsweredWithTheName() throws Exception
    {
        connect();
        server.type("setName Bob");
        server.waitFor("set player name to ++Bob++");
        client.type("testc");
        server.waitFor("has sent the test signal.");
        // The server reports the signal, and the client gets an answer carrying the server's name.
        client.waitFor("Server: *test signal received* ++Bob++");
    }

    @Test
    public void movesCapturesAndCastlingAreMadeOnBothBoards() throws Exception
    {
        connect();
        move(server, client, "e2e4");
        move(client, server, "d7d5");
        // The move text is followed by the port; move() matches the receiving side on "e4d5" only.
        move(server, client, "e4d5 "+port);
        move(client, server, "g8f6");
        move(server, client, "g1f3");
        move(client, server, "b8c6");
        move(server, client, "f1c4");
        move(client, server, "a7a6");
        // e1g1 castles king side for white; the rank 1 check below shows the rook moved from h1 to
        // f1.
        move(server, client, "e1g1");
        String board = server.board();
        assertEquals(board, client.board());
        assertTrue(board, board.contains("5 -- -- -- wP --"));
        assertTrue(board, board.contains("1 wR wN wB wQ -- wR wK --"));
    }

    //a slow server: what the client types before the acknowledgement does not change its move
    @Test
    public void clientMakesItsMoveWhenTheAcknowledgementComesLate() throws Exception
    {
        // The test's own socket plays the server's part, so it controls when the acknowledgement
        // is sent.
        try(ServerSocket peer = new ServerSocket(0))
        {
          client = start();
          client.type("stc 127.0.0.1 "+peer.getLocalPort());
          try(java.net.Socket s = peer.accept())
          {
            java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(s.getOutputStream());
            // The first thing written is the moves list of a new, unplayed board as one serialized
            // object.
            out.writeObject(new TheChessBoard().getMovesList());
            out.flush();
            client.type("mm e2e4");
            // Blocks until the client has sent 7 bytes for its move; their content is not checked.
            new java.io.DataInputStream(s.getInputStream()).readFully(new byte[7]);
            // The client's board is printed while the acknowledgement is still outstanding.
            client.board();
            // Raw bytes, with no object stream framing, send the acknowledgement.
            s.getOutputStream().write("mack#".getBytes());
            client.waitFor("Move successfully transmitted.");
            // The pawn stands on e4 once the late acknowledgement has arrived.
            assertTrue(client.board().contains("4 -- -- -- -- wP -- -- --"));
          }
        }
    }

    @Test
    public void rotatedBoardShowsBlackAtTheBottom() throws Exception
    {
        connect();
        client.type("rb");
        client.waitFor("board rotated");
        // Rotated, rank 8 is printed last with files from H to A.
        assertTrue(client.board().endsWith("8 bR bN bB bK bQ bB bN bR\n  H  G  F  E  D  C  B  A  "));
    }

    @Test
    public void newGameStartsBothBoardsAgain() throws Exception
    {
        connect();
        // Taken before any move, so it is the starting position both boards must return to.
        String start = client.board();
        move(server, client, "e2e4");
        server.type("ng");
        server.waitFor("new game started");
        client.waitFor("server has started a new game");
        assertBoards(start);
    }

    @Test
    public void savedGamesLoadOnBothBoards() throws Exception
    {
        // Files marked with deleteOnExit are deleted in reverse order of marking, so the two saves
        // go before the directory.
        File dir = java.nio.file.Files.createTempDirectory("ticb2k").toFile();
        dir.deleteOnExit();
        new File(dir, "server.sav").deleteOnExit();
        new File(dir, "client.sav").deleteOnExit();
        connect();
        // Saving without a path fails on both sides.
        server.type("sg");
        server.waitFor("An error occured during saving.");
        client.type("sg");
        client.waitFor("An error occured during saving.");
        // Loading a missing file fails, and the server still gets the client's sync reply
        // afterwards.
        server.type("lg "+dir+"/missing.sav");
        server.waitFor("An error occured during loading.");
        server.waitFor("Client: *sync*");
        move(server, client, "e2e4");
        move(client, server, "e7e5");
        // The position after two moves that both sides then save.
        String game = server.board();
        server.type("sg "+dir+"/server.sav");
        server.waitFor("Done.");
        client.type("sg "+dir+"/client.sav");
        client.waitFor("Done.");
        // This move makes the boards differ from the saved game until the load.
        move(server, client, "d2d4");
        server.type("lg "+dir+"/client.sav");
        server.waitFor("Client: *sync*");
        assertBoards(game);
        // Both sides wrote the same game, so the two files must be identical byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(dir, "server.sav").toPath()),
                          java.nio.file.Files.readAllBytes(new File(dir, "client.sav").toPath()));
        server.type("hello");
        client.waitFor("Server: hello");
        // Chat still works after the load, and no chat text beginning "Server: y" appeared on the
        // client.
        assertFalse(client.output.toString(), client.output.toString().contains("Server: y"));
    }

    @Test
    public void takeBackAndForwardOnBothBoards() throws Exception
    {
        connect();
        // Taking back on an empty game still reaches the client as "tbmd".
        server.type("tbm");
        client.waitFor("Server: tbmd");
        move(server, client, "e2e4");
        move(client, server, "d7d5");
        String before = server.board();
        // A capture, so the take back must also restore the captured black pawn on d5.
        move(server, client, "e4d5");
        String after = server.board();
        server.type("tbm");
        client.waitFor("Server: tbmd");
        assertBoards(before);
        server.type("fwm");
        client.waitFor("Server: fwmd");
        assertBoards(after);
    }

    @Test
    public void moveCheckerRefusesIllegalMovesOnBothBoards() throws Exception
    {
        connect();
        server.type("emchk");
        server.waitFor("The MoveChecker has been enabled.");
        move(server, client, "e2e4");
        move(client, server, "e7e5");
        move(server, client, "g1f3");
        move(client, server, "b8c6");
        // The a1 rook is blocked by its own pawn on a2.
        server.type("mm a1a3");
        server.waitFor("This move is illegal!");
        server.waitFor("Client: *sync*");
        // The client's text up to its sync line must not contain "emchk".
        assertFalse(client.waitFor("Server: *sync*").contains("emchk"));
        move(server, client, "f1c4");
        String before = server.board();
        // The black queen's path is blocked by the d7 pawn; the server refuses the move and
        // neither board changes.
        client.type("mm d8d6");
        server.waitFor("This move is illegal!");
        assertBoards(before);
        server.type("dmchk");
        server.waitFor("The MoveChecker has been disabled.");
    }

    @Test
    public void clsClosesTheServersConnection() throws Exception
    {
        connect();
        server.type("cls "+port);
        server.waitFor("Closing connection to client");
        client.waitFor("Closing connection to server");
    }

    @Test
    public void clcClosesTheClientsConnection() throws Exception
    {
        connect();
        client.type("clc "+port);
        client.waitFor("Closing connection to server");
        server.waitFor("Closing connection to client");
    }

    @Test
    public void closecClosesAllConnections() throws Exception
    {
        connect();
        Program second = connectClient();
        server.type("closec");
        client.waitFor("Closing connection to server");
        second.waitFor("Closing connection to server");
        //the server stops listening once past the connection it was waiting for
        connectClient();
        server.waitFor("Closing Server on port "+port);
    }

    @Test
    public void quitEndsTheServer() throws Exception
    {
        connect();
        server.type("quit");
        client.waitFor("Closing connection to server");
        // process.waitFor returns false if the server has not exited within 20 seconds.
        assertTrue(server.process.waitFor(20, TimeUnit.SECONDS));
    }
}
