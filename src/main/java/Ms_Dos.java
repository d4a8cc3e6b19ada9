import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Ms_Dos extends MIDlet implements CommandListener {
    public static Command lastCommand;

    Display display;

    public static Emul canv=null;

    // The image named in the box. Emul.int13h opens it again to read backwards.
    static String imgName;

    public Ms_Dos() {
        super();
    }

    public void commandAction(Command c, Displayable s) {
        lastCommand=c;
    }

    protected void startApp() {
        // Setup runs only on the first start. A resume after pauseApp keeps the running emulator.
        if (display==null) {
            display=Display.getDisplay(this);

            TextBox t=new TextBox("Образ дискеты:",
                                  "file:///e:/floppy.img",
                                  128,
                                  TextField.ANY);
            Display.getDisplay(this).setCurrent(t);
            t.setCommandListener(this);

            lastCommand=new Command("Ok",Command.SCREEN,1);
            t.addCommand(lastCommand);

            // wait until the user presses a command: lastCommand is cleared once, so the loop ends
            // when commandAction sets it.
            lastCommand=null;
            do {
                try {
                    java.lang.Thread.currentThread().sleep(100);
                } catch (java.lang.InterruptedException e) {

                }
            } while (lastCommand==null);

            // Copies the text entered into the box. It is read only after a command has arrived,
            // so editing is finished by then.
            imgName=new String(t.getString());
            lastCommand=null;

            canv=new Emul();
            Display.getDisplay(this).setCurrent(canv);

            openImage();
        }
    }

    static void openImage() {
        // A leading '/' means the image is a resource packed inside the application's jar. Any
        // other text, empty included, is opened through the file connection API.
        if (imgName.startsWith("/")) {
            Emul.dis=new DataInputStream(Ms_Dos.class.getResourceAsStream(imgName));
        } else {
            FileConnection fc=null;
            try {
                fc=(FileConnection)Connector.open(imgName);
                Emul.dis=fc.openDataInputStream();
                // The connection is closed as soon as the stream is open, and Emul.dis keeps
                // reading afterwards. If the name does not open, Emul.dis keeps its earlier value,
                // the connection is closed and the ROM's boot says that there is no image.
                fc.close();
            }
            catch (Exception e) {
                try {
                    if (fc!=null)
                        fc.close();
                } catch (IOException e2) {
                }
            }
            fc=null;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        try {
            Emul.dis.close();
        } catch (Exception e) {
        }

        Emul.mem=null;
        notifyDestroyed();
    }
}
