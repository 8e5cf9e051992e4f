/*
 * Serves one connected chess client on its own thread: it first sends the whole moves list over an
 * object stream, then loops, polling the shared static TICB2K.clinput for console commands and the
 * socket reader for client messages. Most command branches fire only when clinput holds a String
 * object different from prevClinput, compared by reference, and their port-suffixed forms must end
 * with this socket's local port. Text and serialized lists share the socket's single output
 * stream. Moves travel as "mm " plus four characters and are confirmed with "mack#", and a
 * received "*sync*" makes this side resend its list. The loop ends on quit, closec, cls for this
 * port or the client's closing message, and the socket and streams are then closed.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * The console side reaches this thread through TICB2K.clinput, which run reads and sometimes
 * rewrites to mark a command as handled.
 */
public class TheServer2 extends Thread {
    private Socket mySocket = null;
    /**
     * Each read takes at most 1024 characters, and received is built from just the count read.
     */
    private char[] charBuffer = new char[1024];
    private int readChar = 0;
    /**
     * Checked at the loop top, so "*Closing connection..." from the client ends the loop, and
     * again at shutdown, so that text is not echoed back.
     */
    private String received = "";
    /**
     * Holds the last clinput object this thread handled; since commands are compared with != on
     * references, the starting literal only has to be a different object from any later command.
     */
    private String prevClinput = "###";
    /**
     * Last move text sent, "mm " plus four characters and maybe a port, kept so a later "mack#"
     * applies that same move here.
     */
    private String move;
    private char[] moveArray;
    private TheChessBoard myChessBoard;
    private TheGUI myGUI;

    public TheServer2(Socket Socket, TheChessBoard chessBoard, TheGUI GUI) {
        mySocket = Socket;
        myChessBoard = chessBoard;
        myGUI = GUI;
    }

    public void run() {
        OutputStreamWriter theOutputStream;
        InputStreamReader theInputStream;
        ObjectOutputStream ObjectOut;

        try {
            // The writer and the ObjectOutputStream both wrap the socket's output stream, so text
            // messages and serialized lists are interleaved on one connection, each flushed right
            // after writing.
            theOutputStream = new OutputStreamWriter(mySocket.getOutputStream());
            theInputStream = new InputStreamReader(mySocket.getInputStream());
            ObjectOut = new ObjectOutputStream(mySocket.getOutputStream());

            // Bei Verbindungsaufbau die aktuelle Zugliste senden
            // reset() clears the stream's record of written objects. Without it, later writeObject
            // calls on the same list would send only a back-reference, not the current moves. It
            // goes before each writeObject: its marker byte is then read by the client's
            // ObjectInputStream with the object, not by the client's text reader as a message.
            ObjectOut.reset();
            // The list goes out before any text, so the client starts from this side's game state.
            ObjectOut.writeObject(myChessBoard.getMovesList());
            ObjectOut.flush();


            // Schleife: Eingabe verarbeiten und auf Daten vom Client warten
            while (true) {
                // Ende der Schleife bei Verbindungsende
                if (TICB2K.clinput.equals("quit") || TICB2K.clinput.equals("closec") || received.equals("*Closing connection...") || (TICB2K.clinput.startsWith("cls") && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))) {
                    break;
                }

                // Letzten Zug an Client weiterleiten
                if (prevClinput != TICB2K.clinput && TICB2K.clinput.equals("mm"+Integer.toString(mySocket.getLocalPort()))) {

                    // The newest list entry is read as a char array whose first four characters
                    // are the move.
                    moveArray = (char[])myChessBoard.getMovesList().getLast();

                    move = "mm ";
                    // Characters e,2,e,4 on port 5000 give "mm e2e45000"; its characters 3 to 6
                    // are the move, the same slice the mack# and mm handlers below take.
                    for (int i = 0; i <= 3; i++) {
                        move = move + moveArray[i];
                    }
                    move = move + Integer.toString(mySocket.getLocalPort());

                    System.out.println("Forwarding move to other client...");

                    theOutputStream.write(move);
                    theOutputStream.flush();

                    System.out.println("Move sent. Waiting for reply...");
                    prevClinput = TICB2K.clinput;
                }

                // Neues Spiel
                if ((TICB2K.clinput.equals("ng") && prevClinput != TICB2K.clinput) || (TICB2K.clinput.startsWith("ng") && prevClinput != TICB2K.clinput && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))) {
                    // The board and GUI list are reset only when the moves list has more than one
                    // entry; either way the command text is forwarded to the client unchanged.
                    if (myChessBoard.getMovesList().size() > 1) {
                        myChessBoard.Init();
                        myGUI.clearMovesList();
                        myGUI.repaint();
                        System.out.println("new game started");
                        myChessBoard.printBoard();
                    }

                    System.out.println("contacting client...");
                    theOutputStream.write(TICB2K.clinput);
                    theOutputStream.flush();
                    System.out.println("done");

                    prevClinput = TICB2K.clinput;

                }
                
                // pb, emchk, dmchk and rb act only on the local board and GUI and send nothing to
                // the client.
                if (TICB2K.clinput.equals("pb") && prevClinput != TICB2K.clinput) {
                    myChessBoard.printBoard();
                    prevClinput = TICB2K.clinput;
                }

                if (TICB2K.clinput.equals("emchk") && prevClinput != TICB2K.clinput) {
                    myChessBoard.enableMoveChecker();
                    prevClinput = TICB2K.clinput;
                }

                if (TICB2K.clinput.equals("dmchk") && prevClinput != TICB2K.clinput) {
                    myChessBoard.disableMoveChecker();
                    prevClinput = TICB2K.clinput;
                }

                if (TICB2K.clinput.equals("rb") && prevClinput != TICB2K.clinput) {
                    myChessBoard.rotateBoard();
                    myGUI.repaint();
                    System.out.println("board rotated");
                    prevClinput = TICB2K.clinput;
                }

                // Zug an Client senden
                if ((TICB2K.clinput.startsWith("mm") && prevClinput != TICB2K.clinput && TICB2K.clinput.length() == 7) || (TICB2K.clinput.startsWith("mm") && prevClinput != TICB2K.clinput && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))) {
                    // The lock is taken on the String object clinput holds on entry, and clinput
                    // is replaced inside the block.
                    synchronized (TICB2K.clinput) {
                        move = TICB2K.clinput;

                        theOutputStream.write(TICB2K.clinput);
                        theOutputStream.flush();

                        System.out.println("Move sent. Waiting for reply...");
                        // Storing this same new object in prevClinput means neither this branch
                        // nor the forwarding branch matches it again in this thread.
                        TICB2K.clinput = "mm"+Integer.toString(mySocket.getLocalPort());
                        prevClinput = TICB2K.clinput;
                    }

                }

                // Nachricht (Eingabe) an Client senden
                if (TICB2K.clinput.endsWith("*send*") && prevClinput != TICB2K.clinput) {
                    // The trailing six-character "*send*" marker is cut off, so "hello*send*"
                    // sends "hello".
                    theOutputStream.write(TICB2K.clinput, 0, TICB2K.clinput.length() - 6);
                    theOutputStream.flush();
                    prevClinput = TICB2K.clinput;
                }

                //takeBackMove
                if ((TICB2K.clinput.equals("tbm") && prevClinput != TICB2K.clinput) || (TICB2K.clinput.startsWith("tbm") && prevClinput != TICB2K.clinput && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))) {
                    synchronized (TICB2K.clinput) {
                        // The "tbmd" marker written below also starts with "tbm" and ends with the
                        // port, so this check keeps a takeback from repeating on it.
                        if (!TICB2K.clinput.startsWith("tbmd")) {
                            // The GUI entry and the board step are both undone locally before
                            // "tbmd" tells the client.
                            myGUI.removeLastMoveFromMovesList();
                            myChessBoard.takeBack();
                            myGUI.repaint();

                            theOutputStream.write("tbmd");
                            theOutputStream.flush();
                            TICB2K.clinput = "tbmd"+Integer.toString(mySocket.getLocalPort());
                            prevClinput = TICB2K.clinput;

                        }
                    }
                }

                //forwardMove
                if ((TICB2K.clinput.equals("fwm") && prevClinput != TICB2K.clinput) || (TICB2K.clinput.startsWith("fwm") && prevClinput != TICB2K.clinput && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))){
                    synchronized (TICB2K.clinput) {
                        // Same scheme as takeback in the other direction: redo the board step,
                        // show the first four characters of the new last entry in the GUI list,
                        // send "fwmd", and let "fwmd" plus the port block repeats.
                        if (!TICB2K.clinput.startsWith("fwmd")) {
                            myChessBoard.redo();
                            myGUI.addToMovesList(new String((char[])myChessBoard.getMovesList().getLast(), 0, 4));
                            myGUI.repaint();

                            theOutputStream.write("fwmd");
                            theOutputStream.flush();
                            TICB2K.clinput = "fwmd"+Integer.toString(mySocket.getLocalPort());
                            prevClinput = TICB2K.clinput;
                        }
                    }
                }

                //saveGame
                if ((TICB2K.clinput.startsWith("sg") && TICB2K.clinput.lastIndexOf(" ") < 4) || (TICB2K.clinput.startsWith("sg") && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))) {
                    synchronized (TICB2K.clinput) {
                        // With no space after index 3, everything after "sg " is the file name;
                        // "sg" alone gives an empty name, which saving reports as an error.
                        // Otherwise the last space starts the port suffix. Example: "sg game.txt
                        // 5000" saves to "game.txt".
                        if (TICB2K.clinput.lastIndexOf(" ") < 4) {
                            System.out.println("Saving game to file: " + TICB2K.clinput.substring(Math.min(3, TICB2K.clinput.length())));
                            myChessBoard.saveMovesList(TICB2K.clinput.substring(Math.min(3, TICB2K.clinput.length())));
                        } else {
                            System.out.println("Saving game to file: " + TICB2K.clinput.substring(3, TICB2K.clinput.lastIndexOf(" ")));
                            myChessBoard.saveMovesList(TICB2K.clinput.substring(3, TICB2K.clinput.lastIndexOf(" ")));
                        }
                        System.out.println("Done.");
                        TICB2K.clinput = "";
                        prevClinput = TICB2K.clinput;
                    }
                }

                //loadGame
                if ((TICB2K.clinput.startsWith("lg") && prevClinput != TICB2K.clinput && TICB2K.clinput.lastIndexOf(" ") < 4) || (TICB2K.clinput.startsWith("lg") && prevClinput != TICB2K.clinput && TICB2K.clinput.endsWith(Integer.toString(mySocket.getLocalPort())))) {
                    synchronized (TICB2K.clinput) {
                        // "lg" or "lg " with no name skips loading, but "*sync*" is still sent to
                        // the client.
                        if (TICB2K.clinput.length() > 3) {
                            if (TICB2K.clinput.lastIndexOf(" ") < 4) {
                                System.out.println("Loading game from file: " + TICB2K.clinput.substring(3));
                                myChessBoard.loadMovesList(TICB2K.clinput.substring(3));
                            } else {
                                System.out.println("Loading game from file: " + TICB2K.clinput.substring(3, TICB2K.clinput.lastIndexOf(" ")));
                                myChessBoard.loadMovesList(TICB2K.clinput.substring(3, TICB2K.clinput.lastIndexOf(" ")));
                            }
                            myGUI.restoreMovesList();
                            myGUI.repaint();
                            System.out.println("Done.");
                        }
                        System.out.println("Synchronize with client...");
                        theOutputStream.write("*sync*");
                        theOutputStream.flush();
                        // Storing "lg " in both clinput and prevClinput marks the load as handled,
                        // so the next pass does not load again.
                        TICB2K.clinput = "lg ";
                        prevClinput = TICB2K.clinput;
                    }
                }

                // Daten vom Client lesen
                if (theInputStream.ready() == true) {
                    // Daten lesen
                    readChar = theInputStream.read(charBuffer);

                    // -1 marks the end of the stream, and nothing is processed on that pass.
                    if (readChar != -1) {

                        //Eingelesene Daten in einen String kopieren
                        received = new String(charBuffer, 0, readChar);

                        // The length check keeps substring(3,7) in range; the four move characters
                        // plus "!" are applied to this board.
                        if (received.equals("mack#") && move != null && move.length() >= 7) {
                            System.out.println("Move successfully transmitted.");
                            myChessBoard.makeMove((move.substring(3, 7)+"!").toCharArray());
                            // The client has made the move already. If this board refused it, the
                            // moves list is sent again to undo it there.
                            if (myChessBoard.moveInfo.equals("err")) {
                                theOutputStream.write("*sync*");
                                theOutputStream.flush();
                            }
                            myGUI.addToMovesList(move.substring(3, 7));
                            myGUI.repaint();
                        }

                        // An opponent move arrives as "mm " plus four characters; shorter text
                        // starting with "mm" skips this branch and is only printed below.
                        if (received.startsWith("mm") && received.length() >= 7) {
                            System.out.println("Opponents move: "+ received.substring(3, 7));
                            // The opponent's move is tried on this board first, and the
                            // acknowledgement goes out only when the board took it.
                            myChessBoard.makeMove((received.substring(3, 7)+"!").toCharArray());
                            if (!myChessBoard.moveInfo.equals("err")) {
                                theOutputStream.write("mack#");
                                theOutputStream.flush();
                            }
                            myChessBoard.printBoard();
                            myGUI.addToMovesList(received.substring(3, 7));
                            myGUI.repaint();
                        }
                        if (received.equals("*sync*")) {
                            try{
                                ObjectOut.reset();
                                ObjectOut.writeObject(myChessBoard.getMovesList());
                                ObjectOut.flush();
                            } catch (IOException e) {
                                    System.out.println("An error occured during sync. Game has not been transmitted. Error: " + e);
                            } finally {
                                // Runs whether or not the write failed, so most command branches
                                // then skip whatever clinput held at that moment.
                                prevClinput = TICB2K.clinput;
                                System.out.println("Done.");
                            }
                        }
                        // Erhaltene Daten verarbeiten: Client hat Testsignal geschickt?
                        if (received.startsWith("testc")) {
                            // Text from index 7 on is printed as the client's name; Math.min turns
                            // a shorter message into an empty name instead of an exception.
                            System.out.println("The Client " + received.substring(Math.min(7, received.length())) + " has sent the test signal.");
                            // The prefix is 23 characters, so the count covers it plus the whole
                            // of TICB2K.name.
                            theOutputStream.write("*test signal received* " + TICB2K.name, 0, (23 + TICB2K.name.length())); // Antwort sofort zurücksenden
                            theOutputStream.flush();
                        } else {
                            System.out.println("\nClient: " + received);                   // ansonsten Text anzeigen
                        }
                        System.out.print("ready> ");
                    }
                }
            }

            // Wenn Clientverbindung abgebaut wurde, Output- und Inputstream schließen
            System.out.println("Closing connection to client " + mySocket.getInetAddress().getHostAddress() + "...");
            // The 22-character closing text is written whole, and only when the close began on
            // this side.
            if (!received.equals("*Closing connection...")) {
                theOutputStream.write("*Closing connection...", 0, 22);
                theOutputStream.flush();
            }
            // Both directions are shut down before the socket is closed, and the wrapping streams
            // are closed after it.
            mySocket.shutdownOutput();
            mySocket.shutdownInput();
            mySocket.close();
            theInputStream.close();
            theOutputStream.close();
            ObjectOut.close();
            System.out.println("Done");

        } catch (IOException e) {
            // Any I/O failure during setup or in the loop ends the thread here, skipping the
            // closing steps above.
            System.out.println("An error occured during connecting the client: " + e);
        }
    }

}
