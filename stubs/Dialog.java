/*
 * Stand-in for the phone maker's promotion module, the "more games" page and web link that
 * GameState calls a shop. It is not that module: it shows the status text it was handed and the
 * link named by its own manifest attribute Promo-URL, opens that link through the MIDlet's
 * platformRequest, and sells nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Dialog {
   private static MIDlet midlet;
   private static int width;
   private static int height;
   private static String link;
   private static String status = "";

   static void init(MIDlet owner, Display display, int pageWidth, int pageHeight) {
      midlet = owner;
      width = pageWidth;
      height = pageHeight;
      link = owner.getAppProperty("Promo-URL");
   }

   // The page can be shown once init has handed it its MIDlet.
   static boolean isAvailable() {
      return midlet != null;
   }

   static boolean hasLink() {
      return link != null && link.trim().length() > 0;
   }

   static void openLink() {
      try {
         midlet.platformRequest(link.trim());
      } catch (Exception ex) {
         status = ex.toString();
      }
   }

   static void setStatus(String text, int progress) {
      status = text;
   }

   static void paint(Graphics g) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setFont(font);
      g.setColor(16777215);
      g.drawString(status, width / 2, height / 3, Graphics.TOP | Graphics.HCENTER);
      if (hasLink()) {
         g.drawString(link.trim(), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
      }

      g.drawString("Back", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
   }

   // Key 25 (select) opens the link when there is one; key 26 (the right softkey) leaves the page.
   static boolean handleKey(int key) {
      if (key == 25 && hasLink()) {
         openLink();
      }

      return key == 26;
   }
}
