/*
 * Drives the game MIDlet inside MicroEmulator's headless host and checks its menu, game canvas and
 * result screens. Each test boots a fresh MIDlet through start, which waits until the host reports
 * a new current MIDlet and a Form is on screen. play then presses Iniciar and clears the canvas's
 * running flag, so the test steps frames itself by calling paint with a Graphics that only records
 * drawn strings. Commands are found and pressed through reflection on package-private Displayable
 * methods, and every wait polls a condition before asserting it.
 */
package pong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays each job through the real MIDletMain in MicroEmulator's host, in-process and windowless.
 */
public class XPongTest
{

    @Test
    public void launchShowsTheMenuWithItsSplashAndCommands() throws Exception
    {
        // The first screen after launch is the menu Form, whose item 0 holds the splash image.
        Form menu = (Form) shown(start());
        assertEquals("Juego XPong", menu.getTitle());
        assertNotNull(((ImageItem) menu.get(0)).getImage());
        assertEquals(Arrays.asList("Iniciar", "Salir"), labels(menu));
    }

    @Test
    public void menuOpensWithTheLoadErrorWhenTheSplashIsMissing() throws Exception
    {
        // The splash is resolved from the classpath as a file and renamed, so image loading fails
        // while start runs.
        File splash = new File(MIDletMain.class.getResource("fondo2.png").toURI());
        File aside = new File(splash.getPath() + ".aside");
        assertTrue(splash.renameTo(aside));
        MIDletMain midlet;
        try
        {
            midlet = start();
        }
        finally
        {
            // Restored in finally so that later tests find the image even when start fails.
            aside.renameTo(splash);
        }
        Form menu = (Form) shown(midlet);
        // Without the image, item 0 is a StringItem carrying the load error instead of an
        // ImageItem.
        assertEquals("fondo2.png could not be found.", ((StringItem) menu.get(0)).getText());
        // The menu still starts a game despite the missing splash.
        play(midlet);
    }

    @Test
    public void eachFrameMovesAndBouncesTheBallAndSteersTheRightPaddle() throws Exception
    {
        PongCanvas game = play(start());
        assertEquals(game.getWidth(), game.width);
        assertEquals(game.getHeight(), game.height);
        // The assertion rejects a zero speed, as a paddleSpeed of 1 would give, since no movement
        // could then be seen.
        int speed = game.paddleSpeed / 2;
        assertTrue(speed > 0);

        ball(game, 50, 100, speed, -speed);
        // With speed 2, the ball at (50,100) moving (2,-2) must end at (52,98) after one frame.
        frame(game);
        assertEquals(50 + speed, game.ballX);
        assertEquals(100 - speed, game.ballY);

        // At y 1 and moving up, the ball crosses the top edge, so its vertical step must turn
        // positive.
        ball(game, 50, 1, speed, -speed);
        frame(game);
        assertEquals(speed, game.ballDy);

        game.leftPaddleY = 100;
        // The ball sits just right of the left paddle, level with it, and moves left by 2; the hit
        // must send it right by 2.
        ball(game, game.paddleWidth + 1, 105, -2, 0);
        frame(game);
        assertEquals(2, game.ballDx);
        game.rightPaddleY = 100;
        // Mirror case one pixel left of the right paddle, where a hit must reverse dx from 2 to
        // -2.
        ball(game, game.rightPaddleX - 1, 105, 2, 0);
        frame(game);
        assertEquals(-2, game.ballDx);

        // The computer follows the ball only while it moves toward the paddle's side.
        game.rightPaddleY = 0;
        // With the paddle at the top and the ball rising, the paddle stays at 0.
        ball(game, 50, 100, speed, -speed);
        frame(game);
        assertEquals(0, game.rightPaddleY);
        // With the ball falling, the paddle moves down exactly one paddleSpeed in the frame.
        ball(game, 50, 100, speed, speed);
        frame(game);
        assertEquals(game.paddleSpeed, game.rightPaddleY);
        // At its lowest position, height minus paddleHeight, a falling ball leaves the paddle
        // there.
        game.rightPaddleY = game.height - game.paddleHeight;
        ball(game, 50, game.height - 20, speed, speed);
        frame(game);
        assertEquals(game.height - game.paddleHeight, game.rightPaddleY);
    }

    @Test
    public void upAndDownMoveThePlayersPaddleWithinTheScreen() throws Exception
    {
        PongCanvas game = play(start());
        // Key codes come from game actions, so the test follows whatever keys the host maps.
        int up = game.getKeyCode(Canvas.UP);
        int down = game.getKeyCode(Canvas.DOWN);
        game.leftPaddleY = 50;
        game.keyPressed(up);
        frame(game);
        assertEquals(50 - game.paddleSpeed, game.leftPaddleY);
        // After the release, one more frame must leave the paddle where it was.
        game.keyReleased(up);
        frame(game);
        assertEquals(50 - game.paddleSpeed, game.leftPaddleY);
        game.keyPressed(up);
        // Height frames are enough steps to reach the top limit, where the paddle must stop at 0.
        for (int i = 0; i < game.height; i++)
            frame(game);
        assertEquals(0, game.leftPaddleY);
        game.keyReleased(up);
        game.keyPressed(down);
        frame(game);
        assertEquals(game.paddleSpeed, game.leftPaddleY);
        // Likewise the paddle must stop at the bottom limit rather than leave the screen.
        for (int i = 0; i < game.height; i++)
            frame(game);
        assertEquals(game.height - game.paddleHeight, game.leftPaddleY);
    }

    @Test
    public void pointsAreCountedAndTwoOfThemShowTheResult() throws Exception
    {
        MIDletMain midlet = start();
        PongCanvas game = play(midlet);
        // A left exit scores for the computer, so the frame draws scores 0 and 1 and computerScore
        // becomes 1.
        assertEquals(Arrays.asList("Puntos 0", "Puntos 1"), out(game, true));
        assertEquals(1, game.computerScore);
        // The ball is recentred after a point; with width 240 and ballWidth 8 it returns to x 116,
        // and it is served with dx 3.
        assertEquals((game.width / 2) - (game.ballWidth / 2), game.ballX);
        assertEquals(3, game.ballDx);
        out(game, false);
        assertEquals(1, game.playerScore);

        // A second computer point ends the game and must show the losing result.
        lose(game);
        assertResult(midlet, "¡¡¡LO SIENTO PERDISTE!!!");
        // Both scores are reset once the result is shown.
        assertEquals(0, game.computerScore + game.playerScore);
        // One player point plus a right exit makes the player's second point and the winning
        // result.
        game.playerScore = 1;
        out(game, false);
        assertResult(midlet, "¡¡¡FELICIDADES GANASTE!!!");
        assertEquals(0, game.computerScore + game.playerScore);
    }

    @Test
    public void volverReturnsToTheMenuForAFreshGame() throws Exception
    {
        MIDletMain midlet = start();
        Displayable menu = shown(midlet);
        PongCanvas game = play(midlet);
        // The flag is set to check that a finished game clears it.
        game.running = true; // as while its loop runs
        lose(game);
        assertFalse(game.running);
        press(await(midlet, Form.class), "Volver");
        // Volver must bring back the same menu instance.
        await(() -> shown(midlet) == menu);
        PongCanvas next = play(midlet);
        // A new canvas with zero scores is built for the next game.
        assertNotSame(game, next);
        assertEquals(0, next.computerScore + next.playerScore);
    }

    @Test
    public void salirAndFireEndTheMidlet() throws Exception
    {
        MIDletMain midlet = start();
        press(shown(midlet), "Salir");
        awaitEnd(midlet);

        midlet = start();
        PongCanvas game = play(midlet);
        // FIRE on the game canvas ends the MIDlet like Salir does.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        awaitEnd(midlet);

        midlet = start();
        // Salir on the result screen also ends it.
        lose(play(midlet));
        press(await(midlet, Form.class), "Salir");
        awaitEnd(midlet);
    }

    private static MIDletMain start() throws Exception
    {
        // A MIDlet is already current before or between tests, so the wait needs a different
        // instance.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The host is asked to load pong.MIDletMain with the system class loader, so the instance
        // has the class the test casts to.
        Headless.main(new String[] {"--usesystemclassloader", "pong.MIDletMain"});
        await(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof MIDletMain);
        MIDletMain midlet = (MIDletMain) MIDletBridge.getCurrentMIDlet();
        // The menu Form is awaited before returning so that callers can press its commands.
        await(midlet, Form.class);
        return midlet;
    }

    /** Starts a game from the menu and stops its thread, so the test steps the frames. */
    private static PongCanvas play(MIDletMain midlet) throws Exception
    {
        press(shown(midlet), "Iniciar");
        PongCanvas game = await(midlet, PongCanvas.class);
        // Clearing running and waiting 100 ms gives the game's loop time to stop before the test
        // edits fields and paints.
        game.running = false;
        Thread.sleep(100);
        return game;
    }

    private static void ball(PongCanvas game, int x, int y, int dx, int dy)
    {
        game.ballX = x;
        game.ballY = y;
        game.ballDx = dx;
        game.ballDy = dy;
    }

    /** Sends the ball out by the left or right edge, away from the paddles. */
    private static List<String> out(PongCanvas game, boolean left)
    {
        // Both paddles go to the top, away from a ball at mid-height.
        game.leftPaddleY = game.rightPaddleY = 0;
        // The ball starts one pixel from the chosen edge and moves outward by 3, so the next frame
        // takes it out.
        ball(game, left ? 1 : game.width - 1, game.height / 2, left ? -3 : 3, 1);
        return frame(game);
    }

    /** Gives the computer its second point. */
    private static void lose(PongCanvas game)
    {
        game.computerScore = 1;
        out(game, true);
    }

    /** Paints one frame and returns the strings drawn. */
    private static List<String> frame(PongCanvas game)
    {
        List<String> drawn = new ArrayList<String>();
        // Colour, fill and font calls are ignored, and only drawString text is kept in call order.
        game.paint(new Graphics()
        {
            public void setColor(int rgb)
            {
            }

            public void fillRect(int x, int y, int width, int height)
            {
            }

            public void setFont(Font font)
            {
            }

            public void drawString(String text, int x, int y, int anchor)
            {
                drawn.add(text);
            }
        });
        return drawn;
    }

    private static void assertResult(MIDletMain midlet, String message) throws Exception
    {
        // Polls until the result Form is shown and its first item is labelled with the expected
        // message.
        await(() -> shown(midlet) instanceof Form && "Resultado".equals(shown(midlet).getTitle())
                && message.equals(((Form) shown(midlet)).get(0).getLabel()));
        Form result = (Form) shown(midlet);
        assertNotNull(((ImageItem) result.get(0)).getImage());
        assertEquals(Arrays.asList("Volver", "Salir"), labels(result));
    }

    private static Displayable shown(MIDletMain midlet)
    {
        // The host's current Displayable for this MIDlet.
        return Display.getDisplay(midlet).getCurrent();
    }

    private static <T> T await(MIDletMain midlet, Class<T> type) throws Exception
    {
        await(() -> type.isInstance(shown(midlet)));
        return type.cast(shown(midlet));
    }

    /** After notifyDestroyed the host's own launcher becomes the current MIDlet. */
    private static void awaitEnd(MIDletMain midlet) throws Exception
    {
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static void await(BooleanSupplier condition) throws Exception
    {
        // At most 250 polls 20 ms apart, about five seconds, then a final check fails the test on
        // timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Calls one of the host's package-private Displayable methods. */
    private static Object hidden(Displayable screen, String name) throws Exception
    {
        // Looks up a parameterless method declared on Displayable itself and opens it for the
        // call.
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    private static List<String> labels(Displayable screen) throws Exception
    {
        List<String> labels = new ArrayList<String>();
        // Labels keep the order of the screen's command list.
        for (Object command : (List<?>) hidden(screen, "getCommands"))
            labels.add(((Command) command).getLabel());
        return labels;
    }

    private static void press(Displayable screen, String label) throws Exception
    {
        List<?> commands = (List<?>) hidden(screen, "getCommands");
        // The label's index in that list selects the command; a label the screen lacks gives index
        // -1.
        Command command = (Command) commands.get(labels(screen).indexOf(label));
        ((CommandListener) hidden(screen, "getCommandListener")).commandAction(command, screen);
    }

}
