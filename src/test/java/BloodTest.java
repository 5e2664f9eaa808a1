import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 22: HAS-BLOOD 0 hides the frames ColorTables lists, 1 shows them. */
public class BloodTest extends PhoneTest {
   // Draws a plain frame and a listed blood frame of fighter sheet 5 and reads the pixel under each.
   private int[] drawnPixels() {
      phone.waitFor("the sound prompt", () -> phone.state() == 23);
      phone.frames(3);
      phone.call("GameState", "openPack", "/2");
      Object sheet = phone.call("GameState", "loadSprite", 5);
      int[] drawn = new int[2];
      int[] frames = {0, ((int[][]) phone.get("ColorTables", "tables"))[0][0]};
      for (int i = 0; i < 2; i++) {
         Image image = Image.createImage(20, 30);
         phone.call(sheet, "drawTile", image.getGraphics(), frames[i], 2, 2, 0);
         int[] pixel = new int[1];
         image.getRGB(pixel, 0, 1, 4, 4, 1, 1);
         drawn[i] = pixel[0] & 0xffffff;
      }

      return drawn;
   }

   @Test
   public void bloodFramesShowOnlyWithTheSetting() throws Exception {
      phone = Phone.start();
      int[] hidden = drawnPixels();
      assertNotEquals("a plain frame draws", 0xffffff, hidden[0]);
      assertEquals("the blood frame is hidden", 0xffffff, hidden[1]);
      phone.stop();
      phone = Phone.start(Phone.jarWith("HAS-BLOOD", "1"));
      int[] shown = drawnPixels();
      assertNotEquals("the blood frame draws", 0xffffff, shown[1]);
   }
}
