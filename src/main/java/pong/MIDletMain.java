/*
 * Shows a menu form with a splash image and start and exit commands, and launches the game when
 * start is chosen. startApp makes the menu current. commandAction builds a fresh PongCanvas on
 * every start, makes it current, initialises it and then runs it on its own thread. salirDelJuego
 * is the shared exit, called from this menu and from the canvas.
 */
package pong;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;

public class MIDletMain extends MIDlet implements CommandListener
{

    private Display        display;
    private PongCanvas     game;
    private Form           menuForm;
    private Command        startCommand;
    private Command        exitCommand;
    private Image          splashImage;

    public MIDletMain()
    {
        try
        {
            // Fetched once here so startApp and commandAction reuse the same Display.
            display = Display.getDisplay(this);
            this.menuForm = new Form("Juego XPong");
            this.startCommand = new Command("Iniciar", Command.OK, 0);
            this.exitCommand = new Command("Salir", Command.EXIT, 1);
            menuForm.addCommand(startCommand);
            menuForm.setCommandListener(this);
            menuForm.addCommand(exitCommand);
            menuForm.setCommandListener(this);
            // The commands are added before this load, so if it throws, the menu still opens with
            // both commands and shows the exception message instead of the image.
            splashImage = Image.createImage("fondo2.png");
            ImageItem imageItem = new ImageItem(
                    "",
                    splashImage,
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER
                            | ImageItem.LAYOUT_EXPAND | ImageItem.LAYOUT_VEXPAND,
                    ""); // Imagen al inicio
            menuForm.append(imageItem);
        }
        catch (IOException i)
        {
            this.menuForm.append(i.getMessage());
        }
    }

    public void startApp()
    {
        display.setCurrent(menuForm);
    }

    public void pauseApp()
    {

    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Ends the MIDlet through notifyDestroyed without going through destroyApp.
     */
    public void salirDelJuego()
    {
        notifyDestroyed();
        System.gc();
    }

    @Override
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == startCommand)
        {
            // initGame must come before the thread starts, because run loops only while running is
            // true and initGame is what sets it.
            game = new PongCanvas(this);
            display.setCurrent(game);
            game.initGame();
            Thread thread = new Thread(game);
            thread.start();
        }
        if (command == exitCommand)
        {
            salirDelJuego();
        }
    }

}
