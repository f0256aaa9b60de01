// Key codes kept in GameCanvas.pendingAction; -1 is none, and 11, 12 and 13 (keys 7, * and #)
// are written as literals
public final class GameConstants {
    public static int MOVE_RIGHT = 4;
    public static int MOVE_UP = 1;
    public static int SOFT_LEFT = 9;
    public static int FIRE = 5;
    public static int SOFT_RIGHT = 10;
    public static int NUM1 = 7;
    public static int MOVE_DOWN = 2;
    public static int MOVE_LEFT = 3;
    public static int NUM3 = 8;
    public static int NUM0 = 6;
}
