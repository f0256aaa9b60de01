// Shared numeric identifiers
public final class GameConstants {
    public static int idFour = 4;
    public static int idOne = 1;
    public static int idNine = 9;
    public static int idFive = 5;
    public static int idTen = 10;
    public static int idSeven = 7;
    public static int idTwo = 2;
    public static int idThree = 3;
    public static int idEight = 8;
    public static int idSix = 6;
}
