import com.kimjunco.j2me.ConvKeyCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {

  public static GameObject[] gameObjects;
  public static boolean autoMode = true;
  public static int stage = 0;
  public static int counter;
  private static byte screenState;
  private static int animFrame;
  private Image[] icons;
  private String[] logoFileNames = {"logo_SP.png", "logo_CP.png"};
  private int frameDelay = 10;
  private static int menuCursor2 = 0;
  static Font font;
  /**
   * Read once at class initialisation, so later changes to font do not update it.
   */
  private static int fontHeight = font.getHeight();
  private boolean confirmReady = false;
  public static Graphics mainGraphics;
  public static int offsetX;
  public static int offsetY;
  public static Image[] sharedImages = new Image[3];
  private int loadState;
  private boolean achievementPending;
  private int achievementTimer;
  private int achievementPhase;
  private int helpLineCount = 8;
  private boolean dirty = true;
  private String aboutText = "Trò chơi: Chiến địa rực lửa  \n Việt hóa : dichgia01 \n Upload by: games.example";
  private boolean aboutShown;
  private int boardX = 40;
  private int boardHeight = 72;
  private int menuLevel = 1;
  /**
   * Instance initialisers run in declaration order, so this uses boardHeight = 72 and gives 200.
   * Changing boardHeight later does not move boardBottom.
   */
  private int boardBottom = 272 - boardHeight;
  private byte confirmMode;
  private int optionCount = 3;
  private boolean flashing;
  private int portraitSize = 32;
  private int cooldownSize = 30;
  private int innerHeight = 19;
  private int currentLevel;
  private static Player musicPlayer;
  private String[] currentLines;
  private int pageIndex;
  private int cursorRow;
  private int mpValue;
  private int boxWidth;
  private boolean flagOne;
  private boolean flagTwo;
  private boolean flagThree;
  private boolean fadeInRunning;
  private boolean fadeOutRunning;
  private int stateCounter;
  private Image imageOne;
  private Image fadeImage;
  private Image background;
  private Image[] characterImages;
  private int screenWidth;
  private static int currentRow = 0;
  private Image enemyImage;
  private Image bulletImage;
  private int screenHeight;
  private int[][] drawCommands;
  private int animTimer;
  private static Image cachedImageA;
  private static Image backgroundImage;
  /**
   * Only states 8, 50 and 51 read these; the other states hard-code 320x240.
   */
  private static int screenW = 320;
  private static int screenH = 240;

  /**
   * Clears to black, then paints the current state. Any exception from a state is printed and
   * swallowed, so one bad frame does not stop the banner or later frames.
   */
  private void paintScreen(Graphics graphics) {
    try {
      fillScreen(0);
      switch (screenState) {
      case 0:
        fillScreen(0xffffffff);
        if (animFrame <= 30) {
          // icons must be loaded before state 0 runs. The first logo shows for animFrame up to 30,
          // the second for 31..60.
          graphics.drawImage(icons[0], 160, 120, 3);
        } else if (animFrame <= 60) {
          graphics.drawImage(icons[1], 160, 120, 3);
        } else {
          // '/' is a char, but the right operand is a String, so + concatenates to "/logo_SP.png".
          // At frame 61 both cache entries and the array are released before moving to state 1.
          ResourceCache.removeImage('/' + logoFileNames[0]);
          ResourceCache.removeImage('/' + logoFileNames[1]);
          icons = null;
          changeState((byte) 1);
        }
        break;

      case 1:
        graphics.setColor(0xffffffff);
        graphics.drawString("Bạn muốn mở nhạc ? ", 160, 120, 17);
        drawSoftKeys(graphics, "ok", "ko", -1);
        break;

      case 2:
        graphics.setColor(0xffffffff);
        graphics.drawString("Phím bất kì tiếp tục", 160, 120, 17);
        break;

      case 3:
        dirty = true;
        graphics.setColor(0xff0000);
        // The label sits four font heights above the bottom edge. With a 16-pixel font, y = 176.
        graphics.drawString(menuItems[menuCursor2], 160, 240 - (font.getHeight() << 2), 17);
        drawClipped(graphics, ResourceCache.loadImage("/menu_1.png"), 0, 0,
            ResourceCache.loadImage("/menu_1.png").getWidth(),
            ResourceCache.loadImage("/menu_1.png").getHeight(),
            0, 0, 0, 0);
        switch (menuLevel) {

        case 0:
          // blinking cursor
          if (animFrame % 10 != 0) {
            // Hidden only when animFrame is a multiple of 10, so it shows on 9 frames of 10.
            graphics.drawImage(ResourceCache.loadImage("/menu_4.png"), 160,
                230 - boardHeight, 3);
          }
          // menu_2.png holds three frames stacked vertically, each held for 5 ticks. The source y
          // groups as ((animFrame / 5 % 3) * height) / 3: with height 90 and animFrame 12, frame 2
          // starts at y 60.
          drawClipped(graphics, ResourceCache.loadImage("/menu_2.png"), 0,
              animFrame / 5 % 3 * ResourceCache.loadImage("/menu_2.png").getHeight() / 3,
              ResourceCache.loadImage("/menu_2.png").getWidth(),
              ResourceCache.loadImage("/menu_2.png").getHeight() / 3,
              0, 36 + boardX, 250 - boardHeight, 0);
          break;

        case 1:
          if (menuCursor2 == 4 && !aboutShown) {
            // menu_6.png is cut into frameDelay (10) equal rows indexed by menuCursor2. With the
            // cursor on 4 and aboutShown false, the last row (frameDelay - 1) shows instead. A
            // 200-pixel sheet gives 20-pixel rows, the last at y 180.
            drawClipped(graphics, ResourceCache.loadImage("/menu_6.png"), 0,
                (frameDelay - 1) * ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                ResourceCache.loadImage("/menu_6.png").getWidth(),
                ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                0, 160, boardBottom, 3);
          } else {
            drawClipped(graphics, ResourceCache.loadImage("/menu_6.png"), 0,
                menuCursor2 * ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                ResourceCache.loadImage("/menu_6.png").getWidth(),
                ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                0, 160, boardBottom, 3);
          }
          // left and right arrows wobble every few frames
          drawClipped(graphics, ResourceCache.loadImage("/menu_5.png"), 0, 0,
              ResourceCache.loadImage("/menu_5.png").getWidth() / 2,
              ResourceCache.loadImage("/menu_5.png").getHeight(),
              0, 95 + (animFrame / 3 % 2 == 0 ? -2 : 2), boardBottom, 3);
          // The right arrow is the right half of menu_5.png and moves opposite to the left one. On
          // even three-tick blocks they sit at x 93 and 227, on odd ones at 97 and 223.
          drawClipped(graphics, ResourceCache.loadImage("/menu_5.png"),
              ResourceCache.loadImage("/menu_5.png").getWidth() / 2, 0,
              ResourceCache.loadImage("/menu_5.png").getWidth() / 2,
              ResourceCache.loadImage("/menu_5.png").getHeight(),
              0, 225 + (animFrame / 3 % 2 == 0 ? 2 : -2), boardBottom, 3);
          break;

        default:
          break;
        }
        break;
        case 6:
          paintInfo(graphics);
          break;

        case 7:
          paintHelp(graphics);
          break;
          
        case 8: {
          try {
            // Loaded once and kept in statics shared by states 8, 50 and 51. A load failure is
            // swallowed and leaves the field null. drawImage then throws NullPointerException,
            // which the outer catch prints, ending this frame's state painting.
            if (cachedImageA == null) {
              cachedImageA = Image.createImage("/last.png");
            }
            if (backgroundImage == null) {
              backgroundImage = Image.createImage("/more.png");
            }
          } catch (Exception e) {}
          graphics.setClip(0, 0, screenW, screenH);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenW, screenH);
          graphics.drawImage(cachedImageA, 0, 0, 0);
          graphics.setClip(screenW / 2 - 40, screenH / 2, 80, 12);
          // The clip plus offset cuts a sub-rectangle out of more.png, because the image is placed
          // at the clip origin minus the source origin. At 320x240 the clip is 80x12 at (120,120)
          // and the image sits at (66,102), so the source region from x 54, y 18 shows.
          graphics.drawImage(backgroundImage, screenW / 2 - 40 - 54, screenH / 2 - 18, 0);
          graphics.setClip(0, screenH - 14, 12, 12);
          // Source (72,90), 12x12, drawn in the bottom-left corner. The next pair takes (84,90)
          // for the bottom-right corner.
          graphics.drawImage(backgroundImage, -72, screenH - 14 - 90, 0);
          graphics.setClip(screenW - 12, screenH - 14, 12, 12);
          graphics.drawImage(backgroundImage, screenW - 12 - 84, screenH - 14 - 90, 0);
        } break;
          
        case 50: {
          try {
            if (cachedImageA == null) {
              cachedImageA = Image.createImage("/last.png");
            }
            if (backgroundImage == null) {
              backgroundImage = Image.createImage("/more.png");
            }
          } catch (Exception e) {}
          graphics.setClip(0, 0, screenW, screenH);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenW, screenH);
          graphics.drawImage(cachedImageA, 0, 0, 0);
          // Here the image sits at the clip origin, so the source is (0,0), 120x12. The next pair
          // takes (120,0), and the corners take (0,90) and (24,90), each 24x12.
          graphics.setClip(screenW / 2 - 60, screenH / 2, 120, 12);
          graphics.drawImage(backgroundImage, screenW / 2 - 60, screenH / 2, 0);
          graphics.setClip(screenW / 2 - 40, screenH / 2 + 20, 120, 12);
          graphics.drawImage(backgroundImage, screenW / 2 - 40 - 120, screenH / 2 + 20, 0);
          graphics.setClip(0, screenH - 14, 24, 12);
          graphics.drawImage(backgroundImage, 0, screenH - 14 - 90, 0);
          graphics.setClip(screenW - 24, screenH - 14, 24, 12);
          graphics.drawImage(backgroundImage, screenW - 24 - 24, screenH - 14 - 90, 0);
        } break;
          
        case 51: {
          try {
            if (cachedImageA == null) {
              cachedImageA = Image.createImage("/last.png");
            }
            if (backgroundImage == null) {
              backgroundImage = Image.createImage("/more.png");
            }
          } catch (Exception e) {}
          graphics.setClip(0, 0, screenW, screenH);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenW, screenH);
          graphics.drawImage(cachedImageA, 0, 0, 0);
          // Source (54,36), 80x48: the clip is at (120,120) and the image at (66,84). The corners
          // take (0,90) and (48,90).
          graphics.setClip(screenW / 2 - 40, screenH / 2, 80, 48);
          graphics.drawImage(backgroundImage, screenW / 2 - 40 - 54, screenH / 2 - 36, 0);
          graphics.setClip(0, screenH - 14, 24, 12);
          graphics.drawImage(backgroundImage, 0, screenH - 14 - 90, 0);
          graphics.setClip(screenW - 24, screenH - 14, 24, 12);
          graphics.drawImage(backgroundImage, screenW - 24 - 48, screenH - 14 - 90, 0);
        } break;

        case 9:
          // screen shake: the horizontal offset flips sign every frame
          if (flashing) {
            // translate(a), a negated, draw, then translate(-a) leaves the origin where it
            // started. The sign flip makes the next frame draw at the opposite offset: +3 this
            // frame, -3 the next. flashing must not change inside drawScreen or updateWipe, or the
            // second translate is skipped and the origin stays shifted.
            mainGraphics.translate(optionCount, 0);
            optionCount = -optionCount;
          }
          drawScreen(graphics);
          updateWipe();
          if (flashing) {
            mainGraphics.translate(optionCount, 0);
          }
          break;

        case 12:
          // The reveal width grows by 8 every 2 ticks and wraps: 107, 115, 123, 131. << binds
          // looser than + is bracketed here, so this is (animFrame / 2 % 4) * 8.
          drawClipped(graphics, ResourceCache.loadImage("/loading.png"), 0, 0, 107
              + (animFrame / 2 % 4 << 3),
              ResourceCache.loadImage("/loading.png").getHeight(), 0, 85, 120, 0);
          break;

        case 13:
          graphics.setColor(0xffffffff);
          graphics.drawString("Chúc mừng thăng cấp ....... ", 160, 120, 17);
          break;

        case 14:
          if (loadState == 0) {
            drawScreen(graphics);
            paintDialogue(graphics);
            updateWipe();
          }
          break;

        case 15:
          paintStageSelect(graphics);
          updateWipe();
          break;

        case 16:
          graphics.drawImage(ResourceCache.loadImage("/pause.png"), 0, 0, 0);
          Graphics graphics2 = graphics;
          drawClipped(graphics2, ResourceCache.loadImage("/guanqia_2.png"),
              0, 17, ResourceCache.loadImage("/guanqia_2.png").getWidth(), 17,
              0, 160, 30, 3);
          drawClipped(graphics, ResourceCache.loadImage("/hero_1.png"), 0, 0,
              ResourceCache.loadImage("/hero_1.png").getWidth() >> 1,
              ResourceCache.loadImage("/hero_1.png").getHeight(),
              0, 30, 46, 0);
          // ui_tou.png is a row of 32-pixel cells, one per level, so level 2 starts at x 64. The
          // sheets below step the same way: 30-pixel cells in ui_ji1, 13-pixel rows in tianfu_1,
          // 27-pixel rows in tianfu_2, and two rows per level in ji_1 and ji_2 (steps of 26 and
          // 54).
          drawClipped(graphics,
              ResourceCache.loadImage("/ui_tou.png"),
              currentLevel * portraitSize, 0, portraitSize, portraitSize, 0,
              35, 51, 0);
          drawClipped(graphics, ResourceCache.loadImage("/hero_1.png"),
              ResourceCache.loadImage("/hero_1.png").getWidth() >> 1, 0,
              ResourceCache.loadImage("/hero_1.png").getWidth() >> 1,
              ResourceCache.loadImage("/hero_1.png").getHeight(),
              0, 1350, 46, 0);
          graphics.setColor(0xC18505);
          graphics.drawRect(75, 45, 200, 145);
          graphics.setColor(0x3E2706);
          graphics.drawLine(20, 191, 220, 191);
          drawClipped(graphics, ResourceCache.loadImage("/guoguanpingjia.png"),
              0, 26,
              ResourceCache.loadImage("/guoguanpingjia.png").getWidth(), 13, 0,
              67, 50, 0);
          drawClipped(graphics, ResourceCache.loadImage("/kuang_1.png"),
              0, 0, ResourceCache.loadImage("/kuang_1.png").getWidth(),
              ResourceCache.loadImage("/kuang_1.png").getHeight(), 0, 80, 65,
              0);

          drawClipped(graphics, ResourceCache.loadImage("/guoguanpingjia.png"),
              0, 13,
              ResourceCache.loadImage("/guoguanpingjia.png").getWidth(), 13, 0,
              67, 110, 0);

          drawClipped(graphics, ResourceCache.loadImage("/kuang_2.png"),
              0, 0, ResourceCache.loadImage("/kuang_2.png").getWidth(),
              ResourceCache.loadImage("/kuang_2.png").getHeight(), 0, 80,
              127, 0);
          drawClipped(graphics, ResourceCache.loadImage("/kuang_2.png"),
              0, 0, ResourceCache.loadImage("/kuang_2.png").getWidth(),
              ResourceCache.loadImage("/kuang_2.png").getHeight(), 0, 80,
              162, 0);
          drawClipped(graphics, ResourceCache.loadImage("/ui_ji1.png"),
              currentLevel * cooldownSize, 0, cooldownSize, cooldownSize, 0, 84, 68, 20);

          drawClipped(graphics, ResourceCache.loadImage("/tianfu_1.png"),
              0, 13 * currentLevel,
              ResourceCache.loadImage("/tianfu_1.png").getWidth(), 13, 0, 127,
              50, 0);

          drawClipped(graphics, ResourceCache.loadImage("/tianfu_2.png"),
              0, 27 * currentLevel,
              ResourceCache.loadImage("/tianfu_2.png").getWidth(), 27, 0, 121,
              70, 0);

          // Two 19-pixel cells per level: (currentLevel * 19) << 1 is level * 38, so level 1 uses
          // x 38 here and x 57 below.
          drawClipped(graphics, ResourceCache.loadImage("/ui_ji2.png"),
              currentLevel * innerHeight << 1, 0, innerHeight, innerHeight, 0,
              84,
              130, 20);

          drawClipped(graphics, ResourceCache.loadImage("/ui_ji2.png"),
              innerHeight + (currentLevel * innerHeight << 1), 0, innerHeight,
              innerHeight, 0, 84, 165, 20);

          drawClipped(graphics, ResourceCache.loadImage("/ji_1.png"),
              0, 26 * currentLevel,
              ResourceCache.loadImage("/ji_1.png").getWidth(), 13, 0, 127,
              110, 0);
          drawClipped(graphics, ResourceCache.loadImage("/ji_1.png"),
              0, 26 * currentLevel + 13,
              ResourceCache.loadImage("/ji_1.png").getWidth(), 13, 0, 187,
              110, 0);

          drawClipped(graphics, ResourceCache.loadImage("/ji_2.png"),
              0, 54 * currentLevel,
              ResourceCache.loadImage("/ji_2.png").getWidth(), 27, 0, 121,
              127, 0);

          drawClipped(graphics, ResourceCache.loadImage("/ji_2.png"),
              0, 54 * currentLevel + 27,
              ResourceCache.loadImage("/ji_2.png").getWidth(), 27, 0, 121,
              162, 0);

          updateWipe();
          break;

        case 17:
          paintAchievements(graphics);
          break;

        case 18:

          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, 320, 240);
          graphics.setColor(0xffffff);
          graphics.setClip(0, 0, 320, 240);
          // Anchors are MIDP Graphics bits. 17 is HCENTER|TOP, 36 is LEFT|BOTTOM for the left soft
          // key, and 40 is RIGHT|BOTTOM for the right. Elsewhere 3 is HCENTER|VCENTER and 20 is
          // TOP|LEFT.
          switch (confirmMode) {

          case 0:
            graphics.drawString("Xác nhận đọc lưu trữ ！ ", 160, 120, 17);
            graphics.drawString("ok", 2, 238, 36);
            graphics.drawString("ko", 318, 238, 40);
            break;

          case 1:
            graphics.drawString("Trò chơi không lưu trữ ！", 160, 120, 17);
            graphics.drawString("Trở về", 318, 238, 40);
            break;

          default:
            break;
          }
          break;

        case 19:
          graphics.setColor(0xffffffff);
          graphics.drawString("Trở về trò chơi", 160, 120, 17);
          drawSoftKeys(graphics, "", "Trở về", -1);
          break;

        case 20:
          graphics.setColor(0xffffffff);
          graphics.drawString("Xác nhận trở về menu chính ? ", 160, 120,
              17);
          drawSoftKeys(graphics, "ok", "ko", -1);
          break;

        case 21:
          Graphics graphics3 = graphics;
          if (flagOne) {
            // timed sequence of splash images before returning to the menu
            stateCounter++;
            graphics3.setClip(0, 0, screenWidth, screenHeight);
            // The counter is bumped before these checks, so the ranges run: 1..20 imageOne on
            // black, 21..40 characterImages[2] on white, 41..70 characterImages[4] on white. On
            // tick 71 the images are dropped and state 3 takes over. The checks must stay highest
            // threshold first.
            if (stateCounter > 70) {
              imageOne = null;
              characterImages[4] = null;
              characterImages[2] = null;
              changeState((byte) 3);
              currentRow = 0;
            } else if (stateCounter > 40) {
              graphics3.setColor(0xffffff);
              graphics3.fillRect(0, 0, screenWidth, screenHeight);
              graphics3.drawImage(characterImages[4],
                  screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (stateCounter > 20) {
              graphics3.setColor(0xffffff);
              graphics3.fillRect(0, 0, screenWidth, screenHeight);
              graphics3.drawImage(characterImages[2],
                  screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (stateCounter > 0) {
              graphics3.setColor(0);
              graphics3.fillRect(0, 0, screenWidth, screenHeight);
              graphics3.drawImage(imageOne, screenWidth / 2, 0, 17);
            }
          } else {
            graphics3.setClip(0, 0, screenWidth, screenHeight);
            if (fadeInRunning) {
              graphics3.setColor(0);
              graphics3.fillRect(0, 0, screenWidth, screenHeight);
              graphics3.drawImage(imageOne, screenWidth / 2, 0, 17);
              // The fade-in lasts until stateCounter passes 20, then the counter resets for the
              // next phase.
              if (fadeInRunning) {
                stateCounter++;
                if (stateCounter > 20) {
                  fadeInRunning = false;
                  stateCounter = 0;
                }
              }
            } else if (fadeOutRunning) {
              graphics3.setColor(0);
              graphics3.fillRect(0, 0, screenWidth, screenHeight);
              graphics3.drawImage(imageOne, screenWidth / 2, 0, 17);
              stateCounter++;
              graphics3.setColor(0xff0000);
              graphics3.drawImage(fadeImage, 0, screenHeight, 36);
            } else if (flagThree) {
              // advance one row every five ticks
              animTimer++;
              int i2 = animTimer / 5 % 2;
              switch (i2) {
              default:
                break;
              case 1:
                currentRow++;
                animTimer = 0;
                break;
              }
              // The row is advanced before this check, so the last index paintTransition sees is
              // drawCommands.length - 1.
              if (currentRow >= drawCommands.length - 1) {
                flagThree = false;
                stateCounter = 0;
                animTimer = 0;
              }
              paintTransition(graphics3);
            } else {
              graphics3.setColor(0);
              graphics3.fillRect(0, 0, graphics3.getClipWidth(), graphics3.getClipHeight());
              paintTransition(graphics3);
              stateCounter++;
              if (stateCounter > 30
                  && (!flagTwo || musicPlayer.getState() == 300)) {
                changeState((byte) 3);
                imageOne = null;
                fadeImage = null;
                background = null;
                characterImages = null;
                enemyImage = null;
                bulletImage = null;
                currentRow = 0;
              }
            }
          }

          break;

        default:
          break;
        }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // This sits outside the try, so the banner still draws when the state painting threw. It is
    // clipped to the bottom 48 rows, y 192 to 239.
    if (achievementPending) {
      // achievement banner: three frames shown in turn at the bottom of the screen
      Graphics graphics4 = graphics;
      graphics4.setClip(0, 192, 320, 48);
      achievementTimer++;
      // Phase lengths are 2 ticks of frame 0, 40 of frame 1, then 2 and 2 of frame 2, about 46
      // ticks in all. The timer is bumped before the == test and reset on each advance, so each
      // phase counts from 1. The tick that reaches the limit still draws the old phase's frame.
      switch (achievementPhase) {
      case 0:
        if (achievementTimer == 2) {
          achievementPhase++;
          achievementTimer = 0;
        }
        // chengjiu.png holds three equal frames stacked vertically, each centred at x = 160 -
        // width / 2.
        drawClipped(graphics4,
            ResourceCache.loadImage("/chengjiu.png"), 0, 0,
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        return;

      case 1:

        if (achievementTimer == 40) {
          achievementPhase++;
          achievementTimer = 0;
        }
        drawClipped(graphics4,
            ResourceCache.loadImage("/chengjiu.png"), 0,
            1 * (ResourceCache.loadImage("/chengjiu.png").getHeight() / 3),
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        return;

      case 2:
        if (achievementTimer == 2) {
          achievementPhase++;
          achievementTimer = 0;
        }
        drawClipped(graphics4,
            ResourceCache.loadImage("/chengjiu.png"), 0,
            2 * (ResourceCache.loadImage("/chengjiu.png").getHeight() / 3),
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        return;

      case 3:
        if (achievementTimer == 2) {
          achievementPhase = 0;
          achievementTimer = 0;
          achievementPending = false;
        }
        drawClipped(graphics4,
            ResourceCache.loadImage("/chengjiu.png"), 0,
            2 * (ResourceCache.loadImage("/chengjiu.png").getHeight() / 3),
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        break;
      default:
        break;
      }
    }
  }

  private void paintHelp(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    currentLines = GraphicsUtil.wrapText(helpText, boxWidth - mpValue, 0);
    if (currentLines != null) {
      cursorRow = currentLines.length;
      // Page p shows wrapped lines p*8 to p*8+7, stepping fontHeight+2 down from y 53. The text is
      // re-wrapped on every paint. When wrapText returns null, only the black background is drawn.
      int i = pageIndex * helpLineCount;
      int j = 0;
      for (; i < currentLines.length && j < helpLineCount; i++, j++)
        GraphicsUtil.drawOutlinedString(g, currentLines[i], 20,
            53 + j * (fontHeight + 2), 0, -1, 20);

      g.setColor(0xffffff);
      g.drawString("Trợ giúp trò chơi", 160, 5, 17);
      // cursorRow keeps the wrapped line count. For 20 lines, 20 / 8 = 2 is shown as a total of 3.
      g.drawString("<<  " + (pageIndex + 1) + " / "
          + (cursorRow / helpLineCount < helpLineCount
              ? cursorRow / helpLineCount + 1
              : cursorRow / helpLineCount)
          + "  >>", 160, 220, 17);
      g.drawString("Trở về", 318, 238, 40);
    }
  }

  private void paintInfo(Graphics graphics) {
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, 240);

    // Same paging as paintHelp, applied to aboutText.
    currentLines = GraphicsUtil.wrapText(aboutText, boxWidth - mpValue, 0);
    if (currentLines != null) {
      cursorRow = currentLines.length;
      int l1 = pageIndex * helpLineCount;
      int i1 = 0;
      for (; l1 < currentLines.length && i1 < helpLineCount; i1++, l1++)
        GraphicsUtil.drawOutlinedString(graphics, currentLines[l1], 20,
            53 + i1 * (fontHeight + 2), 0, -1, 20);

      graphics.setColor(0xffffff);
      graphics.drawString("Thông tin trò chơi", 160, 5, 17);
      graphics.drawString("<<  " + (pageIndex + 1) + " / "
          + (cursorRow / helpLineCount < helpLineCount
              ? cursorRow / helpLineCount + 1
              : cursorRow / helpLineCount)
          + "  >>", 160, 220,
          17);
      graphics.drawString("Trở về", 318, 238, 40);
    }
  }

  /**
   * Returns to the menu (state 3) only once confirmReady is set; otherwise does nothing.
   */
  private void exitIfPending() {
    if (confirmReady) {
      try {
        changeState((byte) 3);
        return;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Drops the five sheets that state 3 looks up by path on every menu frame.
   */
  private static void unloadMenuImages() {
    ResourceCache.removeImage("/menu_1.png");
    ResourceCache.removeImage("/menu_2.png");
    ResourceCache.removeImage("/menu_6.png");
    ResourceCache.removeImage("/menu_4.png");
    ResourceCache.removeImage("/menu_5.png");
  }
}
