//class handling instances of ChessPieces and Images of them

public class TheChessPiece
{
    //the 3 standard fields for a ChessPiece
    private char colour;
    /**
     * Only the constructor and setType assign this; the constructor loads pieces 'P', 'R', 'N',
     * 'B', 'Q' and 'K', and any other char leaves pieceImg null.
     */
    private char type;
    /**
     * Set once, in the constructor, from the colour and type given there; setType does not reload
     * it, so after a type change the piece still shows its first image.
     */
    private java.awt.image.BufferedImage pieceImg;
    /**
     * Only the constructor assigns this, always to false, and canDoEnPassant() returns it.
     */
    private boolean canDoEnPassant;


    //constructor of a ChessPiece, expecting colour and type, loads the image of the piece
    public TheChessPiece(char Colour,char Type)
    {
        colour = Colour;
        type = Type;
        canDoEnPassant = false;
        // An IOException from any of the reads is caught and printed, so the piece is still built,
        // with pieceImg left null.
        try
        {
            // Colour 'w' picks the white image; any other colour char picks the black one. The
            // file names are relative, so they resolve against the working directory of the
            // running program.
            switch(Type)
            {
                case 'P': {
                              java.io.File f;
                              if(Colour == 'w')
                              { f = new java.io.File("PawnW.gif"); }
                              else
                              { f = new java.io.File("PawnB.gif");}
                              // A file that cannot be opened makes ImageIO.read throw an
                              // IOException, which the catch below handles.
                              pieceImg = javax.imageio.ImageIO.read(f);
                              // Without this break control would fall into case 'R', so a pawn
                              // would end up holding the rook image.
                              break;
                          }
                case 'R': {
                              java.io.File f;
                              if(Colour == 'w')
                              { f = new java.io.File("RookW.gif"); }
                              else
                              { f = new java.io.File("RookB.gif"); }
                              pieceImg = javax.imageio.ImageIO.read(f);
                              break;
                          }
                case 'N': {
                              java.io.File f;
                              if(Colour == 'w')
                              { f = new java.io.File("KnightW.gif"); }
                              else
                              { f = new java.io.File("KnightB.gif"); }
                              pieceImg = javax.imageio.ImageIO.read(f);
                              break;
                          }
                case 'B': {
                              java.io.File f;
                              if(Colour == 'w')
                              { f = new java.io.File("BishopW.gif"); }
                              else
                              { f = new java.io.File("BishopB.gif"); }
                              pieceImg = javax.imageio.ImageIO.read(f);
                              break;
                          }
                case 'Q': {
                              java.io.File f;
                              if(Colour == 'w')
                              { f = new java.io.File("QueenW.gif"); }
                              else
                              { f = new java.io.File("QueenB.gif"); }
                              pieceImg = javax.imageio.ImageIO.read(f);
                              break;
                          } 
                case 'K': {
                              java.io.File f;
                              if(Colour == 'w')
                              { f = new java.io.File("KingW.gif"); }
                              else
                              { f = new java.io.File("KingB.gif"); }
                              pieceImg = javax.imageio.ImageIO.read(f);
                              // The last case needs its break only if another case is added below
                              // it.
                              break;
                          }
            }
        }
        catch(java.io.IOException IOe)
        { System.out.println("Error while reading piece images: " + IOe); }
    }
    //I wont comment the following 4 functions, names tell all
    public char getColour()
    { return colour; }
    public char getType()
    { return type; }
    /**
     * This is null if the type was unknown or the image could not be read, so callers that draw it
     * get nothing drawn.
     */
    public java.awt.image.BufferedImage getPieceImage()
    { return pieceImg; }
    public boolean canDoEnPassant()
    { return canDoEnPassant; }

    //changes the type of the piece
    public void setType(char Type)
    { type = Type; }

}
