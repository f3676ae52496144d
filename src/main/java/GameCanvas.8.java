import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   private int levelIndex2 = 0;
   /**
    * Energy bar divisor for levelIndex2 0 to 2, so each entry must stay non-zero.
    */
   private final byte[] hitCodes = new byte[]{(byte)15, (byte)14, (byte)13};
   private boolean dirty2 = false;
   private int tickCount = 0;
   private boolean[] dirPressed = new boolean[4];
   private int phase;
   private Graphics graphics;
   /**
    * Monospace, plain, small system font.
    */
   private final Font font = Font.getFont(32, 0, 8);
   private final int fontHeight = this.font.getHeight();
   private int keyCode;
   private int lastKey;
   private boolean dirty;
   private boolean running;
   private Random random;
   private int frameCount;
   private static short[] decodeTable;
   public static short[] animFrames;
   public static short[] animDelays;
   private short[][] bitmapRows;
   public static short[] fallFrames;
   private int backgroundColor;
   private int multiplier;
   public static short[][] tileFrames;
   public static short[] bgPalette;
   public static short[] enemyFrames;
   public static short[] bossFrames;
   public static short[] pattern;
   private Image[] imageCache = new Image[6];
   private Sprite[][] spriteGrid;
   private byte[] spriteCounts;
   private Sprite player;
   private Sprite boss;
   private int lives;
   public int lives2;
   private Image[] hudImages;
   private int mapWidth;
   private boolean[] solid;
   private boolean[] downFlags;
   private int mapRows;
   private int scrollX;
   private int scrollY;
   private boolean hitFlag;
   private int cursorIndex;
   private int hitCount;
   public static short[] angleTable;
   private boolean[] brickHit;
   private int score;
   private int bonusCount3;
   private final int[] colorTable;
   private final byte[] colorBytes;
   private DirectGraphics directGraphics;

   private void drawDialog(String title, String text) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      this.graphics.setColor(16777215);
      this.graphics.drawString(title, 128 - this.font.stringWidth(title) >> 1, 0, 0);
      this.graphics.drawRect(0, 0, 127, 111);
      this.drawText(text, this.hitCount, 4, 14, 120, 94);
      this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
      this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
   }

   public final void keyPressed(int key) {
      this.keyCode = key;
      // Nokia arrow codes -1 to -4 and keys '2', '8', '4', '6' map to dirPressed 0 up, 1 down, 2
      // left, 3 right.
      switch(this.keyCode) {
      case -4:
      case 54:
         this.dirPressed[3] = true;
         break;
      case -3:
      case 52:
         this.dirPressed[2] = true;
         break;
      case -2:
      case 56:
         this.dirPressed[1] = true;
         break;
      case -1:
      case 50:
         this.dirPressed[0] = true;
      }

      this.lastKey = key;
   }

   public final void keyReleased(int i) {
      switch(i) {
      case -4:
      case 54:
         this.dirPressed[3] = false;
         break;
      case -3:
      case 52:
         this.dirPressed[2] = false;
         break;
      case -2:
      case 56:
         this.dirPressed[1] = false;
         break;
      case -1:
      case 50:
         this.dirPressed[0] = false;
      }

      this.dirty = true;
   }

   private void drawClippedImage(Image img, int x1, int y1, int x2, int y2, int x, int y) {
      int[] ai = this.saveClip();
      // x2 and y2 are the clip width and height, and x1 and y1 the source offset inside img. The
      // caller's clip is restored afterwards.
      this.graphics.setClip(x, y, x2, y2);
      this.graphics.drawImage(img, x - x1, y - y1, 0);
      this.restoreClip(ai);
   }

   private void drawNumber(int value, int x, int y) {
      String s = Integer.toString(value);

      for(int i = 0; i < s.length(); ++i) {
         // Each character is read as a digit and picks a 7-pixel cell of the digit strip, so value
         // must not be negative.
         int w = s.charAt(i) - 48;
         this.drawClippedImage(this.hudImages[0], 7 * w, 0, 7, 8, x + i * 7, y);
      }

   }

   private void setScore(int s) {
      // The cap keeps the score to eight digits.
      if(s > 99999999) {
         s = 99999999;
      }

      // one bonus for every 100000 points crossed
      int previous;
      // The count rises by at most one per call, so a jump from 95000 to 210000 adds a single
      // bonus.
      if(s > this.score && (previous = this.score / 100000) < s / 100000) {
         ++this.bonusCount3;
         this.markDirty(2);
      }

      this.score = s;
      this.markDirty(0);
   }

   private void addScore(int s) {
      // Every call also adds 100 per multiplier step, so 50 points at multiplier 3 add 350.
      this.setScore(this.score + s + 100 * this.multiplier);
   }

   private void markDirty(int i) {
      // A negative index marks every HUD element.
      if(i < 0) {
         for(int j = 0; j < this.brickHit.length; ++j) {
            this.brickHit[j] = true;
         }
      } else {
         this.brickHit[i] = true;
      }

   }

   private void drawHud() {
      boolean flag = false;

      for(int i = 0; i < 6; ++i) {
         // Any set flag repaints the whole strip, after which every element below redraws, so the
         // flags act all-or-nothing.
         if(this.brickHit[i]) {
            this.graphics.setClip(0, 0, 128, 128);
            flag = true;
            this.graphics.setColor(13500418);
            this.graphics.fillRect(0, 112, 128, 16);
            this.graphics.setColor(0);
            this.graphics.drawLine(0, 112, 128, 112);
            this.graphics.setColor(11184810);
            this.graphics.drawLine(0, 113, 128, 113);
            this.graphics.fillRect(11, 114, 4, 14);
            this.graphics.fillRect(74, 114, 4, 14);
            this.graphics.fillRect(108, 114, 4, 14);
            this.graphics.drawRect(16, 115, 12, 12);
            this.graphics.drawRect(88, 115, 12, 12);
            this.graphics.fillRect(31, 114, 42, 14);
            this.graphics.fillRect(28, 116, 3, 10);
            this.graphics.setColor(0);
            this.graphics.fillRect(12, 114, 2, 14);
            this.graphics.fillRect(75, 114, 2, 14);
            this.graphics.fillRect(109, 114, 2, 14);
            this.graphics.fillRect(17, 116, 11, 11);
            this.graphics.fillRect(89, 116, 11, 11);
            this.graphics.drawLine(27, 117, 31, 117);
            this.graphics.drawLine(27, 124, 31, 124);
            break;
         }
      }

      if(flag || this.dirty2) {
         this.drawEnergyBar(32, 115, 40, 5);
         this.dirty2 = false;
      }

      // The timer bar redraws every frame while tickCount is not negative.
      if(flag || this.tickCount >= 0) {
         this.drawTimerBar(32, 121, 40, 6);
      }

      this.drawImageWithTransform(this.hudImages[3], 70, 1, 0);
      this.drawNumber(this.score, 82, 3);
      if(flag || this.brickHit[2]) {
         // The box holds one digit, so the count shows at most 9.
         this.drawNumber(this.bonusCount3 > 9?9:this.bonusCount3, 18, 117);
      }

      if(flag || this.brickHit[1]) {
         this.drawNumber(this.lives, 90, 117);
      }

      if(flag || this.brickHit[4]) {
         this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
         if(this.phase == 7) {
            this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
         }
      }

      // All flags are cleared here, so a markDirty request lasts one frame.
      for(int j = 0; j < 6; ++j) {
         this.brickHit[j] = false;
      }

   }

   private final void drawSelectScreen() {
      // If images from another screen are cached, the whole cache is dropped so the select images
      // load again.
      if(this.imageCache[2] != null) {
         for(int j = 0; j < 6; ++j) {
            this.imageCache[j] = null;
         }
      }

      int y;
      if(this.imageCache[0] == null) {
         try {
            this.imageCache[0] = Image.createImage("/select0.png");
            this.imageCache[1] = Image.createImage("/select1.png");
         } catch (Exception ignored) {
         }
      }

      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      int i1;
      // An 8-frame pulse over the level's three colorTable entries: first, second, third, second,
      // two frames each.
      if((this.frameCount & 7) < 2) {
         i1 = this.colorTable[this.levelIndex2 * 3];
         this.graphics.setColor(i1);
      } else if((this.frameCount & 7) < 4) {
         i1 = this.colorTable[this.levelIndex2 * 3 + 1];
         this.graphics.setColor(i1);
      } else if((this.frameCount & 7) < 6) {
         i1 = this.colorTable[this.levelIndex2 * 3 + 2];
         this.graphics.setColor(i1);
      } else {
         i1 = this.colorTable[this.levelIndex2 * 3 + 1];
         this.graphics.setColor(i1);
      }

      for(y = 0; y < 20; ++y) {
         this.graphics.drawLine(0, y * 12, 128, y * 12);
         this.graphics.drawLine(y * 12, 0, y * 12, 128);
      }

      this.graphics.setColor(7929995);
      this.graphics.fillRect(0, 8, 128, 17);
      this.graphics.setColor(15224063);
      this.graphics.drawLine(0, 7, 128, 7);
      this.graphics.drawLine(0, 25, 128, 25);
      // A highlight 30 pixels wide at x 13, 49 or 85, centred on the icons at 28, 64 and 100.
      this.graphics.fillRect(13 + this.levelIndex2 * 36, 8, 30, 17);
      this.graphics.drawImage(this.imageCache[1], 0, 31, 0);
      this.drawImageWithTransform(this.imageCache[1], 0, 31 + this.imageCache[1].getHeight(), 2);
      this.drawImageWithTransform(this.imageCache[1], 128 - this.imageCache[1].getWidth(), 31, 1);
      this.drawImageWithTransform(this.imageCache[1], 128 - this.imageCache[1].getWidth(), 31 + this.imageCache[1].getHeight(), 3);
      this.graphics.drawImage(this.imageCache[0], 15, 48, 0);
      this.drawImageWithTransform(this.imageCache[0], 15, 48 + this.imageCache[0].getHeight(), 2);
      this.drawImageWithTransform(this.imageCache[0], 15 + this.imageCache[0].getWidth(), 48, 1);
      this.drawImageWithTransform(this.imageCache[0], 15 + this.imageCache[0].getWidth(), 48 + this.imageCache[0].getHeight(), 3);
      Sprite[] asprite = this.spriteGrid[1];
      asprite[0].initFromStaticTable(0, 28, 16, 0, 0, 1);
      asprite[1].initFromStaticTable(2, 64, 16, 0, 0, 1);
      asprite[2].initFromStaticTable(4, 100, 16, 0, 0, 1);
      asprite[0].paint(this.directGraphics, this.scrollY);
      asprite[1].paint(this.directGraphics, this.scrollY);
      asprite[2].paint(this.directGraphics, this.scrollY);
      // In each 32-frame cycle the player shows frame levelIndex2 * 2 for 15 frames and the next
      // frame for 17.
      int playerFrame = (this.frameCount & 31) < 15?this.levelIndex2 << 1:(this.levelIndex2 << 1) + 1;
      this.player.initFromStaticTable(playerFrame, 64, 64, 0, 0, 1);
      this.player.setCenter(40, this.scrollY + 70);
      this.player.paint(this.directGraphics, this.scrollY);
      (asprite = this.spriteGrid[4])[0].initFromStaticTable(18, 45, this.scrollY, 0, 0, 0);
      asprite[0].setCenter(40, this.scrollY + 70);
      // The effect plays frames 0-3 at cycle steps 13-16, then again at steps 30, 31, 0 and 1,
      // spanning the wrap.
      if((this.frameCount & 31) >= 13 && (this.frameCount & 31) < 17) {
         asprite[0].setFrameIndex((this.frameCount & 31) - 13);
         asprite[0].paint(this.directGraphics, this.scrollY);
      } else if((this.frameCount & 31) >= 30 || (this.frameCount & 31) < 2) {
         if((this.frameCount & 31) >= 30) {
            asprite[0].setFrameIndex((this.frameCount & 31) - 30);
         } else {
            asprite[0].setFrameIndex((this.frameCount & 31) + 2);
         }

         asprite[0].paint(this.directGraphics, this.scrollY);
      }

      asprite = this.spriteGrid[2];

      for(y = 0; y < 6; ++y) {
         asprite[y].initFromStaticTable(22 + this.levelIndex2, 0, 0, 0, 0, 1);
         // colorBytes holds 12 bytes per level, an x, y pair for each of the six sprites. x
         // alternates between +0 and +8 every two frames.
         asprite[y].setCenter(this.colorBytes[(y << 1) + this.levelIndex2 * 12] + ((this.frameCount & 3) < 2?0:8), this.colorBytes[(y << 1) + 1 + this.levelIndex2 * 12]);
         if(this.levelIndex2 == 2) {
            if(y == 0) {
               asprite[y].setFrameIndex(1);
            } else if(y == 3) {
               asprite[y].setFrameIndex(1);
               asprite[y].setBlend(2);
            } else if(y == 4) {
               asprite[y].setFrameIndex(1);
               asprite[y].setBlend(2);
            } else if(y == 5) {
               asprite[y].setBlend(5);
            }
         } else {
            asprite[y].setBlend(0);
         }

         asprite[y].paint(this.directGraphics, this.scrollY);
      }

      this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
      this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
   }

   private void drawTimerBar(int x, int y, int width, int height) {
      // Integer form of (15 - tickCount) * (width - 2) / 15, since 3840 is 15 << 8. With width 40,
      // tickCount 0 fills all 38 inner pixels. With tickCount 5 it gives 2560 * 9728 / 3840 =
      // 6485, and 6485 >> 8 = 25.
      int fill = (15 - this.tickCount << 8) * (width - 2 << 8) / 3840 >> 8;
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(11141375);
      this.graphics.fillRect(x + 1, y + 1, fill, height - 2);
      this.graphics.setColor(16777215);
      this.graphics.drawLine(x + 2, y + 2, x + fill, y + 2);
      this.graphics.setColor(16755455);
      this.graphics.drawLine(x + 2, y + 3, x + fill, y + 3);
   }

   private void drawEnergyBar(int x, int y, int width, int height) {
      // Integer form of frameCount * (width - 2) / hitCodes[levelIndex2]. With width 40 on level
      // 0, frameCount 7 gives 112 * 608 / 240 = 283, and 283 >> 4 = 17. frameCount 15 fills all
      // 38.
      int fill = (this.player.frameCount << 4) * (width - 2 << 4) / (this.hitCodes[this.levelIndex2] << 4) >> 4;
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(16776960);
      this.graphics.fillRect(x + 1, y + 1, fill, height - 2 >> 1);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(x + 1, y + 1 + (height - 2 >> 1), fill, height - 2 - (height - 2 >> 1));
   }

   private boolean isBlocked(int x, int y) {
      // x is relative to the view and is shifted by scrollX into map pixels, with 16-pixel tiles.
      // Any y of 0 or less, or at or past mapRows * 16, counts as open.
      return y > 0 && y < this.mapRows << 4 && this.solid[(this.scrollX + x >> 4) + (y >> 4) * this.mapWidth];
   }

   // snaps the sprite so that its bottom edge lies on the next tile boundary
   private static void alignActor(Sprite s) {
      // Example: y 20 and height 24 put the bottom at 44, which moves to 48, so y becomes 24. A
      // bottom already on a boundary, such as 32, still moves a whole tile down to 48.
      s.y = (s.y + s.height >> 4 << 4) + 16 - s.height;
   }

   private void chaseTarget(Sprite actor) {
      if(actor.centerX() < 64) {
         actor.x += this.nextRandomByte() >> 2;
      } else {
         actor.x -= this.nextRandomByte() >> 2;
      }

      if(actor.centerY() < this.scrollY + 56) {
         actor.y += this.nextRandomByte() >> 2;
      } else {
         actor.y -= this.nextRandomByte() >> 2;
      }

      // The random nudge repeats by recursion until the actor neither overlaps the player nor lies
      // outside the 112-pixel view starting at scrollY.
      if(actor.intersects(this.player) || actor.isOutsideView(this.scrollY, 112)) {
         this.chaseTarget(actor);
      }

   }

   private boolean hitsWall(Sprite actor) {
      // Probes 3 pixels beyond the leading edge, at the middle of the other axis. An actor with dx
      // and dy both 0 never hits.
      if(actor.dx > 0 && this.isBlocked(actor.x + actor.width + 3, actor.centerY())) {
         return true;
      } else if(actor.dx < 0 && this.isBlocked(actor.x - 3, actor.centerY())) {
         return true;
      } else if(actor.dy > 0 && this.isBlocked(actor.centerX(), actor.y + actor.height + 3)) {
         return true;
      } else {
         return actor.dy < 0 && this.isBlocked(actor.centerX(), actor.y - 3);
      }
   }

   private void updateDirection(Sprite actor) {
      if(actor.dx > 0) {
         actor.dx = 0;
         // Turns horizontal motion into vertical. It goes down only when the tile 3 pixels below
         // is open, the ground one and two tiles lower is not blocked under both probes, and the
         // way up is blocked or the actor is near the top. Otherwise it goes up.
         if(!this.isBlocked(actor.centerX(), actor.y + actor.height + 3) && (actor.y + actor.height + 19 > this.mapRows || !this.isBlocked(actor.centerX(), actor.y + actor.height + 19) || !this.isBlocked(actor.x + actor.width + 3, actor.y + actor.height + 19)) && (actor.y + actor.height + 35 > this.mapRows || !this.isBlocked(actor.centerX(), actor.y + actor.height + 35) || !this.isBlocked(actor.x + actor.width + 3, actor.y + actor.height + 35)) && (actor.y < 3 || this.isBlocked(actor.centerX(), actor.y - 3))) {
            actor.dy = 3;
         } else {
            actor.dy = -3;
         }
      } else if(actor.dx < 0) {
         actor.dx = 0;
         if(!this.isBlocked(actor.centerX(), actor.y + actor.height + 3) && (actor.y + actor.height + 19 > this.mapRows || !this.isBlocked(actor.centerX(), actor.y + actor.height + 19) || !this.isBlocked(actor.x - 3, actor.y + actor.height + 19)) && (actor.y + actor.height + 19 > this.mapRows || !this.isBlocked(actor.centerX(), actor.y + actor.height + 35) || !this.isBlocked(actor.x - 3, actor.y + actor.height + 35)) && (actor.y < 3 || this.isBlocked(actor.centerX(), actor.y - 3))) {
            actor.dy = 3;
         } else {
            actor.dy = -3;
         }
      } else if(actor.dy > 0) {
         actor.dy = 0;
         // Turns vertical motion into horizontal. It goes right when the left side is blocked at 3
         // pixels, or one or two tiles further left is blocked both at mid-height and just beyond
         // the leading edge, or when the right side is open. Otherwise it goes left.
         if(actor.x >= 3 && this.isBlocked(actor.x - 3, actor.centerY()) || actor.x >= 19 && this.isBlocked(actor.x - 19, actor.centerY()) && this.isBlocked(actor.x - 19, actor.y + actor.height + 3) || actor.x >= 35 && this.isBlocked(actor.x - 35, actor.centerY()) && this.isBlocked(actor.x - 35, actor.y + actor.height + 3) || !this.isBlocked(actor.x + actor.width + 3, actor.centerY())) {
            actor.dx = 3;
         } else {
            actor.dx = -3;
         }
      } else if(actor.dy < 0) {
         actor.dy = 0;
         if(actor.x >= 3 && this.isBlocked(actor.x - 3, actor.centerY()) || actor.x >= 19 && this.isBlocked(actor.x - 19, actor.centerY()) && this.isBlocked(actor.x - 19, actor.y - 3) || actor.x >= 35 && this.isBlocked(actor.x - 35, actor.centerY()) && this.isBlocked(actor.x - 35, actor.y - 3) || !this.isBlocked(actor.x + actor.width + 3, actor.centerY())) {
            actor.dx = 3;
         } else {
            actor.dx = -3;
         }
      }

      // The new direction is tested again, and the turn repeats by recursion until the probe ahead
      // is open.
      if(this.hitsWall(actor)) {
         this.updateDirection(actor);
      }

   }

   private void placeBoss() {
      this.boss.y = 10;
      this.boss.x = this.scrollX + 128 + 4;

      // Steps down one tile at a time from y 10. It stops at the first row where both downFlags
      // probes are set, and the loop has no other exit.
      while(!this.isGroundBelow()) {
         this.boss.y += 16;
      }

   }

   private boolean isGroundBelow() {
      return this.downFlags[(this.scrollX + this.boss.x + 11 >> 4) + (this.boss.y + 8 >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + this.boss.x + 11 >> 4) + (this.boss.y + 36 >> 4) * this.mapWidth];
   }

   private boolean canPass(int mode, int x, int y) {
      // Here the boss counts as twice its height. Too near the top, or with that doubled bottom
      // within 4 pixels of the map end, no mode passes.
      if(y <= 5 || y + (this.boss.height << 1) + 4 >= this.mapRows << 4) {
         return false;
      } else {
         // Mode 0 probes the left edge and mode 1 the right edge. Mode 2 probes the top row at x +
         // 11 and x + 42, and mode 3 the row under the doubled height.
         switch(mode) {
         case 0:
            return this.downFlags[(this.scrollX + x >> 4) + (y + 8 >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x >> 4) + (y + 32 >> 4) * this.mapWidth];
         case 1:
            return this.downFlags[(this.scrollX + x + this.boss.width >> 4) + (y + 8 >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x + this.boss.width >> 4) + (y + 32 >> 4) * this.mapWidth];
         case 2:
            return this.downFlags[(this.scrollX + x + 11 >> 4) + (y >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x + 42 >> 4) + (y >> 4) * this.mapWidth];
         case 3:
            return this.downFlags[(this.scrollX + x + 11 >> 4) + (y + (this.boss.height << 1) >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x + 42 >> 4) + (y + (this.boss.height << 1) >> 4) * this.mapWidth];
         default:
            return false;
         }
      }
   }

   /**
    * dir 2 scans upward and dir 3 downward, in 4-pixel steps, up to mapRows - 1 of them. Mode 1
    * tests the right edge and any other mode the left edge. Any other dir returns false.
    */
   private boolean checkPath(int dir, int mode) {
      switch(dir) {
      case 2:
         if(mode == 1) {
            for(int j = 0; j < this.mapRows - 1; ++j) {
               if(this.canPass(1, this.boss.x, this.boss.y - (j << 2))) {
                  return true;
               }
            }
         } else {
            for(int k = 0; k < this.mapRows - 1; ++k) {
               if(this.canPass(0, this.boss.x, this.boss.y - (k << 2))) {
                  return true;
               }
            }
         }
         break;
      case 3:
         if(mode == 1) {
            for(int l = 0; l < this.mapRows - 1; ++l) {
               if(this.canPass(1, this.boss.x, this.boss.y + (l << 2))) {
                  return true;
               }
            }
         } else {
            for(int i1 = 0; i1 < this.mapRows - 1; ++i1) {
               if(this.canPass(0, this.boss.x, this.boss.y + (i1 << 2))) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private int indexOfActor(Sprite actor) {
      Sprite[] actors = this.spriteGrid[6];

      // Only the first spriteCounts[6] entries are searched, and -1 means the actor is not among
      // them.
      for(int i = 0; i < this.spriteCounts[6]; ++i) {
         if(actor == actors[i]) {
            return i;
         }
      }

      return -1;
   }

   public final void paint(Graphics g) {
      // graphics and directGraphics are set only while paint runs, so drawing helpers must be
      // called from inside it. The DirectGraphics is taken from this Graphics each time.
      this.graphics = g;
      this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
      this.graphics.setFont(this.font);
      if(this.hitFlag) {
         this.drawLoadingScreen();
      } else {
         this.paintScreen();
      }

      this.directGraphics = null;
      this.graphics = null;
   }

   // packs a 0xRRGGBB colour into a 16-bit 4444 pixel value
   private static short toColor4444(int rgb) {
      // Each channel's top nibble is kept: red goes to bits 8-11, green to 4-7 and blue to 0-3.
      // For example 0xFF8040 becomes 0x0F84.
      return (short)((rgb & 0xf00000) >> 12 | (rgb & 0xf000) >> 8 | (rgb & 0xf0) >> 4 | (rgb & 0xf000) >> 16);
   }

   public final void hideNotify() {
      // Clearing every direction keeps a key held at hide time from staying pressed.
      for(int i = 0; i <= 3; ++i) {
         this.dirPressed[i] = false;
      }

      if(this.phase == 3 || this.phase == 12) {
         this.cursorIndex = 0;
         this.setPhase(7);
      }

   }

   // anchor bits: 1 right, 4 horizontal centre, 2 bottom, 8 vertical centre
   private void drawAnchoredString(String s, int x, int y, int anchor) {
      int stringWidth = this.font.stringWidth(s);
      if((anchor & 1) != 0) {
         x -= stringWidth;
      } else if((anchor & 4) != 0) {
         x -= stringWidth >> 1;
      }

      // With a 13-pixel font, bottom anchoring moves y up 12 and vertical centring moves it up 5.
      if((anchor & 2) != 0) {
         y -= this.fontHeight - 1;
      } else if((anchor & 8) != 0) {
         y -= (this.fontHeight >> 1) - 1;
      }

      this.graphics.drawString(s, x, y, 0);
   }
}
