//class handling the graphical aspects of the server/client, here comes all graphical processing

public class TheGUI extends java.awt.Frame implements java.awt.event.WindowListener, java.awt.event.MouseListener, java.awt.event.ActionListener
{
    //the fields needed for GUI functionality
    private TheChessBoard myChessBoard;
    private int port;
    private String instruction;

    //the MovesList
    private java.awt.TextArea TheMovesList;
    //the Menubar for Client AND Server, some items only for the Server
    private java.awt.MenuBar TheMenuBar;
    private boolean serverMenu;
    //menu stuff
    private java.awt.Menu mHelp;
    private java.awt.Menu mGame;
    private java.awt.Menu mMoveChecker;
    private java.awt.Menu mMove;
    private java.awt.Menu mGUI;
    private java.awt.Menu mBoard;
    private java.awt.MenuItem miGameNew;
    private java.awt.MenuItem miGameLoad;
    private java.awt.MenuItem miGameSave;
    private java.awt.MenuItem miQuit;
    private java.awt.MenuItem miEnable;
    private java.awt.MenuItem miDisable;
    private java.awt.MenuItem miBack;
    private java.awt.MenuItem miForward;
    private java.awt.MenuItem miRotate;
    private java.awt.MenuItem miTheGUI;


    //constructor setting properties, Server has some MenuItems meant for him only
    public TheGUI(String title, TheChessBoard ChessBoard, int Port, boolean showServerMenu)
    {
        // The window is 800 by 600 pixels, which is why paint() puts its three text lines at y=550
        // to 590, below the board that ends at y=470.
        super(title);
        setSize(800,600);
        setResizable(true);

        // Every later method reads this board. paint() calls it with no null check, so a null
        // board fails at the first repaint.
        myChessBoard  = ChessBoard;
        port = Port;
        serverMenu = showServerMenu;

        // The frame is its own window, mouse and menu listener, so all the event handling lives in
        // the methods below.
        addWindowListener(this);
        addMouseListener(this);

        setLayout(new java.awt.BorderLayout());
        // 10 rows by 20 columns
        TheMovesList = new  java.awt.TextArea("The Moves List: \n",10,20,java.awt.TextArea.SCROLLBARS_VERTICAL_ONLY);
        TheMovesList.setEditable(false);
        TheMovesList.setFont( new java.awt.Font("Courier",java.awt.Font.PLAIN,16) );
        TheMovesList.setForeground(java.awt.Color.white);
        TheMovesList.setBackground(new java.awt.Color(100,100,255));
        TheMovesList.setVisible(true);
        add(TheMovesList,"East");       

        TheMenuBar = new  java.awt.MenuBar();
        
        //prepare some more or less common MenuItems
        mHelp = new java.awt.Menu("About");
        mGame = new java.awt.Menu("Game");
        mGUI = new java.awt.Menu("GUI");
        mBoard = new java.awt.Menu("Board");
        mMove = new java.awt.Menu("Move");
        mMoveChecker = new java.awt.Menu("MoveChecker");
        miQuit = new java.awt.MenuItem("Quit TICB2K");
        miGameSave = new java.awt.MenuItem("Save Game");
        miTheGUI = new java.awt.MenuItem("TheGUI.class");
        miRotate = new java.awt.MenuItem("Rotate");
        miRotate.setActionCommand("rb");
        miRotate.addActionListener(this);
        miQuit.setActionCommand("quit");
        miQuit.addActionListener(this);
        miGameSave.setActionCommand("sg");
        miGameSave.addActionListener(this);
        // Only the server gets New Game, Load Game, Take Back, Forward and the move-checker
        // switches. The Move and MoveChecker menus are still added to the bar for a client, but
        // they stay empty.
        if(serverMenu)
        {
          miGameNew = new java.awt.MenuItem("New Game");
          miGameLoad = new java.awt.MenuItem("Load Game");
          miEnable = new java.awt.MenuItem("Enable");
          miDisable = new java.awt.MenuItem("Disable");
          miBack = new java.awt.MenuItem("Take Back");
          miForward = new java.awt.MenuItem("Forward");
          miEnable.setActionCommand("emchk");
          miEnable.addActionListener(this);
          miDisable.setActionCommand("dmchk");
          miDisable.addActionListener(this);
          miGameNew.setActionCommand("ng");
          miGameNew.addActionListener(this);
          miGameLoad.setActionCommand("lg");
          miGameLoad.addActionListener(this);
          miBack.setActionCommand("tbm");
          miBack.addActionListener(this);
          miForward.setActionCommand("fwm");
          miForward.addActionListener(this);
          mGame.add(miGameNew);
          mGame.add(miGameLoad);
          mMoveChecker.add(miEnable);
          mMoveChecker.add(miDisable);
          mMove.add(miBack);
          mMove.add(miForward);
        }
        mGame.add(miGameSave);
        mGame.add(miQuit);
        mGUI.add(miTheGUI);
        mBoard.add(miRotate);

        //place the Menu in the MenuBar around.
        TheMenuBar.add(mGame);
        TheMenuBar.add(mMove);
        TheMenuBar.add(mMoveChecker);
        TheMenuBar.add(mBoard);
        TheMenuBar.add(mGUI);
        TheMenuBar.add(mHelp);
        
        setMenuBar(TheMenuBar);

        // The window is shown only after the board, the moves list and the menu are set up,
        // because showing it can call paint(), which reads myChessBoard at once.
        setVisible(true);   
        // An empty instruction means the next board click is the first of a pair.
        instruction = "";
        repaint();
    }

    public void setChessBoard(TheChessBoard ChessBoard)
    {
        myChessBoard = ChessBoard;
    }

    public void paint(java.awt.Graphics g)
    {
        g.setColor(java.awt.Color.black);
        g.drawString("(C) 2002-2005 by John Doe",10,550);
        g.drawString("Current GUI: TheGUI.class Version 1.0",10,570);
        g.drawString("Current Pieceset from Hexodus Chess III by Jane Roe",10,590);
      
        // The nine lines at 50-pixel steps form an 8x8 grid from (50,70) to (450,470).
        for(int i=0;i<=8;i++)
        {
            g.drawLine(50,70+i*50,450,70+i*50);
            g.drawLine(50+i*50,70,50+i*50,470);
        }
        // The square with an odd column index and an even row index from the top is grey, and so
        // is the square with an even column and an odd row. For example, column 1, row 0 is filled
        // at (100,70). Every other square stays unfilled.
        g.setColor(new java.awt.Color(155,155,155));
        for(int i=1;i<=7;i+=2)
          for(int j=0;j<=7;j+=2)
            g.fillRect(50+i*50,70+j*50,50,50);
        for(int i=0;i<=7;i+=2)
          for(int j=1;j<=7;j+=2)
            g.fillRect(50+i*50,70+j*50,50,50);

        // Row 0 is drawn at y=420, the bottom rank of the grid, and each higher row is 50 pixels
        // further up. The board's own rotation state decides which piece each cell holds.
        for(byte row=0;row<=7;row++)
          for(byte column=0;column<=7;column++)
            if(!myChessBoard.isSquareEmpty(column,row))
              g.drawImage(myChessBoard.getPieceImage(column,row),50+column*50,420-row*50,50,50,null);
      
       //show the colour of the turn, white and black are beside the board like the "pieces", too
       if( (myChessBoard.isItWhitesTurn() && myChessBoard.isRotated()) || (!myChessBoard.isItWhitesTurn() && !myChessBoard.isRotated()))
       {
         // The filled circle marks the side to move. It is drawn at the top (y=90) when black
         // moves on an unrotated board or white moves on a rotated one, and otherwise at the
         // bottom (y=440).
         g.fillOval(470,90,15,15);
         g.drawOval(470,440,15,15);
       }
       else
       {
         g.drawOval(470,90,15,15);
         g.fillOval(470,440,15,15);
       }
    }

    //used by myClient to add a move to the MovesList
    public void addToMovesList(String move)
    {
      // The board's moveInfo must be set before this call. "err" adds nothing. Castling strings
      // starting with "0-0" are added as they are. Any other move splices text together, such as
      // moveInfo "Nx" with move "g1f3", which gives "Ng1xf3". This needs moveInfo to be non-empty
      // and move to be at least two characters.
      if(!myChessBoard.moveInfo.equals("err"))
      {
        // If it is white's turn now, black has just moved, so the move joins white's line after a
        // bar. Otherwise white's move starts a new line.
        if(myChessBoard.isItWhitesTurn())
        {
          if(myChessBoard.moveInfo.startsWith("0-0"))
            TheMovesList.append("  |  "+myChessBoard.moveInfo);
          else
            TheMovesList.append("  |  "+myChessBoard.moveInfo.substring(0,1)+move.substring(0,2)+myChessBoard.moveInfo.substring(1)+move.substring(2));
        }
        else
          if(myChessBoard.moveInfo.startsWith("0-0"))
            TheMovesList.append("\n"+myChessBoard.moveInfo);
          else
            TheMovesList.append("\n"+myChessBoard.moveInfo.substring(0,1)+move.substring(0,2)+myChessBoard.moveInfo.substring(1)+move.substring(2));
      }
    }

    public void clearMovesList()
    {
      TheMovesList.setText("The Moves List: \n");
    }

    public void restoreMovesList()
    {
      int i;
      // Setting moveInfo to a single space keeps it from matching "err" for whatever runs next.
      myChessBoard.moveInfo = " ";
      clearMovesList();

      java.util.LinkedList ml = myChessBoard.getMovesList();
      // Entry 0 of the list is skipped. Odd entries start a new line and even entries follow after
      // " | ", which rebuilds the same two-moves-per-line layout from the stored character arrays.
      for(i=1;i<ml.size();i++)
      {
        if(i%2==1)
          TheMovesList.append("\n"+(new String((char[])ml.get(i))));
        else
          TheMovesList.append(" | "+(new String((char[])ml.get(i))));
      }
    }

    public void removeLastMoveFromMovesList()
    {
      // With no move to take back there is nothing to cut.
      if(myChessBoard.getMovesList().size()<=1) return;
      String text = TheMovesList.getText();
      // Must run before the board takes the move back. White to move means black's move is last,
      // so the text after the last "|" is cut, the -1 also removing the space before it. Otherwise
      // white's move alone on the last line is cut from the last line break.
      if(myChessBoard.isItWhitesTurn())
        TheMovesList.setText(text.substring(0,text.lastIndexOf("|")-1));
      else
        TheMovesList.setText(text.substring(0,text.lastIndexOf("\n")));
    }

    /**
     * The window is only disposed of here, which then fires windowClosed. Unlike the Quit menu
     * item, this neither sends "closec" nor calls System.exit.
     */
    public void windowClosing(java.awt.event.WindowEvent e)
    { 
        System.out.println("User pressed X-button!");
        dispose();
    }
    public void windowOpened(java.awt.event.WindowEvent arg0)
    { }
    public void windowClosed(java.awt.event.WindowEvent arg0)
    { System.out.println("Window has been closed."); }
    public void windowIconified(java.awt.event.WindowEvent arg0)
    { }
    public void windowDeiconified(java.awt.event.WindowEvent arg0)
    { }
    public void windowActivated(java.awt.event.WindowEvent arg0)
    { }
    public void windowDeactivated(java.awt.event.WindowEvent arg0)
    { }

    //two clicks on squares of the board build a move instruction like "mm e2e4"
    public void mouseClicked(java.awt.event.MouseEvent arg0)
    {
        int x = arg0.getX();
        int y = arg0.getY();

        // Screen to square: column = x/50 and row = (y-20)/50. Unrotated, x=60 gives 'a' (96+1)
        // and y=430 gives rank 1 (9-8). Rotated, x=60 gives 'h' (105-1) and y=80 gives rank 1.
        // The right and bottom edge lines (x=450, y=470) would give a square off the board.
        if(x>=50 && x<450 && y>=70 && y<470)
        {
          // The red frame is drawn straight onto the window rather than in paint(), so the next
          // repaint erases it. For x=60, y=80 it frames the square at (50,70).
          java.awt.Graphics g = getGraphics();
          g.setColor(java.awt.Color.red);
          g.drawRect((x/50)*50, ((y-20)/50)*50+20, 50, 50);
          g.dispose();

          if(myChessBoard.isRotated())
          {
            // The first click stores "mm " and a square. The second adds the target square and
            // then the port with no space between them. For example, e1 then e3 on port 5000 gives
            // "mm e1e35000". That string is placed in TICB2K.clinput and the half-built
            // instruction is reset.
            if(instruction == "")
               instruction = "mm " + (char)(105-(x/50)) + (y-20)/50;
            else
            {
              instruction = instruction + (char)(105-(x/50)) + (y-20)/50 + Integer.toString(port);
              TICB2K.clinput = instruction;
              System.out.println(instruction);
              instruction = "";
            }
          }
          else
          {
            if(instruction == "")
               instruction = "mm " + (char)(96+(x/50)) + (9-(y-20)/50);
            else
            {
              instruction = instruction + (char)(96+(x/50)) + (9-(y-20)/50) + Integer.toString(port);
              TICB2K.clinput = instruction;
              System.out.println(instruction);
              instruction = "";
            }
          }
        }
        else
        {
          // A click off the board drops any half-built move and repaints, which also wipes the red
          // frames.
          instruction = "";
          System.out.println("Clear input."); 
          repaint();
        }
    }
    
    public void mousePressed(java.awt.event.MouseEvent arg0)
    { }
    public void mouseReleased(java.awt.event.MouseEvent arg0)
    { }
    public void mouseEntered(java.awt.event.MouseEvent arg0)
    { }
    public void mouseExited(java.awt.event.MouseEvent arg0)
    {  }

    //enter menuevent   
    public void actionPerformed(java.awt.event.ActionEvent ae)
    {
      // The commands are tested one by one against the action command strings set in the
      // constructor. Most results reach the rest of the program only through the shared
      // TICB2K.clinput field, so a later command overwrites one that has not yet been read.
      if (ae.getActionCommand().equals("rb"))
      {
        // Only the board's rotation flag changes. Both paint() and mouseClicked() read that flag,
        // so the squares and the clicks stay in step.
        myChessBoard.rotateBoard();
        repaint();
      }

      if (ae.getActionCommand().equals("emchk"))
        myChessBoard.enableMoveChecker();

      if (ae.getActionCommand().equals("dmchk"))
        myChessBoard.disableMoveChecker();

      // Unlike the other commands, "ng" carries no port.
      if (ae.getActionCommand().equals("ng"))
        TICB2K.clinput = "ng";

      if (ae.getActionCommand().equals("lg"))
      {
        java.awt.FileDialog myFileDialog = new java.awt.FileDialog(this,"Load a game",java.awt.FileDialog.LOAD);
        myFileDialog.setVisible(true);
        // The trailing port lets the matching thread pick the command up. A cancelled dialog
        // returns null for the file, and then no command is given.
        if(myFileDialog.getFile()!=null)
          TICB2K.clinput = "lg " + myFileDialog.getDirectory() + myFileDialog.getFile() + " " + Integer.toString(port);
      }

      if (ae.getActionCommand().equals("sg"))
      {
        java.awt.FileDialog myFileDialog = new java.awt.FileDialog(this,"Save a game",java.awt.FileDialog.SAVE);
        myFileDialog.setVisible(true);
        // Save is on the menu for both client and server. As with Load, cancelling the dialog
        // leaves clinput as it was.
        if(myFileDialog.getFile()!=null)
          TICB2K.clinput = "sg " + myFileDialog.getDirectory() + myFileDialog.getFile() + " " + Integer.toString(port);
      }

      if (ae.getActionCommand().equals("tbm"))
        TICB2K.clinput = "tbm " + Integer.toString(port);

      if (ae.getActionCommand().equals("fwm"))
        TICB2K.clinput = "fwm " + Integer.toString(port);

      if (ae.getActionCommand().equals("quit"))
      {
        // "closec" is placed in clinput, and the one-second sleep gives the code that reads
        // clinput time to act before the process ends. The finally block disposes of the window
        // and exits whether or not the sleep is interrupted.
        TICB2K.clinput = "closec";
        try
        {
          Thread.sleep(1000);
        }
        catch(InterruptedException ie)
        { System.out.println("Interrupted Exception occured while Thread was sleeping: "+ie); }
        finally
        {
           dispose();
           System.exit(0);
        }
      }     
   }
}
