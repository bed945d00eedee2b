import com.kimjunco.j2me.ConvKeyCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Stage-select screen drawing, music playback helpers, dialogue and scroll-text panels,
// the wipe transition, record store opening, and pause and resume handling.
public final class GameCanvas extends ConvKeyCanvas implements Runnable {
    public static Entity[] entities;
    public static boolean startFlag = true;
    public static int globalCount;
    private static byte screenState;
    private static int animFrame;
    private byte          cost = 5;
    /**
     * Font.getFont(64, 0, 8) is a small, plain, proportional font. The width of this one wide
     * glyph is the per-character estimate drawScrollingText uses. This declaration must stay above
     * fontHeight, which reads the font it assigns.
     */
    private static int textCharWidth = (font = Font.getFont(64, 0, 8)).charWidth('\u56fd');
    private static int fontHeight = font.getHeight();
    public static Graphics bufferGraphics;
    public static int sharedIndex;
    public static int sharedCount;
    public static int sharedOffsetX = 0;
    public static int sharedOffsetY = 0;
    public static Image[] sharedImages = new Image[3];
    private int resumeFlag;
    private boolean musicEnabled;
    private int stageSet;
    private int[] stageRatings = new int[21];
    public static int globalValue;
    private int selectedStage;
    private int gridColumns;
    private int stageCount;
    private static Player        musicPlayer;
    private static String[] musicTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    private static String currentMusic = "";
    private int wipeX;
    private boolean active;
    /**
     * One flag per dialogue step. paintDialogue shows the first step whose flag is still 0.
     */
    static byte[] dialogueFlags = new byte[35];
    private String[] dialogueTexts;
    private String[] dialogueLines;
    private int dialoguePage;
    private int dialogueLineCount;
    private int linesPerPage;
    private boolean showFrame;
    private int intText;
    private int dialogueMargin;
    private int dialogueHeight;
    private int dialogueY;
    private int dialogueWidth;
    private byte showPortrait;
    private String gameTitle;
    private RecordStore   recordStore;
    private boolean paused;
    private byte          pendingState;
    private boolean savedMusicEnabled;
    private Image background;
    private Image[] pieceImages;
    private int canvasWidth;
    private static int Col = 0;
    private Image startImage;
    private Image endImage;
    private int canvasHeight;
    private int[] columnX;
    private int[] rowMarks;
    private int offsetY;
    private int[][] frames;


    private void paintStageSelect(Graphics g){
		// Background
		g.drawImage(ResourceCache.loadImage("/pause.png"),0,0,0);
		// 標題
		int iconW=ResourceCache.loadImage("/guanqia_1.png").getWidth()/6,iconH=ResourceCache.loadImage("/guanqia_1.png").getHeight();
		drawClipped(g,ResourceCache.loadImage("/guanqia_2.png"),0,0,ResourceCache.loadImage("/guanqia_2.png").getWidth(),17,0,320/2,30,Graphics.HCENTER|Graphics.VCENTER);
		//邊框
		g.setColor(0xc18505);g.drawRect(21,140,280,55);
		//關卡名稱
		g.drawString(LevelData.stageNames[selectedStage+(stageSet==0?0:3*5)],320/2,174,Graphics.HCENTER|Graphics.TOP);
		//顯示通關評價
		drawClipped(g,ResourceCache.loadImage("/guoguanpingjia.png"),0,0,ResourceCache.loadImage("/guoguanpingjia.png").getWidth(),13,0,62,151,0);
		// Rating marks are 13-pixel cells 15 pixels apart, starting at x=106. Marks 1-4 use cell
		// 0, marks 5-7 use cell 1, and marks 8 and up use cell 2.
		for(int i=0;i<LevelData.spawnOrder[selectedStage+(stageSet==0?0:3*5)];i++){
			if(i<4)
				drawClipped(g,ResourceCache.loadImage("/guanqia_4.png"),0,0,13,13,0,66+i*15+40,151,0);
			if(i>=4&&i<7){
				drawClipped(g,ResourceCache.loadImage("/guanqia_4.png"),13,0,13,13,0,66+i*15+40,151,0);}
			if(i>6){
				drawClipped(g,ResourceCache.loadImage("/guanqia_4.png"),26,0,13,13,0,66+i*15+40,151,0);}
		}
		//圖示
		for(int i=0;i<stageCount;i++) 
			if(stageSet==0){
				// Grid cell i sits at x = 22 + column*38, y = 52 + row*47. For example, i=7 with 5
				// columns gives (98, 99). Frame 5 is the base icon, and rating r (1-5) overlays
				// frame r-1.
				drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*5,0,iconW,iconH,0,22+i%gridColumns*38,52+i/gridColumns*47,0);			
				if(stageRatings[i]!=0)
					drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*(stageRatings[i]-1),0,iconW,iconH,0,22+i%gridColumns*38,52+i/gridColumns*47,0);}
			else if(i<3)
			{
				drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*5,0,iconW,iconH,0,22+i%gridColumns*38,52+i/gridColumns*47,0);			
				if(stageRatings[i+3*5]!=0)
					drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*(stageRatings[i+3*5]-1),0,iconW,iconH,0,22+i%gridColumns*38,52+i/gridColumns*47,0);			
	}
		//選中圖示的框
		drawClipped(g,ResourceCache.loadImage("/guanqia_3.png"),((animFrame)%4)*(38),0,ResourceCache.loadImage("/guanqia_3.png").getWidth()/4,37,0,21+selectedStage%gridColumns*38,52+selectedStage/gridColumns*47,0);
	}
	/**
	 * Frees exactly the images paintStageSelect loads, so keep both lists matched.
	 */
	private static void releaseImages3(){
        ResourceCache.removeImage("/guanqia_1.png");
        ResourceCache.removeImage("/guanqia_2.png");
        ResourceCache.removeImage("/guanqia_3.png");
        ResourceCache.removeImage("/guoguanpingjia.png");
        ResourceCache.removeImage("/guanqia_4.png");
        ResourceCache.removeImage("/pause.png");
    }
	public final void playMusic(String name, boolean flag, int i) {
		// Does nothing while music is off or a player is already started
		if (!musicEnabled || (musicPlayer != null && musicPlayer.getState() == 400))
			return;
		// Stops the current track before loading the new one, because only one player is kept at a
		// time.
		if (!currentMusic.equals(name)) {
			stopMusic();
			loadMusic(name, flag, 1);
			try {
				if (musicPlayer != null) {
					musicPlayer.realize();
					musicPlayer.prefetch();
					musicPlayer.start();
				}
				// Returning here skips the error print when start succeeds or when no player could
				// be loaded.
				return;
			} catch (Exception _ex) {
				System.out.println((new StringBuffer("\u51fa\u9519\u7684\u97f3\u4e50\u662f")).append(name).toString());
				_ex.printStackTrace();
			}
		}
	}

	private void loadMusic(String name, boolean flag, int i) {
		try {

			InputStream is;

			// A missing resource leaves musicPlayer null after the stopMusic call in playMusic, so
			// nothing starts.
			if ((is = getClass().getResourceAsStream((new StringBuffer("/")).append(name).append(".mid").toString())) != null) {

				musicPlayer = Manager.createPlayer(is, musicTypes[i]);
				musicPlayer.realize();

				// A loop count of -1 repeats the track without end.
				if (flag)
					musicPlayer.setLoopCount(-1);
			}

			System.gc();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	private static void stopMusic() {
		try {
			if (musicPlayer != null) {
				// Stop, deallocate and close before nulling, so the next playMusic builds a fresh
				// player.
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				currentMusic = "";
				System.gc();
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();

		}
		return;
	}
    	private void updateWipe() {
		if (!active) {
			wipeX -= 8;
			bufferGraphics.setColor(0);
			bufferGraphics.setClip(0, 0, 320, 240);
			// Three bars with gaps trail the moving edge, and everything left of wipeX-28 is solid
			// black. Once that width turns negative, the last fillRect draws nothing.
			bufferGraphics.fillRect(wipeX, 0, 4, 240);
			bufferGraphics.fillRect(wipeX - 13, 0, 8, 240);
			bufferGraphics.fillRect(wipeX - 26, 0, 10, 240);
			bufferGraphics.fillRect(0, 0, wipeX - 28, 240);
			// The test needs wipeX to stay a multiple of the 8-pixel step. 320 is, and reaches 0
			// after 40 calls.
			if (wipeX == 0) {
				active = true;
				wipeX = 320;
			}
		}
	}
	private void paintDialogue(Graphics g1) {
		Object tb = null;
		showPortrait = 1;
		// After flag 9 the text index runs behind the flag index, so flag 9 shows text 8. When
		// every flag is set, the lines and frame from the previous call stay.
		if(dialogueFlags[0]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[0],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[1]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[1],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[2]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[2],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[3]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[3],40);
		}	else if(dialogueFlags[4]==0){
			showPortrait=0;
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[4],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[5]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[5],40);
		}	else if(dialogueFlags[6]==0){
			showPortrait=0;
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[6],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[7]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[7],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[8]==0){
			showFrame=false;
			dialogueLines=null;
		}	else if(dialogueFlags[9]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[8],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[10]==0){
			showFrame=false;
			dialogueLines=null;
		}	else if(dialogueFlags[11]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[9],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[12]==0){
			showFrame=false;
			dialogueLines=null;
		}else if(dialogueFlags[13]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[10],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[14]==0){
			showFrame=false;
			dialogueLines=null;
		}else if(dialogueFlags[15]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[11],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[16]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[12],  40);
		}else if(dialogueFlags[17]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[13],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[18]==0){
			showFrame=false;
			dialogueLines=null;
		}
		else if(dialogueFlags[19]==0){
			showFrame=true;
			showPortrait=0;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[14],  dialogueWidth- dialogueMargin, 0);
		}
		else if(dialogueFlags[20]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[15],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[21]==0){
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[16],  dialogueWidth- dialogueMargin, 0);
		}
			else if(dialogueFlags[22]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[17],  40);
		}else if(dialogueFlags[23]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[18],  40);
		}else if(dialogueFlags[24]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[19],  dialogueWidth- dialogueMargin, 0);
		}else if(dialogueFlags[25]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[20],  40);
		}else if(dialogueFlags[26]==0){
			intText=0;
			showFrame=true;
			showPortrait=0;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[21],  dialogueWidth- dialogueMargin, 0);
		}
		else if(dialogueFlags[27]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[22],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[28]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[23],  40);
		}else if(dialogueFlags[29]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[24],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[30]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[25],  dialogueWidth- dialogueMargin, 0);
		}	else if(dialogueFlags[31]==0){
			showFrame=false;
			dialogueLines=null;
			drawScrollingText(dialogueTexts[26],  40);
		}	else if(dialogueFlags[32]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[27],  dialogueWidth- dialogueMargin, 0);
		}else if(dialogueFlags[33]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[28],  dialogueWidth- dialogueMargin, 0);
		}else if(dialogueFlags[34]==0){
			intText=0;
			showFrame=true;
			dialogueLines=GraphicsUtil.wordWrap(dialogueTexts[29],  dialogueWidth- dialogueMargin, 0);
		}
		// Keeps dialogue drawing out of the bottom 48 rows.
		g1.setClip(0,0,240+80,240-48);
		if(showFrame){
			GraphicsUtil.drawWindowFrame(g1, 0, dialogueY, dialogueWidth, dialogueHeight);
			drawProgressBar(g1, 240+80, dialogueY);
		}
		if (dialogueLines != null) {
			if(showPortrait==1)
				g1.drawImage(ResourceCache.loadImage("/meinv.png"),0, dialogueY, 36);
			dialogueLineCount = dialogueLines.length;
			// Page p starts at line p*linesPerPage. For example, 3 lines per page on page 2 shows
			// lines 6-8.
			int k = dialoguePage * linesPerPage;
			int i = 0;

			while (k < dialogueLines.length && i < linesPerPage) {
				GraphicsUtil.drawOutlinedString(g1, dialogueLines[k], 10 * 2, dialogueY + 13 + fontHeight * i + 1 * 2,0, -1, 20);
				i++;
				k++;
			}
			// Resets the scroll offset so the next scrolling panel starts again from the right
			// edge.
			intText = 0;
		}
	}
	private static void drawProgressBar(Graphics g,int x,int y) {
		int h_2=ResourceCache.loadImage("/tiao.png").getHeight()/4;
		// tiao.png holds four stacked frames, and the frame advances every third animFrame.
		drawClipped(g,ResourceCache.loadImage("/tiao.png"),0,(animFrame/3)%4*h_2,ResourceCache.loadImage("/tiao.png").getWidth(),h_2,0, 240+80 ,y,Graphics.RIGHT|Graphics.TOP);	
	}

	private void drawScrollingText(String text, int scrollSpeed) {
		GraphicsUtil.drawWindowFrame(bufferGraphics, 0,152,240+80,40);
		drawProgressBar(bufferGraphics,240+80,152);
		// The text moves 3 pixels left per call.
		intText += 3;
		// Clipping to x 10-310 keeps the text inside the frame border.
		bufferGraphics.setClip(10, 152, 300, 40);
		GraphicsUtil.drawOutlinedString(bufferGraphics, text, 240+80 - intText, 182, 0,-1, 36);
		// Resets once the text has scrolled fully off the left. For example, 10 glyphs 16 pixels
		// wide reset at 480, after 160 calls.
		if (intText >= 240+80 + text.length() * textCharWidth)
			intText = 0;
		bufferGraphics.setClip(0,0,316,240-48);
	}
	private void openRecordStore() {
		try {
			// Passing true creates the store on first use.
			recordStore = RecordStore.openRecordStore(gameTitle, true);
	 		 } catch (Exception e) {
			e.printStackTrace();
		}
	}
	    protected final void hideNotify() {
        // State 19 is the paused state. Skipping a repeat call keeps pendingState from being
        // overwritten with 19.
        if (screenState!=19){
           paused = true;
            savedMusicEnabled=musicEnabled;
  
           pendingState=screenState;

            if (screenState==9) {
                byte value = cost;
            } else if (screenState==14)
                resumeFlag = 1;

        }

        stopMusic();

        changeState((byte) 19);

    }
    /**
     * Does not leave state 19 itself. pendingState and savedMusicEnabled hold what a resume needs.
     */
    protected final void showNotify() {
        paused=false;
    }
   
	private void paintTransition(Graphics g) {
		// The clip is reset to the full size of the current clip, starting from the origin.
		g.setClip(0, 0,g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0,g.getClipWidth(), g.getClipHeight());
		g.drawImage(background, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < 3; i++)
			if (frames[Col][i << 1] != -1) {
				int j = columnX[i];
				if (frames[Col][i << 1] == 3)
					j = columnX[0];
				else if (frames[Col][i << 1] == 4)
					j = columnX[2];
				// For piece 5, y is compared with rowMarks to pick the start image, the middle
				// piece or the end image.
				if (frames[Col][i << 1] == 5) {
					// Shifts the start and end images one pixel left in columns 1 and 2.
					int shift[] = {0, -1, -1};
					if (frames[Col][(i << 1) + 1] == rowMarks[0])
						g.drawImage(startImage, j + shift[i], offsetY + 55, 17);
					else if (frames[Col][(i << 1) + 1] == rowMarks[1])
						g.drawImage(pieceImages[frames[Col][i << 1]], j, offsetY + 28+55, 3);
					else if(frames[Col][(i << 1) + 1] == rowMarks[2])
						g.drawImage(endImage, j + shift[i], offsetY + 55, 17);
				} else
					g.drawImage(pieceImages[frames[Col][i << 1]], j, frames[Col][(i << 1) + 1] + offsetY + 28+55, 3);
			}
	}

    
}
