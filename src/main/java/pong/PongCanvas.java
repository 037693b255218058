/*
 * Runs a Pong match on a full-screen canvas, where every simulation step happens inside paint. run
 * repaints in a loop with frameDelay milliseconds between frames. initGame sizes everything from
 * the screen and resets the state. The key handlers only set flags, which paint reads on each
 * frame to move the left paddle. The right paddle chases the ball. When either side reaches two
 * points, paint shows a result form and clears running, which stops the loop. The form's back
 * command returns to the MIDlet's menu.
 */
package pong;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class PongCanvas extends Canvas implements Runnable, CommandListener
{

    /**
     * Cached by initGame and used by paint for sizes, bounds and the clear rectangle.
     */
    int                    width;
    int                    height;
    int                    leftPaddleX;
    int                    leftPaddleY;
    int                    rightPaddleX;
    int                    rightPaddleY;
    int                    paddleWidth;
    int                    paddleHeight;
    int                    paddleSpeed;
    int                    ballX;
    int                    ballY;
    int                    ballWidth;
    int                    ballHeight;
    int                    ballDx;
    int                    ballDy;
    int                    playerScore;
    int                    computerScore;
    /**
     * Milliseconds slept between frames.
     */
    private long           frameDelay = 20;
    /**
     * Loop condition for run. Set by initGame and cleared by paint when the game ends.
     */
    boolean                running;
    boolean                hasStarted;
    /**
     * Held-key flags, so the paddle keeps moving on every frame while the key stays down.
     */
    boolean                upPressed;
    boolean                downPressed;
    boolean                scored;
    boolean                gameEnded;
    private MIDletMain     midlet;
    private Form           resultForm;
    private Display        display;
    private Command        backCommand;
    private Command        exitCommand;
    private Image          backgroundImage;

    public PongCanvas(MIDletMain midlet)
    {

        // Full-screen mode is set first so that the getWidth and getHeight calls in initGame cover
        // the whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    public final void run()
    {
        while (running)
        {
            // serviceRepaints blocks until paint returns, so each pass of the loop is exactly one
            // simulation step.
            repaint();
            serviceRepaints();
            Thread.yield();
            try
            {
                Thread.sleep(frameDelay);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed, and the loop carries on.
                e.printStackTrace();
            }
        }
    }

    public final void initGame()
    {
        width = getWidth();
        height = getHeight();
        // On a 240x320 screen this gives paddles 7x40 and a ball 8x13. The ball starts at
        // (116,154), both paddles at y 140, and the right paddle at x 233.
        paddleWidth = (width / 32);
        paddleHeight = (height / 8);
        ballWidth = (width / 28);
        ballHeight = (height / 24);
        ballX = (width / 2) - (ballWidth / 2);
        ballY = (height / 2) - (ballHeight / 2);
        paddleSpeed = (height / 32);
        // The ball starts moving right and down at half the paddle speed, which is 5 pixels per
        // axis when the height is 320. Below 64 pixels of height the integer division makes this
        // 0.
        ballDx = ballDy = (paddleSpeed / 2);
        computerScore = 0;
        playerScore = 0;
        leftPaddleY = rightPaddleY = (height / 2) - (paddleHeight / 2);
        leftPaddleX = 0;
        rightPaddleX = width - paddleWidth;
        running = true;
        hasStarted = false;
        gameEnded = false;
        scored = false;
        downPressed = false;
        upPressed = false;
    }

    protected final void keyPressed(int key)
    {
        // getGameAction maps the raw key code to a game action, so this switch does not depend on
        // the keypad layout.
        switch (getGameAction(key))
        {
            case UP:
                upPressed = true;
                return;
            case LEFT:
                return;
            case RIGHT:
                return;
            case DOWN:
                downPressed = true;
                return;
            // FIRE exits the whole MIDlet, both on press and on release.
            case FIRE:
                midlet.salirDelJuego();
                break;
        }
    }

    protected final void keyReleased(int key)
    {
        switch (getGameAction(key))
        {
            case UP:
                upPressed = false;
                return;
            case LEFT:
                return;
            case RIGHT:
                return;
            case DOWN:
                downPressed = false;
                return;
            case FIRE:
                midlet.salirDelJuego();
                break;
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x00ff00);
        // The ball moves before the tests below, so they check its new position.
        ballX += ballDx;
        ballY += ballDy;
        // Only the ball's top-left corner is tested against the paddle rectangle. A hit flips the
        // horizontal direction.
        if (ballY >= leftPaddleY && ballY <= leftPaddleY + paddleHeight
                && ballX >= leftPaddleX && ballX <= leftPaddleX + paddleWidth)
            ballDx = -ballDx;
        if (ballY >= rightPaddleY && ballY <= rightPaddleY + paddleHeight
                && ballX >= rightPaddleX && ballX <= rightPaddleX + paddleWidth)
            ballDx = -ballDx;
        // Leaving by the player's side scores for the computer, by the far side for the player;
        // either recentres the ball with both directions reversed.
        if (ballX < 0 || ballX > width)
        {
            if (ballX < 0)
                computerScore++;
            else if (ballX > width)
                playerScore++;
            // The ball is recentred the same way as in initGame.
            ballX = (width / 2) - (ballWidth / 2);
            ballY = (height / 2) - (ballHeight / 2);
            ballDx = -ballDx;
            ballDy = -ballDy;
        }
        // The vertical bounce also tests only the top-left corner.
        if (ballY < 0 || ballY > height)
            ballDy = -ballDy;
        // The computer paddle moves toward the ball only while the ball travels that way. With
        // ballY 154 and ballHeight 13, a paddle at 140 is above 148, so with ballDy 5 it moves to
        // 150.
        if (rightPaddleY < ballY - (ballHeight / 2))
        {
            if (ballDy > 0)
                rightPaddleY += paddleSpeed;
        }
        else if (rightPaddleY > ballY)
        {
            if (ballDy < 0)
                rightPaddleY -= paddleSpeed;
        }
        // Clamping after the move keeps the paddle on screen.
        if (rightPaddleY + paddleHeight > height)
            rightPaddleY = height - paddleHeight;
        if (rightPaddleY < 0)
            rightPaddleY = 0;
        // If both keys are held, the moves cancel out, apart from any clamping.
        if (upPressed)
        {
            leftPaddleY -= paddleSpeed;
            if (leftPaddleY < 0)
                leftPaddleY = 0;
        }
        if (downPressed)
        {
            leftPaddleY += paddleSpeed;
            if (leftPaddleY + paddleHeight > height)
                leftPaddleY = height - paddleHeight;
        }
        try
        {
            // The form and commands are rebuilt on every frame. commandAction compares commands by
            // reference against these fields, so they are the ones attached to the form that gets
            // shown.
            this.resultForm = new Form("Resultado");
            this.backCommand = new Command("Volver", Command.BACK, 0);
            this.exitCommand = new Command("Salir", Command.EXIT, 1);
            resultForm.addCommand(backCommand);
            resultForm.setCommandListener(this);
            resultForm.addCommand(exitCommand);
            resultForm.setCommandListener(this);
            backgroundImage = Image.createImage("fondo.png");
        }
        catch (IOException i)
        {
            // The Form was already constructed before createImage could throw, so the message can
            // be appended to it.
            this.resultForm.append(i.getMessage());
        }
        // Two points ends the game and its loop; scores reset so the result form is shown once per
        // game.
        if (computerScore == 2)
        {
            ImageItem imageItem = new ImageItem(
                    "¡¡¡LO SIENTO PERDISTE!!!",
                    backgroundImage,
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER,
                    ""); // Imagen al inicio
            resultForm.append(imageItem);
            display = Display.getDisplay(midlet);
            display.setCurrent(resultForm);
            // The scores are zeroed before they are drawn below, so the final frame shows 0 to 0.
            computerScore = 0;
            playerScore = 0;
            // The run loop ends once this paint returns.
            running = false;
        }
        else if (playerScore == 2)
        {
            ImageItem imageItem = new ImageItem(
                    "¡¡¡FELICIDADES GANASTE!!!",
                    backgroundImage,
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER,
                    ""); // Imagen al inicio
            resultForm.append(imageItem);
            display = Display.getDisplay(midlet);
            display.setCurrent(resultForm);
            computerScore = 0;
            playerScore = 0;
            running = false;
        }
        g.fillRect(leftPaddleX, leftPaddleY, paddleWidth, paddleHeight);
        g.fillRect(rightPaddleX, rightPaddleY, paddleWidth, paddleHeight);
        g.fillRect(ballX, ballY, ballWidth, ballHeight);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        // The two scores are drawn in opposite top corners, with their baselines at y 20.
        g.drawString("Puntos " + playerScore, 25, 20, Graphics.BOTTOM
                | Graphics.LEFT);
        g.drawString("Puntos " + computerScore, width - 25, 20, Graphics.BOTTOM
                | Graphics.RIGHT);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.backCommand)
        {
            // Shows the menu again; choosing start there builds a new canvas.
            midlet.startApp();
        }

        if (command == exitCommand)
        {
            midlet.salirDelJuego();
        }
    }

}
