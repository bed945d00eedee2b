/*
 * Boots the game as a MIDlet. The constructor creates the GameCanvas, makes it the current Display
 * screen and stores itself in the static instance, so other code can reach the canvas and quit
 * through static fields. pauseApp forwards to the canvas's hideNotify, and quit may issue a
 * platform request before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 进入主 GameCanvas
 */
public class CMidlet extends MIDlet {

    /**
     * 主界面
     */
    private static Display display;
    public static GameCanvas gameScreen;

    /**
     * 为 false 时退出前打开网页
     */
    public boolean trialMode = true;
    public static CMidlet instance;

    /**
     * 初始化
     */
    public CMidlet() {
        display = Display.getDisplay(this);
        gameScreen = new GameCanvas(this);
        display.setCurrent(gameScreen);
        instance = this;
    }

    /**
     * 开始
     */
    public void startApp() {
    }

    /**
     * 暂停
     */
    public void pauseApp() {
        gameScreen.hideNotify();
    }

    /**
     * 结束
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * 退出游戏
     */
    public final void quit() {
        if (!trialMode) {
            try {
                platformRequest("http://portal.example");
            } catch (Exception e) {
            }
        }
        destroyApp(false);
    }
}
