//this client is a new Thread in order to listen on commands by users and sending and receiving data from the server connected too

public class TheClient extends Thread
{
    //holding socket, IP, in and output streams as well as a character buffer + counter
    private java.net.Socket theClientSocket = null;
    private String IP;
    private int port;
    private java.io.InputStreamReader theInputStream;
    private java.io.OutputStreamWriter theOutputStream;
    /**
     * One read fills at most 1024 chars, and each read is handled as one whole message.
     */
    private char[] charBuffer = new char[1024];
    private int readChar = 0;
    //two strings for processing the input to the client and the input from the server
    private String received = "";
    /**
     * Starts as "###" so the first command never matches. Commands are compared to it with !=
     * (reference identity), so a command runs again only when TICB2K.clinput gets a new String
     * object.
     */
    private String prevClinput = "###";
    //the last move sent to the server, made here when the server acknowledges it
    private String move;

    //a instance of a chessboard
    private TheChessBoard myChessBoard = new TheChessBoard();
    //the GUI to be displayed
    private TheGUI myGUI;

    //a ObjectInputStream to read the moves list sent by the server
    private java.io.ObjectInputStream ObjectIn;


    //Constructor setting some fields
    public TheClient(String ip,int Port)
    {
        // No connection is made here; run() opens the socket.
        IP = ip;
        port = Port;
    }

    //the main routine for this thread
    public void run()
    {
        try
        {
            //create the socket specified in the constructor and print testing output to user
            theClientSocket = new java.net.Socket(IP,port);
            System.out.println("\nClient connected to Server!\n");
            System.out.print("ready> ");
            //create the GUI
            myGUI = new TheGUI("The Internet ChessBoard 2000 - Client on port "+port,myChessBoard,port,false);
            //open Streams to socket
            theInputStream = new java.io.InputStreamReader(theClientSocket.getInputStream());
            theOutputStream = new java.io.OutputStreamWriter(theClientSocket.getOutputStream());
            //createe and read off the LinkedList of moves from server/other client
            ObjectIn = new java.io.ObjectInputStream(theClientSocket.getInputStream());
            //the moves list is a LinkedList of moves, only those classes are read from the stream
            ObjectIn.setObjectInputFilter(java.io.ObjectInputFilter.Config.createFilter("java.util.LinkedList;java.lang.*;!*"));
            // The first object on the stream must be the moves list. The filter only lets
            // LinkedList and java.lang classes through.
            myChessBoard.setMovesList( (java.util.LinkedList)ObjectIn.readObject() );
            myGUI.restoreMovesList();
            myGUI.repaint();

            // The loop ends on "quit", "closec", the server's closing message, or a "clc" command
            // ending with the remote port. It polls without blocking, because input is read only
            // when ready() is true.
            while((!TICB2K.clinput.equals("quit")) && (!TICB2K.clinput.equals("closec")) && (!received.equals("*Closing connection...")) && ( !( TICB2K.clinput.startsWith("clc") && TICB2K.clinput.endsWith(Integer.toString(theClientSocket.getPort())) ) ))
            {
                //loop while 'quit', 'closec' and connection codes are not recieved

                //read commands from user
                if(TICB2K.clinput.equals("pb") && prevClinput != TICB2K.clinput)
                {
                    //if "pb" (print board) then print the Chessboard to stdout
                    myChessBoard.printBoard();
                    prevClinput = TICB2K.clinput;
                }

                if(TICB2K.clinput.equals("rb") && prevClinput != TICB2K.clinput)
                {
                    //if "rb" (rotate board) then rotate the Chessboard and repaint the GUI
                    myChessBoard.rotateBoard();
                    myGUI.repaint();
                    System.out.println("board rotated");
                    prevClinput = TICB2K.clinput;
                }
                
                // Accepts the 7-char console form "mm e2e4" or the GUI form, which ends with this
                // client's port, e.g. "mm e2e45000".
                if((TICB2K.clinput.startsWith("mm") && prevClinput != TICB2K.clinput && TICB2K.clinput.length() == 7)||(TICB2K.clinput.startsWith("mm") && prevClinput != TICB2K.clinput && TICB2K.clinput.endsWith(Integer.toString(port))))
                {
                    //if mm (make move) then send the move to server 
                    move = TICB2K.clinput;
                    theOutputStream.write(TICB2K.clinput);
                    theOutputStream.flush();
                    System.out.println("Move sent. Waiting for reply...");
                    prevClinput = TICB2K.clinput;
                }

                // The second form skips the prevClinput check; clearing clinput below stops it
                // from saving over and over.
                if((TICB2K.clinput.startsWith("sg") && prevClinput != TICB2K.clinput && TICB2K.clinput.lastIndexOf(" ") < 4)||(TICB2K.clinput.startsWith("sg") && TICB2K.clinput.endsWith(Integer.toString(port))))
                {
                    //if sg (save game [with standard filename]) then save the game to file specified after "sg" in the input
                    synchronized(TICB2K.clinput)
                    {
                        // With no space after index 3, everything after "sg " is the file name;
                        // "sg" alone gives an empty name, which saving reports as an error.
                        // Otherwise the name runs up to the last space, e.g. "sg game.txt 5000"
                        // gives "game.txt".
                        if(TICB2K.clinput.lastIndexOf(" ") < 4)
                        {
                          System.out.println("Saving game to file: "+TICB2K.clinput.substring(Math.min(3, TICB2K.clinput.length())));
                          myChessBoard.saveMovesList(TICB2K.clinput.substring(Math.min(3, TICB2K.clinput.length())));
                        }
                        else
                        {
                          System.out.println("Saving game to file: "+TICB2K.clinput.substring(3,TICB2K.clinput.lastIndexOf(" ")));
                          myChessBoard.saveMovesList(TICB2K.clinput.substring(3,TICB2K.clinput.lastIndexOf(" ")));
                        }
                        System.out.println("Done.");

                        TICB2K.clinput = "";
                        prevClinput = TICB2K.clinput;
                    }

                }

                if(TICB2K.clinput.endsWith("*send*") && prevClinput != TICB2K.clinput)
                {
                    //if anything else is sent with '*send*' at the end, send it without the '*send*'.
                    theOutputStream.write(TICB2K.clinput,0,TICB2K.clinput.length()-6);
                    theOutputStream.flush();
                    prevClinput = TICB2K.clinput;
                }
                

                if(theInputStream.ready())
                {
                    //if data from the server/other client is ready to be read in..
                    readChar = theInputStream.read(charBuffer);
                    // read() returns -1 at end of stream; only positive counts are processed.
                    if(readChar>0)
                    {
                        //..read it in and process it
                        received = new String(charBuffer,0,readChar);

                        if(received.equals("mack#"))
                        {
                            System.out.println("Move successfully transmitted.");
                            // The acknowledged move is the last "mm" command sent, whatever was typed
                            // since, e.g. "mm e2e4" gives "e2e4!".
                            myChessBoard.makeMove((move.substring(3,7)+"!").toCharArray());
                            myGUI.addToMovesList(move.substring(3,7));
                            myGUI.repaint();
                        }
                        if(received.startsWith("ng"))
                        {
                            System.out.println("server has started a new game. Port: "+port);
                            myChessBoard.Init();
                            myGUI.clearMovesList();
                            myGUI.repaint();
                            myChessBoard.printBoard();
                        }

                        if(received.startsWith("mm"))
                        {
                            System.out.println("Opponents move: "+ received.substring(3,7));
                            // The acknowledgement is sent before the opponent's move is applied
                            // locally.
                            theOutputStream.write("mack#");
                            theOutputStream.flush();
                            myChessBoard.makeMove((received.substring(3,7)+"!").toCharArray());
                            myChessBoard.printBoard();
                            myGUI.addToMovesList(received.substring(3,7));
                            myGUI.repaint();
                        }

                        if(received.equals("tbmd"))
                        {
                            myGUI.removeLastMoveFromMovesList();
                            myChessBoard.takeBack();
                            myGUI.repaint();
                        }

                        if(received.equals("fwmd"))
                        {
                            myChessBoard.redo();
                            // After redo the last list entry is a char[] holding the redone move;
                            // its first four characters are the move, as the server shows it.
                            myGUI.addToMovesList(new String((char[])myChessBoard.getMovesList().getLast(), 0, 4));
                            myGUI.repaint();
                        }

                        if(received.equals("*sync*"))
                        {
                            // Echoes "*sync*", then expects a fresh moves list object. An
                            // IOException while reading it is reported, and the GUI is rebuilt from
                            // whatever list the board holds.
                            theOutputStream.write("*sync*");
                            theOutputStream.flush();
                            try
                            {
                                myChessBoard.setMovesList((java.util.LinkedList)ObjectIn.readObject());
                            }
                            catch(java.io.IOException e)
                            { System.out.println("An error occured during sync. Game has not been loaded. Error: " + e); }
                            finally
                            {
                               myGUI.restoreMovesList();
                               myGUI.repaint();
                        }
                        }
                            
                        // The else below pairs only with this check, so every other message,
                        // including those handled above, is also printed as "Server: ...". The
                        // sender name starts at index 7.
                        if(received.startsWith("testc"))
                        {
                            System.out.println("The Server " + received.substring(7) + " has sent the test signal.");
                            // 23 is the length of "*test signal received* ", so the whole name is
                            // written.
                            theOutputStream.write("*test signal received* "+TICB2K.name,0,23+TICB2K.name.length());
                            theOutputStream.flush();
                        }
                        
                        else
                        { System.out.println("\nServer: " + received); }

                        System.out.print("ready> ");
                    }
                }
                   
            }

            System.out.println("Closing connection to server "+theClientSocket.getInetAddress().getHostAddress()+"...");
            // The closing message is sent only if the server did not close first. 22 is the length
            // of "*Closing connection...".
            if(!received.equals("*Closing connection..."))
            {
              theOutputStream.write("*Closing connection...",0,22);
              theOutputStream.flush();
            }
            theClientSocket.shutdownOutput();
            theClientSocket.shutdownInput();
            theClientSocket.close();
            theInputStream.close();
            theOutputStream.close();
            ObjectIn.close();
            myGUI.dispose();
            System.out.println("Done");
        }
        catch(java.io.IOException e)
        { System.out.println("An error occured during connecting the server: " + e); }
        catch(ClassNotFoundException e)
        { System.out.println("Class not found. Game has not been loaded. Error: " + e); }
    }
}
