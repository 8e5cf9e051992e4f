/*
 * Holds one chess game on an 8 by 8 array of pieces and changes it one move at a time. A move is a
 * char array of from file, from rank, to file, to rank and captured type, with '!' in the last
 * place meaning nothing was taken. makeMove applies a move and appends it to movesList, takeBack
 * undoes the last one and pushes it on redoList, and redo sends it back through makeMove. Saving
 * serializes movesList, while loading and setMovesList reset with Init and replay each stored move
 * after the header entry. An optional checker built from isMoveLegal and IsKingInCheck can refuse
 * moves.
 */
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

public class TheChessBoard{
  /**
   * Indexed [column][row]: columns 0 to 7 are files a to h and rows 0 to 7 are ranks 1 to 8, so e1
   * is [4][0]. A null entry is an empty square.
   */
  private TheChessPiece[][] theBoard=new TheChessPiece[8][8];
  /**
   * whitesTurn names the colour that may move next; makeMove flips it after each move it makes and
   * takeBack flips it back.
   */
  private boolean whitesTurn, whiteCanDoCastling, blackCanDoCastling, whiteIsCheckmate, blackIsCheckmate;
  /**
   * boardIsRotated changes only how squares are printed and looked up, never theBoard itself.
   * moveCheckerIsEnabled decides whether makeMove asks isMoveLegal.
   */
  private boolean boardIsRotated, moveCheckerIsEnabled;
  /**
   * Set by makeMove and redo: "err" when nothing moved, otherwise the piece letter plus "x" for a
   * capture or "-", or "0-0" and "0-0-0" for castling.
   */
  public String moveInfo;
  /**
   * Raw lists of move arrays. movesList starts with a header entry; the last element of redoList
   * is the move taken back most recently.
   */
  private LinkedList movesList=new LinkedList(), redoList= new LinkedList();

  public TheChessBoard(){
    // Init never touches these two flags, so a new game keeps the current view and checker
    // setting.
    boardIsRotated=false;
    moveCheckerIsEnabled=false;
    Init();
  }

  /**
   * Resets to the start position and cuts movesList down to its header "TICB2K". Every replay loop
   * skips that header by starting at index 1, and takeBack never removes it. Rows 2 to 5 are
   * cleared so that pieces from an earlier game are gone.
   */
  public synchronized void Init(){
    movesList.clear();
    movesList.add("TICB2K".toCharArray());
    whitesTurn=true;
    whiteCanDoCastling=true;
    blackCanDoCastling=true;
    whiteIsCheckmate=false;
    blackIsCheckmate=false;
    for (int i=0; i<=7; i++)
      theBoard[i][1]    = new TheChessPiece('w','P');
    for (int i=0; i<=7; i++)
      theBoard[i][6]    = new TheChessPiece('b','P');
    for (int j=2; j<6; j++)
      for (int i=0; i<8; i++)
        theBoard[i][j]  = null;
    theBoard[0][0]  = new TheChessPiece('w','R');
    theBoard[1][0]  = new TheChessPiece('w','N');
    theBoard[2][0]  = new TheChessPiece('w','B');
    theBoard[3][0]  = new TheChessPiece('w','Q');
    theBoard[4][0]  = new TheChessPiece('w','K');
    theBoard[5][0]  = new TheChessPiece('w','B');
    theBoard[6][0]  = new TheChessPiece('w','N');
    theBoard[7][0]  = new TheChessPiece('w','R');
    theBoard[0][7]  = new TheChessPiece('b','R');
    theBoard[1][7]  = new TheChessPiece('b','N');
    theBoard[2][7]  = new TheChessPiece('b','B');
    theBoard[3][7]  = new TheChessPiece('b','Q');
    theBoard[4][7]  = new TheChessPiece('b','K');
    theBoard[5][7]  = new TheChessPiece('b','B');
    theBoard[6][7]  = new TheChessPiece('b','N');
    theBoard[7][7]  = new TheChessPiece('b','R');
  }

  /**
   * Judges by the type of the piece on the from square, with 0-based indices as in theBoard. Each
   * sliding branch walks only the squares strictly between from and to and fails on the first
   * piece it meets; for example, a rook going from a1 to a4 checks a2 and a3. The target square
   * was already vetted by the colour test below.
   */
  private boolean isMoveLegal(int fromColumn, int fromRow, int toColumn, int toRow){ // << Schachlogik >>
    System.out.println("Checking if move is legal...");
    if(theBoard[fromColumn][fromRow]==null) return false;
    // No piece may move onto one of its own colour; the target is empty or of the other colour.
    if((theBoard[toColumn][toRow]!=null)&&(theBoard[toColumn][toRow].getColour()==theBoard[fromColumn][fromRow].getColour())) return false;
    int checkColumn,checkRow;
    switch(theBoard[fromColumn][fromRow].getType()){
    case('B'):
       // A bishop must cross as many columns as rows; c1 to f4 is 3 and 3.
       if(StrictMath.abs(fromColumn-toColumn)!=StrictMath.abs(fromRow-toRow)) return false;
       if((toColumn<fromColumn) && (toRow>fromRow)){
         for(checkColumn=fromColumn-1, checkRow=fromRow+1; checkColumn>toColumn; checkColumn--, checkRow++) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn>fromColumn) && (toRow>fromRow)){
         for(checkColumn=fromColumn+1, checkRow=fromRow+1; checkColumn<toColumn; checkColumn++, checkRow++) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn<fromColumn) && (toRow<fromRow)){
         for(checkColumn=fromColumn-1, checkRow=fromRow-1; checkColumn>toColumn; checkColumn--, checkRow--) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn>fromColumn) && (toRow<fromRow)){
         for(checkColumn=fromColumn+1, checkRow=fromRow-1; checkColumn<toColumn; checkColumn++, checkRow--) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       // falls through
    case('R'):
       if((toColumn!=fromColumn) && (toRow!=fromRow)) return false;
       if((toColumn==fromColumn) && (toRow>fromRow)){
         for(checkRow=fromRow+1; checkRow<toRow; checkRow++) if(theBoard[fromColumn][checkRow]!=null) return false; //testen auf piecesonline
         return true;
       }
       if((toColumn==fromColumn) && (toRow<fromRow)){
         for(checkRow=fromRow-1; checkRow>toRow; checkRow--) if(theBoard[fromColumn][checkRow]!=null) return false;
         return true;
       }
       if((toRow==fromRow) && (toColumn>fromColumn)){
         for(checkColumn=fromColumn+1; checkColumn<toColumn; checkColumn++) if(theBoard[checkColumn][fromRow]!=null) return false;
         return true;
       }
       if((toRow==fromRow) && (toColumn<fromColumn)){
         for(checkColumn=fromColumn-1; checkColumn>toColumn; checkColumn--) if(theBoard[checkColumn][fromRow]!=null) return false;
         return true;
       }
       break;
    case('Q'):
       // A queen move is refused only when it is neither diagonal nor along one column or row; the
       // eight branches then pick its direction.
       if((StrictMath.abs(fromColumn-toColumn)!=StrictMath.abs(fromRow-toRow))&&(toColumn!=fromColumn)&&(toRow!=fromRow)) return false;
       if((toColumn<fromColumn) && (toRow>fromRow)){
         for(checkColumn=fromColumn-1, checkRow=fromRow+1; checkColumn>toColumn; checkColumn--, checkRow++) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn>fromColumn) && (toRow>fromRow)){
         for(checkColumn=fromColumn+1, checkRow=fromRow+1; checkColumn<toColumn; checkColumn++, checkRow++) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn<fromColumn) && (toRow<fromRow)){
         for(checkColumn=fromColumn-1, checkRow=fromRow-1; checkColumn>toColumn; checkColumn--, checkRow--) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn>fromColumn) && (toRow<fromRow)){
         for(checkColumn=fromColumn+1, checkRow=fromRow-1; checkColumn<toColumn; checkColumn++, checkRow--) if(theBoard[checkColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn==fromColumn) && (toRow>fromRow)){
         for(checkRow=fromRow+1; checkRow<toRow; checkRow++) if(theBoard[fromColumn][checkRow]!=null) return false;
         return true;
       }
       if((toColumn==fromColumn) && (toRow<fromRow)){
         for(checkRow=fromRow-1; checkRow>toRow; checkRow--) if(theBoard[fromColumn][checkRow]!=null) return false;
         return true;
       }
       if((toRow==fromRow) && (toColumn>fromColumn)){
         for(checkColumn=fromColumn+1; checkColumn<toColumn; checkColumn++) if(theBoard[checkColumn][fromRow]!=null) return false;
         return true;
       }
       if((toRow==fromRow) && (toColumn<fromColumn)){
         for(checkColumn=fromColumn-1; checkColumn>toColumn; checkColumn--) if(theBoard[checkColumn][fromRow]!=null) return false;
         return true;
       }
       // falls through
    case('K'):
       // A king may take one step in any direction. The check test looks at the board as it stands
       // before the step, so a king already in check gets no step here.
       if((StrictMath.abs(fromRow-toRow)>1)||(StrictMath.abs(fromColumn-toColumn)>1)) return false;
       if(IsKingInCheck(theBoard[fromColumn][fromRow].getColour())) return false;
       // falls through
    default:
       // Reached for a king that passed both tests and for any type letter not named in a case.
       return true;
    // A knight goes straight to the pattern test after the switch.
    case('N'):
       break;
    case('P'):
       // Single step: same column, one row forward (up for white, down for black), onto an empty
       // square.
       if((fromColumn==toColumn)&&(toRow-fromRow==1)&&(theBoard[toColumn][toRow]==null)&&(theBoard[fromColumn][fromRow].getColour()=='w')) return true;
       if((fromColumn==toColumn)&&(fromRow-toRow==1)&&(theBoard[toColumn][toRow]==null)&&(theBoard[fromColumn][fromRow].getColour()=='b')) return true;
       // Double steps from the start rank over two empty squares: row 1 to row 3 (rank 4) for
       // white, row 6 to row 4 (rank 5) for black.
       if((fromColumn==toColumn)&&(fromRow==1)&&(toRow==3)&&(theBoard[toColumn][2]==null)&&(theBoard[toColumn][3]==null)&&(theBoard[fromColumn][fromRow].getColour()=='w')) return true;
       if((fromColumn==toColumn)&&(fromRow==6)&&(toRow==4)&&(theBoard[toColumn][5]==null)&&(theBoard[toColumn][4]==null)&&(theBoard[fromColumn][fromRow].getColour()=='b')) return true;
       // A diagonal step forward only onto a piece of the other colour.
       if((StrictMath.abs(fromColumn-toColumn)==1)&&(toRow-fromRow==1)&&(theBoard[toColumn][toRow]!=null)&&(theBoard[fromColumn][fromRow].getColour()=='w')) return true;
       if((StrictMath.abs(fromColumn-toColumn)==1)&&(fromRow-toRow==1)&&(theBoard[toColumn][toRow]!=null)&&(theBoard[fromColumn][fromRow].getColour()=='b')) return true;
       // Any other pawn move, sideways, backward or longer, is refused.
       return false;
    }
    // knight moves and unmatched rook moves
    // Knight pattern is 2 by 1 or 1 by 2. For example b1 to c3 is a column difference of 1 and a
    // row difference of 2.
    if(((StrictMath.abs(fromColumn-toColumn)==2) && (StrictMath.abs(fromRow-toRow)==1))||((StrictMath.abs(fromColumn-toColumn)==1) && (StrictMath.abs(fromRow-toRow)==2))) return true;
    return false;
  }

  /**
   * Finds the king of the given colour, then asks whether any piece of the other colour could move
   * onto its square. The labelled break leaves both loops at the first king found. With no such
   * king on the board, [0][0] is kept and square a1 is tested. A pawn attacks through the diagonal
   * rule because the king's square is occupied, and its straight moves fail there because they
   * need an empty square.
   */
  private boolean IsKingInCheck(char colour){
    byte checkRow, checkColumn, KingColumn=0, KingRow=0, attackRow, attackColumn;
    findKingRow:
    for(checkRow=0; checkRow<=7; checkRow++)
      for(checkColumn=0; checkColumn<=7; checkColumn++)
        if((theBoard[checkColumn][checkRow]!=null)&&(theBoard[checkColumn][checkRow].getType()=='K')&&(theBoard[checkColumn][checkRow].getColour()==colour)){
           KingColumn=checkColumn;
           KingRow=checkRow;
           break findKingRow;
         }
    // An opposing king attacks the squares next to it. Asking isMoveLegal for it would ask whether
    // that king is in check, which asks the same of this one, without end.
    for(attackRow=0; attackRow<=7; attackRow++)
      for(attackColumn=0; attackColumn<=7; attackColumn++)
        if((theBoard[attackColumn][attackRow]!=null)&&(theBoard[attackColumn][attackRow].getColour()!=colour)&&
         ((theBoard[attackColumn][attackRow].getType()=='K') ? (StrictMath.abs(attackColumn-KingColumn)<=1)&&(StrictMath.abs(attackRow-KingRow)<=1) :
         isMoveLegal(attackColumn, attackRow, KingColumn, KingRow)==true)) return true;
    return false;
  }

  /**
   * Flips only the view; the pieces stay where they are.
   */
  public synchronized void rotateBoard(){
    boardIsRotated=!boardIsRotated;
  }

  /**
   * Unrotated, rank 8 is printed at the top with files A to H from left to right; rotated, rank 1
   * is at the top with files H to A. Each row starts with its rank number, and a square shows
   * colour and type, such as "wK", or "--" when empty.
   */
  public synchronized void printBoard(){
    byte row, column;
    char c;
    System.out.println();
    if(boardIsRotated==true){
      for(row=0; row<=7; row++){
        System.out.print(row+1);
        for(column=7; column>=0; column--){
          System.out.print(" ");
          if (theBoard[column][row]==null) System.out.print("--");
          else System.out.print(""+theBoard[column][row].getColour()+theBoard[column][row].getType());
        }
        System.out.println();
      }
      System.out.print("  ");
      for(c='H'; c>='A'; c--) System.out.print(""+c+"  ");
      System.out.println();
    }
    else{
      for(row=7; row>=0; row--){
        System.out.print(row+1);
        for(column=0; column<=7; column++){
            System.out.print(" ");
            if (theBoard[column][row]==null) System.out.print("--");
            else System.out.print(""+theBoard[column][row].getColour()+theBoard[column][row].getType());
        }
        System.out.println();
      }
      System.out.print("  ");
      for(c='A'; c<='H'; c++) System.out.print(""+c+"  ");
      System.out.println();
    }
  }

  /**
   * Subtracting 97 ('a') and 49 ('1') turns "e2" into column 4, row 1; characters outside a to h
   * or 1 to 8 throw ArrayIndexOutOfBoundsException. Nothing changes unless the from square holds a
   * piece of the side to move. move[4] is written only on a capture, so the caller puts '!' there
   * for takeBack to read as no capture.
   */
  public synchronized void makeMove(char[] move){
    //the array move[] has the format: Start_Column, Start_Row, End_Column, End_Row, captured piece type
    moveInfo="err";
    //von nicht definierter Figur funzt nicht!!!
    if (theBoard[move[0]-97][move[1]-49]!=null) if(theBoard[move[0]-97][move[1]-49].getColour()=='w'&&whitesTurn||theBoard[move[0]-97][move[1]-49].getColour()=='b'&&!whitesTurn){
      // With the move checker on, an illegal move changes nothing; a legal one is made as usual.
      if(moveCheckerIsEnabled==true && isMoveLegal(move[0]- 97,move[1]-49,move[2]-97,move[3]-49)==false)
        System.out.println("This move is illegal!");
      else{ // normaler Zug
        //write information about the move...
        moveInfo= Character.toString(theBoard[move[0]-97][move[1]-49].getType());
        // The taken piece's type goes into move[4] before the next step overwrites the target; a
        // pawn capture gives moveInfo "Px".
        if (theBoard[move[2]-97][move[3]-49]!=null){ // geschlagen
          moveInfo+= "x";
          move[4]=(theBoard[move[2]-97][move[3]-49]).getType();
        }
        else{ // gezogen
          moveInfo+="-";
        }
        //the move...
        theBoard[move[2]-97][move[3]-49]=theBoard[move[0]-97][move[1]-49];
        // The file difference: a king going from e1 to c1 gives 2, and the rook moves from column 0
        // to column 3.
        if ((theBoard[move[0]-97][move[1]-49].getType()=='K')&&(move[0]-move[2]==2)){ //queenside castling
          theBoard[3][move[3]-49]=theBoard[0][move[1]-49];
          theBoard[0][move[1]-49]=null;
          moveInfo="0-0-0";
        }
        // e1 to g1 gives 'e'-'g' = -2, and the rook goes from column 7 to column 5, f1.
        if ((theBoard[move[0]-97][move[1]-49].getType()=='K')&&(move[0]-move[2]==-2)){ //kingside castling
          theBoard[5][move[3]-49]=theBoard[7][move[1]-49];
          theBoard[7][move[1]-49]=null;
          moveInfo="0-0";
        }
        theBoard[move[0]-97][move[1]-49]=null;
        // The caller's array itself is stored, so takeBack and redo later reuse that same object
        // together with its capture entry.
        movesList.add(move);
        // A redone move leaves the other moves taken back to be redone; any other move ends them.
        if(!redoList.isEmpty() && redoList.getLast()==move) redoList.removeLast(); else redoList.clear();
        whitesTurn=!whitesTurn;
      }
    }
  }

  /**
   * Returns the board's own list, header included, so a caller's changes alter the game record and
   * what saving writes.
   */
  public LinkedList getMovesList(){
    return movesList;
  }

  /**
   * Replays ml onto a fresh board, skipping its header at index 0. Each move goes through
   * makeMove, so the checker, when on, judges it again, and a move of the wrong colour is refused.
   */
  public void setMovesList(LinkedList ml){
    Init();
    for(int i=1; i<ml.size(); i++) makeMove((char[])ml.get(i));
  }

  /**
   * i is the column and j the row as seen on screen; when the board is rotated, both are mirrored,
   * so (0,0) reads [7][7], h8. The square must hold a piece, so callers ask isSquareEmpty first
   * with the same coordinates.
   */
  public BufferedImage getPieceImage(byte i, byte j){
    if (boardIsRotated==true) return(theBoard[7-i][7-j].getPieceImage());
    else return(theBoard[i][j].getPieceImage());
  }

  /**
   * Uses the same mirroring as getPieceImage, so the two agree on which square (i,j) means.
   */
  public boolean isSquareEmpty(byte i, byte j){
    if (boardIsRotated==true){
      if (theBoard[7-i][7-j]==null) return true;
      else return false;
    }
    else {
      if (theBoard[i][j]==null) return true;
      else return false;
    }
  }
  
  public boolean isRotated(){
    return boardIsRotated;
  }

  public void enableMoveChecker(){
    moveCheckerIsEnabled=true;
    System.out.println("The MoveChecker has been enabled.");
    System.out.println("Warning! The MoveChecker is still experimental!!!");
  }

  public void disableMoveChecker(){
    moveCheckerIsEnabled=false;
    System.out.println("The MoveChecker has been disabled.");
  }

  public boolean isItWhitesTurn(){
    return whitesTurn;
  }

  /**
   * Writes the whole movesList, header included, as one serialized object. A failure is only
   * printed, and the caller gets no sign of it.
   */
  public synchronized void saveMovesList(String filename){ // filename = z.Bsp. /home/user/TICB2K_game1.sav
    try{
      ObjectOutputStream ObjectOut = new ObjectOutputStream(new FileOutputStream(filename));
      ObjectOut.writeObject(movesList);
      ObjectOut.flush();
      ObjectOut.close();
   }
   catch(IOException e){
      System.out.println("An error occured during saving. Game has not been saved. Error: " + e);
   }
  }
  
  /**
   * Init runs first, so a failed load still leaves a new game at the start position. The filter
   * lets through only LinkedList and char[] and leaves entries with no class undecided. Any other
   * class is rejected, which shows up as an InvalidClassException and is caught as an IOException.
   */
  public synchronized void loadMovesList(String filename){
    Init();
    LinkedList ml = null;
    try{
      ObjectInputStream ObjectIn = new ObjectInputStream(new FileInputStream(filename));
      ObjectIn.setObjectInputFilter(info -> {
        Class<?> c = info.serialClass();
        if (c == null) return ObjectInputFilter.Status.UNDECIDED;
        if (c == LinkedList.class || c == char[].class) return ObjectInputFilter.Status.ALLOWED;
        return ObjectInputFilter.Status.REJECTED;
      });
      ml = (LinkedList) ObjectIn.readObject();
      ObjectIn.close();
    }
    catch(IOException e){
      System.out.println("An error occured during loading. Game has not been loaded. Error: " + e);
    }
    catch(ClassNotFoundException e){
      System.out.println("Class not found. Game has not been loaded. Error: " + e);
    }
    // ml is null only when reading failed, and the board then stays at the start position.
    if (ml==null) return;
    // As in setMovesList, the stored header is skipped and each array is replayed through
    // makeMove.
    for(int i=1; i<ml.size(); i++) makeMove((char[])ml.get(i));    
  }
  
  /**
   * Undoes the last move when there is one beyond the header. The turn flips first, so whitesTurn
   * then names the side that made the undone move, and a captured piece is rebuilt in the other
   * colour. After white's pawn takes on d5, whitesTurn is true again, and a black piece of type
   * move[4] returns to d5.
   */
  public synchronized void takeBack(){
    if (movesList.size()>1){
      whitesTurn =! whitesTurn;
      char move[]=(char[])movesList.removeLast();
      theBoard[move[0]-97][move[1]-49]=theBoard[move[2]-97][move[3]-49];
      if(move[4]!='!') // unmake Captures
        if (whitesTurn) theBoard[move[2]-97][move[3]-49]= new TheChessPiece('b',move[4]);
        else theBoard[move[2]-97][move[3]-49]= new TheChessPiece('w',move[4]);
      else{ // unmake Castling
        // The king is read from the target square, which still holds it because the target is
        // cleared only afterwards; the rook goes back from column 3 to 0 or from 5 to 7.
        if ((theBoard[move[2]-97][move[3]-49].getType()=='K')&&(move[0]-move[2]==2)){ //queenside castling
          theBoard[0][move[1]-49]=theBoard[3][move[3]-49];
          theBoard[3][move[3]-49]=null;
        }
        if ((theBoard[move[2]-97][move[3]-49].getType()=='K')&&(move[0]-move[2]==-2)){ //kingside castling
          theBoard[7][move[1]-49]=theBoard[5][move[3]-49];
          theBoard[5][move[3]-49]=null;
        }
        theBoard[move[2]-97][move[3]-49]=null;
      }
      // Undone moves stack here. redo sends the most recent one back through makeMove, which
      // records it in movesList again and takes it off this stack.
      redoList.add(move);
    }
  }
  
  /**
   * Re-applies the move taken back most recently. If makeMove refuses it, for the wrong colour or
   * with the checker on, it stays on the stack.
   */
  public synchronized void redo(){
    // "err" tells the callers that no move was redone, as makeMove does for a refused move.
    moveInfo="err";
    if(!redoList.isEmpty()) makeMove((char[])redoList.getLast());
  }

}
