/*
 * Provides the full-screen MIDP canvas that serves as the game's display, input and sound backend.
 * Painting is forwarded to the current Scene once enabled, and visibility changes are passed on to
 * it too. Key presses are reduced to one latest code that the game polls, cleared on any release.
 * Sounds are loaded into shared static players indexed by position, then replayed or stopped by
 * that index.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameViewCanvas extends Canvas implements GameView, PlayerListener {
    private int width, height;
    /**
     * Holds only the most recent key; releasing any key resets it to 0, so pollKey reports 0 when
     * nothing is held.
     */
    private int keyCode;

    private Scene handler;
    private boolean paintEnabled = false;

    private static Player[] players;
    private static String[] soundNames;

    /**
     * Becomes the current displayable as soon as it is built, so constructing it switches the
     * screen.
     */
    public GameViewCanvas() {
        setFullScreenMode(true);
        GameMidlet.display.setCurrent(this);
    }

    public final void setScene(Scene handler) {
        this.handler = handler;
    }

    public final int pollKey() {
        return keyCode;
    }

    public final void setKey(int keyCode) {
        this.keyCode = keyCode;
    }

    public final int getScreenWidth() {
        return width;
    }

    public final int getScreenHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        // Screen size is read lazily on the first paint; until then both size getters return 0.
        if (width == 0) width = getWidth();
        if (height == 0) height = getHeight();
        if (paintEnabled) {
            if (handler != null)
                handler.render(g);
        }
    }

    public final void setPaintEnabled(boolean enabled) {
        paintEnabled = enabled;
    }

    public final void keyPressed(int code) {
        // -6 and -7 are the soft keys; they are kept as raw codes
        if (code == -6 || code == -7)
            keyCode = code;
        else {
            // Digits, star and pound keep their raw code; any other key becomes a game action, so
            // an arrow-down key is stored as DOWN.
            if ((code >= KEY_NUM0 && code <= KEY_NUM9) ||
                    code == KEY_STAR || code == KEY_POUND) {
                keyCode = code;
            } else keyCode = getGameAction(code);
        }
    }

    public final void keyReleased(int code) {
        keyCode = 0;
    }

    public final boolean loadSounds(String[] soundNames) {
        this.soundNames = soundNames;
        try {
            players = new Player[this.soundNames.length];
            for (int i = 0; i < this.soundNames.length; i++) {
                // Names ending in amr are opened as AMR audio, all others as MIDI.
                if (this.soundNames[i].endsWith("amr"))
                    players[i] = Manager.createPlayer(
                            this.getClass().getResourceAsStream(this.soundNames[i]),
                            "audio/amr");
                else
                    players[i] = Manager.createPlayer(
                            this.getClass().getResourceAsStream(this.soundNames[i]),
                            "audio/midi");
                players[i].prefetch();
                players[i].addPlayerListener(this);
            }
        } catch (Exception e) {
            // Any failure ends loading and reports false; players not yet created stay null, which
            // playSound and stopSound skip.
            return false;
        }
        return true;
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }


    public final void playSound(int soundIndex, int loopCount) {
        if (soundIndex < 0 || soundIndex >= soundNames.length || players[soundIndex] == null) return;
        try {
            // Stopping first is needed because MMAPI rejects setLoopCount on a started player; a
            // loopCount of -1 loops until stopped.
            players[soundIndex].stop();
            players[soundIndex].setLoopCount(loopCount);
            players[soundIndex].start();
        } catch (Exception e) {
        }
    }

    public final void stopSound(int soundIndex) {
        if (soundIndex < 0 || soundIndex >= soundNames.length || players[soundIndex] == null) return;
        try {
            players[soundIndex].stop();
        } catch (Exception e) {
        }
    }

    public final boolean vibrate(int duration) {
        return GameMidlet.display.vibrate(duration);
    }

    public final void drawSprite(Graphics g, Image img, int x, int y, int width, int height, int rotation, int destX, int destY) {
        // The clip confines drawRegion to the destination rectangle and stays set after returning;
        // anchor 0 means the top-left corner sits at destX, destY.
        g.setClip(destX, destY, width, height);
        g.drawRegion(img, x, y, width, height, rotation, destX, destY, 0);
    }

    public final void showNotify() {
        if (handler != null)
            handler.setHidden(false);
    }

    public final void hideNotify() {
        if (handler != null)
            handler.setHidden(true);
    }

    public final void sizeChanged(int w, int h) {
        // Refreshes the cached size so the size getters follow the new canvas dimensions.
        width = getWidth();
        height = getHeight();
        super.sizeChanged(w, h);
    }
}
