//this server is a new Thread in order to listen on commands by users who want to accept a connection from a client

public class TheServer extends Thread
{
    //server- and client-socket
    private java.net.ServerSocket theServerSocket = null;
    private java.net.Socket theClientSocket = null;

    //pointer to the GUI
    private TheGUI myGUI;
    //a instance of a chessboard
    private TheChessBoard myChessBoard = new TheChessBoard();
    
    //prepare the server thread
    public TheServer(int port) throws Exception
    {
      theServerSocket = new java.net.ServerSocket(port);
      // As a daemon, this thread does not keep the VM alive after the other threads end.
      setPriority(MIN_PRIORITY);
      setDaemon(true);
      //create the GUI
      myGUI = new TheGUI("The Internet ChessBoard 2000 - Server on port "+port,myChessBoard,port,true);
    }
    
    //what happens if a client send a signal to this server?
    public void run()
    {
        System.out.println("\nServer started. Listening on port "+theServerSocket.getLocalPort()+"...\n");
        System.out.print("ready> ");
        // quit and closec are checked before each accept(), which blocks: a connection that comes
        // after them is still handed on, then the loop ends. Each connection gets its own
        // TheServer2 thread sharing this board and GUI.
        try
        {
            //while no signal is sent to end the server..
            while(  !TICB2K.clinput.equals("quit") && !TICB2K.clinput.equals("closec") && ( theClientSocket = theServerSocket.accept() ) != null)
            {
                //start a server-server thread
                new TheServer2(theClientSocket,myChessBoard,myGUI).start();
    
                System.out.println('\n'+"The following client has connected to this computer:");
                System.out.println("IP: "+theClientSocket.getInetAddress().getHostAddress());
                System.out.println("Computer name: "+theClientSocket.getInetAddress().getHostName());
                System.out.print('\n'+"ready> ");
            }
            //tell the user that the server socket is being closed
            System.out.println('\n'+"Closing Server on port "+theServerSocket.getLocalPort()+"..."+'\n');
            theServerSocket.close();
        }
        catch(java.io.IOException e)
        { System.out.println("The following error occured during connecting to the client: " + e); }
    }

}
