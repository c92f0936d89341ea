package main;

import javax.microedition.lcdui.Graphics;

public class GameState {

    /**
     * keysDown holds the current key mask. keysLast is the mask seen last frame, and keysPressed
     * keeps taps that were released before being seen.
     */
    static int keysDown      = 0;
    static int keysHeld       = 0;
    static int keysLast       = 0;
    static int keysPressed    = 0;
    /** Taps released before a frame saw them: the frame that sees them clears keysDown after. */
    static int keysHandled    = 0;

    static int keyLockFrames       = 0;

    static Graphics graphics;

    long timestamp;

    static boolean paused    = false;
    static boolean canvasHidden   = false;

    static int screenMode = 1;
    static int textReturnMode;
    static int cursor        = 0;
    static boolean loaded      = false;

    static int frameCount     = 0;
    static int menuChoice     = 1;
    static int modeFrames  = 0;
    static int mapId;

    static boolean flagT      = false;
    static boolean soundEnabled      = true;
    static boolean popupOpen  = false;
    static boolean prologueDone;
    /** Set when the world map sends the hero to another area. */
    static boolean travelPending;

    /**
     * Raw script bytes, which loadScript also hands to LevelRunner together with their length.
     */
    static byte[] scriptData;

    static int mapX      = 0;
    static int mapY      = 0;

    static Actor[] actors;
    static short[] actorFrames;
    static boolean[] actorFlags;

    static Actor[] sprites;
    static Actor player = new Actor();

    static int coins;

    static Animation[] animations;

    static byte[] tileData;

    static byte[] collisionData;
    static byte[] mapLayerData;
    static int[] tileIndex;

    static int[][] tileMap;
    static int mapWidth;
    static int mapHeight;

    static boolean scriptRunning = false;

    static boolean musicOn       = true;

    /**
     * Each row is laid out as [command, arg1, arg2, status, group size]. storyIndex points to the
     * first row of the current group.
     */
    static int[][] storyScript;
    static int storyIndex;

    static long lastTime;

}
