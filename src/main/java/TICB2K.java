/*
 * Runs the program's console: a loop reads lines from standard input, acts on a fixed set of
 * command words, and stops on "quit" or at end of input. It prints a "ready> " prompt before each
 * read. The words "sts" and "stc" construct and start a TheServer or TheClient with a port parsed
 * from the line, and for "stc" a host as well. "info", "myIP", "setName" and the help words are
 * answered here. A line that starts with none of the listed prefixes is marked as chat, and the
 * line and the player name sit in public static fields that any class of the program can read.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class TICB2K {

       /**
        * The current console line, replaced by each read. Starting it as an empty string instead
        * of null lets the equals tests of the first pass run before anything has been read.
        */
       public static String clinput;
       /**
        * The player tag, always wrapped in "++" on both sides: the local IP address at start, then
        * whatever follows "setName ".
        */
       public static String name;
       public static void main(String args[]) throws Exception {
              clinput="";
              // getLocalHost throws if the local host name can't be resolved; main declares
              // Exception, so that ends the program before the loop starts.
              name="++" + InetAddress.getLocalHost().getHostAddress() +"++";
              System.out.println();
              printInfo();
              System.out.println("Celebrating MS-DOS: Who needs a GUI?");
              System.out.println("The command line interpreter with integrated chat: \n");
              // The one reader over standard input, used for every console read below.
              BufferedReader clin= new BufferedReader(new InputStreamReader(System.in));
              // The test uses the line read at the end of the previous pass, so each pass acts on
              // the newest line and "quit" ends the loop right after it is typed.
              while(!clinput.equals("quit")){
                if (clinput.equals("h") ||clinput.equals("?") ||clinput.equals("help")){
                  System.out.println("commands:");
                  System.out.println("sts <port number>          == start server using port number <port number>");
                  System.out.println("stc <IP> <port number>     == start client connected to <IP> and <port number>");
                  System.out.println("cls <port number>          == close server using port number <port number>");
                  System.out.println("clc <port number>          == close client connected to <port number>");
                  System.out.println("closec                     == close all open connections");
                  System.out.println("testc                      == test all connections");
                  System.out.println("ng	[port number]		    == start new game (server only)");
                  System.out.println("sg	< file name>[port number]== save game");
                  System.out.println("lg	< file name>[port number]== load game (server only)");
                  System.out.println("mm <from-to> [port number] == make chess move [for port number]");
                  System.out.println("tbm [port number]          == take back move (server only)");
                  System.out.println("fwm [port number]          == undo take back (server only)");
                  System.out.println("rb                         == rotate board");
                  System.out.println("pb                         == print board on screen");
                  System.out.println("emchk/dmchk                == enable/disable move checker (server only)");
                  System.out.println("myIP                       == show current IP of this computer");
                  System.out.println("info                       == show info about this program");
                  System.out.println("setName <name>             == set a name for the player");
                  System.out.println("quit                       == quits the program");
                  System.out.println(" *to chat just enter the message and press enter! \n");
                }
                // The port starts right after "sts " at index 4, so "sts 5000" gives 5000. A port
                // that is missing, not a number or in use is reported, and the console goes on.
                if (clinput.startsWith("sts"))
                  try{ (new TheServer(Integer.parseInt(clinput.substring(4)))).start(); }
                  catch(Exception e){ System.out.println("The server could not be started: " + e); }
                if (clinput.startsWith("stc"))
                  try{ (new TheClient(clinput.substring(4,clinput.indexOf(' ',5)),
                   Integer.valueOf(clinput.substring(clinput.lastIndexOf(' ')+1)))).start(); }
                  catch(Exception e){ System.out.println("The client could not be started: " + e); }
                if (clinput.equals("info"))
                  printInfo();
                if (clinput.equals("myIP"))
                  System.out.println("current IP of this computer: "+ InetAddress.getLocalHost().getHostAddress());
                // substring(8) skips "setName " including the space, so "setName X" gives "++X++".
                // Math.min keeps "setName" with no name from throwing.
                if (clinput.startsWith("setName")){
                  name="++"+clinput.substring(Math.min(8, clinput.length()))+"++";
                  System.out.println("set player name to "+name);
                }
                // A line with none of these prefixes counts as chat: "hi" becomes "hi
                // ++X++*send*". The prefix "cl" covers cls, clc and closec. Commands such as mm,
                // pb or ng are only kept from being tagged; this loop does nothing else with them.
                if ((!clinput.startsWith("sts")) && (!clinput.startsWith("stc")) && (!clinput.startsWith("mm"))&&
                    (!clinput.startsWith("rb"))  && (!clinput.startsWith("pb"))  && (!clinput.startsWith("info"))&&
                    (!clinput.startsWith("quit"))&&(!clinput.startsWith("myIP"))&& (!clinput.startsWith("cl"))&&
                    (!clinput.startsWith("ng"))  && (!clinput.startsWith("sg"))  && (!clinput.startsWith("lg"))  &&
                    (!clinput.startsWith("setName"))&& (!clinput.startsWith("tbm")) && (!clinput.startsWith("fwm"))&&
                    (!clinput.startsWith("emchk"))&& (!clinput.startsWith("dmchk"))) clinput+="   "+name+"*send*";
                // print, not println, so the typed line follows the prompt on the same row.
                System.out.print("ready> ");
                // At end of input readLine returns null, which counts as "quit".
                String line=clin.readLine();
                clinput=(line==null) ? "quit" : line;
              }
              // The window keeps the VM alive, so the program ends here, as the window's Quit item
              // does: the connection threads get a second to send their closing message first.
              Thread.sleep(1000);
              System.exit(0);
       }
       //the program's name, version, copyright and licence, shown at start and on "info"
       private static void printInfo(){
              System.out.println("The Internet ChessBoard 2000  V1.1 alpha     (c) 2002-2005 by Max Example");
              System.out.println("This program is freeware!");
       }
}
