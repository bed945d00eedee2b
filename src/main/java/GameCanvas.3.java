import com.kimjunco.j2me.ConvKeyCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {
    public static Monster[] monsters;
    public static int counter;
    /**
     * Static, so every new GameCanvas replaces the map that all instances share.
     */
    private static TileMap gameMap;

    /**
     * Static and sized for exactly three icons, which the constructor fills at indices 0 to 2 and
     * overwrites on each construction.
     */
    public static Image[] iconImages = new Image[3];
    public static int enemiesAlive;
    private int currentLevel = 0;
    private int columnCount = 7;
    private int choiceCount = 14;

    private int dialogX = 320;


    /**
     * Twelve pairs. The first member is 2 in the first six pairs and 9 in the last six, and the
     * second runs 3, 5, ... 13 in each half.
     */
    private int[] dialogPages = {2, 3, 2, 5, 2, 7, 2, 9, 2, 11, 2, 13,9, 3, 9, 5, 9, 7, 9, 9, 9, 11, 9, 13 };


    /**
     * Four rows of twelve. Row n holds n*100 followed by offsets 0, 0, 50, 51, 60 and 61, and the
     * last six entries repeat the first six.
     */
    private int[][] dialogLines = {{100, 100, 150, 151, 160, 161, 100, 100, 150, 151, 160, 161},
            {200, 200, 250, 251, 260, 261, 200, 200, 250, 251, 260, 261},
            {300, 300, 350, 351, 360, 361, 300, 300, 350, 351, 360, 361},
            {400, 400, 450, 451, 460, 461, 400, 400, 450, 451, 460, 461}};
    private String[] dialogKeys = {"Hoan ngh\u00eanh tham gia chi\u1ebfn d\u1ecbch cu\u1ed1i c\u00f9ng\uff01 ",
            "Ph\u00edm 2/4/6/8 kh\u1ed1ng ch\u1ebf di \u0111\u1ed9ng , ph\u00edm 5 x\u00e1c nh\u1eadn . ",
            "V\u00f9ng m\u00e0u xanh \u0111\u01b0\u1ee3c ch\u1ecdn l\u00e0 \u0111\u1ecba h\u00ecnh c\u00f3 th\u1ec3 \u0111\u1eb7t ph\u00e1o th\u00e1p , m\u00e0u \u0111\u1ecf th\u00ec kh\u00f4ng th\u1ec3 \u0111\u1eb7t . ",
            "Xin m\u1eddi di \u0111\u1ed9ng t\u1edbi \u0111\u1ea5t tr\u1ed1ng , nh\u1ea5n 5 , b\u1eaft \u0111\u1ea7u t\u1ea1o ph\u00e1o th\u00e1p . ",
            "k\u1ebf ti\u1ebfp , xin m\u1eddi l\u1ef1a ch\u1ecdn ki\u1ebfn t\u1ea1o ph\u00e1o th\u00e1p . Ph\u00edm 1,3,7,9 l\u1ef1a ch\u1ecdn t\u01b0\u01a1ng \u1ee9ng ph\u00e1o th\u00e1p , ph\u00edm 5 \u0111\u1ec3 x\u00e2y d\u1ef1ng . ",
            "B\u00e2y gi\u1edd , xin m\u1eddi nh\u1ea5n 1 l\u1ef1a ch\u1ecdn S\u00fang m\u00e1y, nh\u1ea5n 5 \u0111\u1ec3 x\u00e2y d\u1ef1ng . ",
            "Ph\u00eda d\u01b0\u1edbi bi\u1ec3u di\u1ec5n c\u00e1c lo\u1ea1i ph\u00e1o th\u00e1p ph\u01b0\u01a1ng ph\u00e1p s\u1eed d\u1ee5ng . ",
            "S\u00fang m\u00e1y \uff081\uff09 l\u00e0 v\u0169 kh\u00ed t\u1ea5n c\u00f4ng t\u1ea7m trung, l\u1ef1c s\u00e1t th\u01b0\u01a1ng trung b\u00ecnh , t\u00ednh n\u0103ng \u1ed5n \u0111\u1ecbnh , kh\u00f4ng th\u1ec3 thi\u1ebfu . ",
            "H\u1ecfa c\u00f4ng (3) v\u0169 kh\u00ed t\u1ea7m g\u1ea7n , k\u00e9o d\u00e0i t\u1ed5n th\u01b0\u01a1ng hi\u1ec7u qu\u1ea3 , c\u00f3 th\u1ec3 c\u00f4ng k\u00edch di\u1ec7n t\u00edch r\u1ed9ng . ",
            "H\u1ecfa ti\u1ec5n\uff087\uff09v\u0169 kh\u00ed t\u1ea7m xa , l\u1ef1c s\u00e1t th\u01b0\u01a1ng kh\u00e1 cao . ",
            "Trung t\u00e2m\uff089\uff09v\u0169 kh\u00ed h\u1ed9 tr\u1ee3 t\u1ea7m trung , c\u00f4ng k\u00edch c\u00f3 hi\u1ec7u \u1ee9ng l\u00e0m ch\u1eadm . ",
            "\u0110\u00e3 bi\u1ebft t\u1ea5t c\u1ea3 ph\u00e1o th\u00e1p t\u00ednh n\u0103ng , b\u00e2y gi\u1edd xin m\u1eddi th\u1eed ki\u1ebfn t\u1ea1o 2 ph\u00e1o th\u00e1p . ",
            "Xin m\u1eddi t\u00f9y \u00fd x\u00e2y 2 ph\u00e1o \u0111\u00e0i . ",
            "Qu\u00e2n \u0111\u1ecbch ti\u1ebfn c\u00f4ng , ch\u00fang ta \u0111\u00e3 chu\u1ea9n b\u1ecb \u0111\u1ea7y \u0111\u1ee7 n\u00ean kh\u00f4ng c\u1ea7n lo l\u1eafng . ",
            "Ch\u00fac m\u1eebng , s\u00fang m\u00e1y th\u00e1p th\u0103ng c\u1ea5p . ",
            "Ph\u00edm 5 l\u1ef1a ch\u1ecdn th\u0103ng c\u1ea5p th\u00e1p ph\u00e1o , c\u00f3 th\u1ec3 ti\u1ebfn h\u00e0nh c\u01b0\u1eddng h\u00f3a , c\u1ea7n hao ph\u00ed l\u01b0\u1ee3ng ti\u1ec1n nh\u1ea5t \u0111\u1ecbnh .",
            "M\u00e0u lam v\u00f2ng s\u00e1ng b\u00e0y t\u1ecf ph\u00e1o th\u00e1p th\u0103ng c\u1ea5p . ",
            "Xin m\u1eddi nh\u1ea5n 5 l\u1ef1a ch\u1ecdn ph\u00e1o th\u00e1p ti\u1ebfn h\u00e0nh th\u0103ng c\u1ea5p . ",
            "Xin m\u1eddi nh\u1ea5n 5 x\u00e1c nh\u1eadn th\u0103ng c\u1ea5p .",
            "Th\u00f4ng qua th\u0103ng c\u1ea5p , c\u00f3 th\u1ec3 t\u0103ng ph\u00e1o th\u00e1p h\u1ecfa l\u1ef1c , ph\u1ea1m vi c\u00f4ng k\u00edch v\u00e0 t\u1ea7n su\u1ea5t c\u00f4ng k\u00edch . Th\u0103ng c\u1ea5p ph\u00e1o th\u00e1p c\u0169ng c\u1ea7n ti\u1ec1n . T\u1ea1o th\u00e1p hay th\u0103ng c\u1ea5p ? C\u00e1i n\u00e0y c\u1ea7n c\u00e2n nh\u1eafc . Ph\u00eda d\u01b0\u1edbi gi\u1edbi thi\u1ec7u m\u1ed9t k\u1ef9 n\u0103ng . M\u1ed7i anh h\u00f9ng c\u00f3 k\u1ef9 n\u0103ng dut nh\u1ea5t . V\u0169 kh\u00ed \u0111\u1ea1i s\u01b0 k\u1ef9 n\u0103ng l\u00e0 \u0111\u1ec3 cho t\u1ea5t c\u1ea3 ph\u00e1o \u0111\u00e0i b\u1eafn t\u1ed1c \u0111\u1ec1 cao 50% . ",
            "Ph\u00edm * d\u1ee5ng k\u1ef9 n\u0103ng .",
            "K\u1ef9 n\u0103ng m\u1eb7c d\u00f9 uy l\u1ef1c , nh\u01b0ng c\u1ea7n c\u00f3 th\u1eddi gian h\u1ed3i ph\u1ee5c , cho n\u00ean ph\u1ea3i h\u1ee3p l\u00fd s\u1eed d\u1ee5ng . T\u1ed1t l\u1eafm , ch\u00fang ta \u0111\u00e3 l\u00e0m r\u1ea5t t\u1ed1t ! ",
            "Th\u00f4ng qua b\u1ea3n \u0111\u1ed3 , ch\u00fang ta c\u00f3 th\u1ec3 bi\u1ebft \u0111\u01b0\u1ee3c th\u1eddi qu\u00e1i v\u1eadt \u0111\u1ebfn . N\u1ebfu nh\u01b0 \u0111\u00e3 chu\u1ea9n b\u1ecb xong , c\u00f3 th\u1ec3 nh\u1ea5n 0 \u0111\u1ec3 qua nhanh .",
            "Nh\u1ea5n ph\u00edm 0 , b\u1ecf qua giai \u0111o\u1ea1n ch\u1edd \u0111\u1ee3i , ti\u1ebfn v\u00e0o v\u00f2ng k\u1ebf ti\u1ebfp . ",
            "Ch\u00fa \u00fd \uff01 C\u00f3 qu\u00e2n \u0111\u1ecbch \u0111i chung \u0111\u1ec3 che ch\u1eafn , b\u1ecdn ch\u00fang c\u0169ng ch\u1ec9 c\u00f3 th\u1ec3 che v\u00e0i t\u00ean , cho n\u00ean \u0111\u1ed1i v\u1edbi ph\u00f3 bi\u1ec7n ph\u00e1p t\u1ed1t nh\u1ea5t l\u00e0 ph\u00e2n t\u00e1n ph\u00e1o th\u00e1p . ",
            "Qu\u00e1i v\u1eadt kh\u00e1c nhau kh\u00f4ng c\u00f3 c\u00f9ng \u0111\u1eb7c t\u00ednh , n\u1ebfu nh\u01b0 mu\u1ed1n tra x\u00e9t \u0111\u1eb7c \u0111i\u1ec3m m\u1ed7i lo\u1ea1i qu\u00e1i v\u1eadt , m\u1eddi v\u00e0o \u201c Tr\u1ee3 gi\u00fap \u201d . ",
            "Ph\u00edm # t\u0103ng t\u1ed1c \u0111\u1ed9 tr\u00f2 ch\u01a1i .",
            "\u1ede m\u00e0n \u1ea3nh ph\u00eda d\u01b0\u1edbi c\u00f3 th\u1ec3 tra x\u00e9t t\u00ecnh h\u00ecnh c\u0103n c\u1ee9 v\u00e0 ti\u1ec1n , gi\u1eef v\u1eefng c\u0103n c\u1ee9 th\u00ec khi qua c\u1eeda s\u1ebd \u0111\u1ea1t \u0111\u01b0\u1ee3c \u0111\u00e1nh gi\u00e1 cao . ",
            "\u1ede \u201c Tr\u1ee3 gi\u00fap \u201d c\u00f3 th\u1ec3 tra x\u00e9t \u0111\u1eb7c \u0111i\u1ec3m th\u00e1p ph\u00e1o v\u00e0 qu\u00e1i v\u1eadt . ",
            "Ta cho l\u00e0 kh\u00f4ng c\u00f2n c\u00f3 g\u00ec \u0111\u1ec3 d\u1ea1y b\u1ea1n n\u1eefa, n\u1ebfu nh\u01b0 c\u00f2n kh\u00f4ng hi\u1ec3u , m\u1eddi tham kh\u1ea3o \u201c Tr\u1ee3 gi\u00fap \u201d . "};
    /**
     * Stays null until a set of lines is chosen, so readers must handle null.
     */
    private String[] currentLines = null;
    private int pageIndex = 0;
    private int cursorRow = 0;


    private int cursorCount = 2;
    private int mpValue = 50;
    private int cursorX2 = 0;

    private int panelHeight = 70;
    /**
     * Works out to 192 - 70 = 122, so a panel of panelHeight drawn here ends at y 192. panelHeight
     * must stay declared above this line; otherwise it still reads 0 here and the result is 192.
     */
    private int boxY = 192 - this.panelHeight;
    private int boxWidth = 320;

    private String gameTitle = "TD";



    /**
     * Sixteen strictly increasing entries from 0 to 41. An index read from here must stay below
     * 16.
     */
    private int[] levelOrder = {
            0, 1, 5, 8, 11, 14, 17, 20, 23, 26, 29, 31, 34,37, 39, 41
    };
    private int selectedLevel = 1;


    private boolean redrawNeeded = true;
    private boolean fadeInRunning = true;
    private boolean fadeOutRunning = true;


    private Image background = null;
    private Image enemyImage = null;
    private Image bulletImage = null;


    private int[] laneYs = {48, 120, 190};


    private int[] unitSpeeds = {16, 14, 5, 1, -3, -2, 2};
    private int[] hitPoints = {18, 15, -2, 0};
    private int baseY = 72;
    /**
     * Static, so it is already set when the instance initializer of drawCommands reads it.
     */
    private static int defaultDelay = 40;
    /**
     * Rows copy the values of unitSpeeds, hitPoints and defaultDelay when the canvas is built, so
     * later changes to those arrays leave these rows unchanged. unitSpeeds and hitPoints must stay
     * declared above this field, since instance initializers run in textual order. Each row holds
     * three code and value pairs and then a delay, which is 500 in the first row, 1000 in the last
     * and defaultDelay elsewhere. Two rows carry an eighth entry, 2 and 1. Codes 2, 3 and 4 take a
     * unitSpeeds entry, and codes -1 and 5 take a hitPoints entry.
     */
    private int[][] drawCommands = {
            {2, unitSpeeds[6], 0, unitSpeeds[6], 1, unitSpeeds[6], 500},
            {2, unitSpeeds[2], 0, unitSpeeds[2], 1, unitSpeeds[2], defaultDelay},
            {2, unitSpeeds[1], 0, unitSpeeds[1], 1, unitSpeeds[1], defaultDelay},
            {2, unitSpeeds[0], 0, unitSpeeds[0], 1, unitSpeeds[0], defaultDelay, 2},
            {-1, hitPoints[0], -1, hitPoints[0], -1, hitPoints[0], defaultDelay},
            {-1, hitPoints[0], 5, hitPoints[0], -1, hitPoints[0], defaultDelay},
            {-1, hitPoints[0], 5, hitPoints[1], -1, hitPoints[0], defaultDelay},
            {-1, hitPoints[0], 5, hitPoints[2], -1, hitPoints[0], defaultDelay},
            {-1, hitPoints[0], 5, hitPoints[3], -1, hitPoints[0], defaultDelay},
            {-1, hitPoints[0], 5, hitPoints[0], -1, hitPoints[0], defaultDelay},
            {-1, hitPoints[0], 5, hitPoints[1], 5, hitPoints[0], defaultDelay, 1},
            {-1, hitPoints[0], 5, hitPoints[2], 5, hitPoints[1], defaultDelay},
            {5, hitPoints[0], 5, hitPoints[3], 5, hitPoints[2], defaultDelay},
            {5, hitPoints[1], 5, hitPoints[0], 5, hitPoints[3], defaultDelay},
            {5, hitPoints[2], 5, hitPoints[1], 5, hitPoints[0], defaultDelay},
            {5, hitPoints[3], 5, hitPoints[2], 5, hitPoints[1], defaultDelay},
            {5, hitPoints[0], 5, hitPoints[3], 5, hitPoints[2], defaultDelay},
            {5, hitPoints[1], 5, hitPoints[0], 5, hitPoints[3], defaultDelay},
            {5, hitPoints[2], 2, unitSpeeds[0], 5, hitPoints[0], defaultDelay},
            {5, hitPoints[3], 2, unitSpeeds[1], 5, hitPoints[1], defaultDelay},
            {5, hitPoints[0], 2, unitSpeeds[2], 5, hitPoints[2], defaultDelay},
            {5, hitPoints[1], 2, unitSpeeds[3], 5, hitPoints[3], defaultDelay},
            {5, hitPoints[2], 2, unitSpeeds[4], 5, hitPoints[0], defaultDelay},
            {5, hitPoints[3], 2, unitSpeeds[5], 5, hitPoints[1], defaultDelay},
            {3, unitSpeeds[0], 2, unitSpeeds[6], 5, hitPoints[2], defaultDelay},
            {3, unitSpeeds[1], 2, unitSpeeds[6], 5, hitPoints[3], defaultDelay},
            {3, unitSpeeds[2], 2, unitSpeeds[6], 5, hitPoints[0], defaultDelay},
            {3, unitSpeeds[3], 2, unitSpeeds[6], 5, hitPoints[1], defaultDelay},
            {3, unitSpeeds[4], 2, unitSpeeds[6], 5, hitPoints[2], defaultDelay},
            {3, unitSpeeds[5], 2, unitSpeeds[6], 5, hitPoints[3], defaultDelay},
            {4, unitSpeeds[0], 2, unitSpeeds[6], 3, unitSpeeds[6], defaultDelay},
            {4, unitSpeeds[1], 2, unitSpeeds[6], 3, unitSpeeds[6], defaultDelay},
            {4, unitSpeeds[2], 2, unitSpeeds[6], 3, unitSpeeds[6], defaultDelay},
            {4, unitSpeeds[6], 2, unitSpeeds[6], 3, unitSpeeds[6], 1000}
    };

    public GameCanvas(CMidlet midlet) {
        int[] unusedOffsets = {5, 18, 45, 65};
        int[] unusedHitPoints = {16, 12, 2, -8, -12};
        // run() starts before loadResources, the map and the icons below are set up, so anything
        // it reads from them may not be ready yet.
        new Thread(this).start();
        loadResources();
        gameMap = new TileMap();
        setFullScreenMode(true);
        iconImages[0] = ImageLoader.loadImage("/p0.png");
        iconImages[1] = ImageLoader.loadImage("/p1.png");
        iconImages[2] = ImageLoader.loadImage("/p2.png");
        changeState((byte) 21);
    }

}
