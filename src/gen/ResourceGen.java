/*
 * Writes the game's resources into the jar's class folder: the packs /1 to /13 in the formats that
 * GameState and SpriteSheet read, and the two splash images. Texts come from texts/N.txt beside
 * this file; every picture is a placeholder, one plain filled box a frame in a colour of its sheet,
 * except the font, whose glyphs are drawn here from the JDK's own monospaced font; every sound is
 * the shortest valid silent MIDI file. Run by the build as: java ResourceGen.java SRC_DIR OUT_DIR
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ResourceGen {
   private static Path src;
   private static Path out;

   public static void main(String[] args) throws Exception {
      System.setProperty("java.awt.headless", "true");
      src = Paths.get(args[0]);
      out = Paths.get(args[1]);
      Files.createDirectories(out);
      writePack("1", font(), titleBackground(), titleImage());
      writePack("2", sheets());
      byte[][] groups = new byte[9][];
      for (int i = 0; i < groups.length; i++) {
         groups[i] = texts(src.resolve("texts/" + i + ".txt"));
      }

      writePack("10", groups);
      writePack("12", sines());
      byte[][] sounds = new byte[22][];
      for (int i = 0; i < sounds.length; i++) {
         sounds[i] = silentMidi();
      }

      writePack("13", sounds);
      writeImage("logo.png", 64, 48, 0x3060c0);
      writeImage("u.png", 48, 48, 0xc03030);
   }

   /**
    * short entry count, short chunk count 1, short first entry 0, then entries + 1 int offsets
    * from the start of the file; each entry is one skipped byte and its data.
    */
   private static void writePack(String name, byte[]... entries) throws Exception {
      Bytes pack = new Bytes();
      pack.s(entries.length).s(1).s(0);
      int offset = 6 + (entries.length + 1) * 4;
      for (byte[] entry : entries) {
         pack.i(offset);
         offset += 1 + (entry == null ? 0 : entry.length);
      }

      pack.i(offset);
      for (byte[] entry : entries) {
         pack.b(0);
         if (entry != null) {
            pack.all(entry);
         }
      }

      Files.write(out.resolve(name), pack.toByteArray());
   }

   /**
    * int count, count ints where each string ends (from the start of the string area), then the
    * UTF-8 strings. A source line is an index, a space and the text; indexes left out are empty.
    */
   private static byte[] texts(Path file) throws Exception {
      TreeMap<Integer, String> lines = new TreeMap<>();
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
         Matcher m = Pattern.compile("^(\\d+) ?(.*)$").matcher(line);
         if (m.matches()) {
            lines.put(Integer.parseInt(m.group(1)), m.group(2));
         }
      }

      int count = lines.isEmpty() ? 0 : lines.lastKey() + 1;
      Bytes table = new Bytes().i(count);
      ByteArrayOutputStream strings = new ByteArrayOutputStream();
      for (int i = 0; i < count; i++) {
         strings.write(lines.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8));
         table.i(strings.size());
      }

      return table.all(strings.toByteArray()).toByteArray();
   }

   // 256 ints: the sine of i * 360 / 256 degrees, 256 standing for 1.
   private static byte[] sines() {
      Bytes b = new Bytes();
      for (int i = 0; i < 256; i++) {
         b.i((int) Math.round(Math.sin(i * Math.PI * 2 / 256) * 256));
      }

      return b.toByteArray();
   }

   // Format 0, one track holding only its end: the shortest MIDI file that plays, in silence.
   private static byte[] silentMidi() {
      return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
   }

   private static void writeImage(String name, int width, int height, int rgb) throws Exception {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      ImageIO.write(image, "png", out.resolve(name).toFile());
   }

   /**
    * The font: frame i is glyph i of SpriteSheet's CHAR_TABLE, and part 0 holds one row per
    * glyph. Index 1 is the ink and index 2 a one-pixel outline around it; palettes 0 to 4 are
    * body text, titles, the selected row, text on dark screens and the locked row.
    */
   private static byte[] font() throws Exception {
      String chars = charTable();
      Sheet sheet = new Sheet(new int[][]{{-1, 0x202020, -1}, {-1, 0xffffff, 0x000000}, {-1, 0xb00000, -1}, {-1, 0xffffff, 0x000000}, {-1, 0x909090, -1}});
      BufferedImage scratch = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = scratch.createGraphics();
      g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      FontMetrics fm = g.getFontMetrics();
      int ink = fm.getAscent() + fm.getDescent() - 1;
      int height = ink + 2;
      List<int[]> rows = new ArrayList<>();
      for (int c = 0; c < chars.length(); c++) {
         int width = Math.max(1, fm.charWidth(chars.charAt(c))) + 2;
         g.setComposite(java.awt.AlphaComposite.Clear);
         g.fillRect(0, 0, 32, 32);
         g.setComposite(java.awt.AlphaComposite.SrcOver);
         g.setColor(Color.WHITE);
         g.drawString(String.valueOf(chars.charAt(c)), 1, fm.getAscent());
         byte[] pixels = new byte[width * height];
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
               if (scratch.getRGB(x, y) != 0) {
                  pixels[y * width + x] = 1;
               }
            }
         }

         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
               if (pixels[y * width + x] == 0 && nearInk(pixels, width, height, x, y)) {
                  pixels[y * width + x] = 2;
               }
            }
         }

         rows.add(new int[]{sheet.frame(width, height, pixels), c == 0 ? -2 : 0, 0});
      }

      sheet.part(0, rows.toArray(new int[0][]));
      return sheet.bytes();
   }

   private static boolean nearInk(byte[] pixels, int width, int height, int x, int y) {
      for (int dy = -1; dy <= 1; dy++) {
         for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx;
            int ny = y + dy;
            if (nx >= 0 && ny >= 0 && nx < width && ny < height && pixels[ny * width + nx] == 1) {
               return true;
            }
         }
      }

      return false;
   }

   // CHAR_TABLE read from SpriteSheet.java's string literals, so the glyph order is the game's own.
   private static String charTable() throws Exception {
      String code = new String(Files.readAllBytes(src.resolve("../main/java/SpriteSheet.java")), StandardCharsets.UTF_8);
      code = code.substring(code.indexOf("CHAR_TABLE ="), code.indexOf("NUM_CHARS ="));
      StringBuilder table = new StringBuilder();
      Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(code);
      while (m.find()) {
         Matcher u = Pattern.compile("\\\\u([0-9A-Fa-f]{4})|\\\\(.)").matcher(m.group(1));
         StringBuffer literal = new StringBuffer();
         while (u.find()) {
            String ch = u.group(1) != null ? String.valueOf((char) Integer.parseInt(u.group(1), 16)) : u.group(2);
            u.appendReplacement(literal, Matcher.quoteReplacement(ch));
         }

         u.appendTail(literal);
         table.append(literal);
      }

      return table.toString();
   }

   // Frame 0 of /1 entry 1 is the title screen's background, 128 x 80.
   private static byte[] titleBackground() {
      Sheet sheet = new Sheet(new int[][]{{-1, 0x284878}});
      sheet.boxPart(0, sheet.frame(128, 80, 1), 0, 0);
      return sheet.bytes();
   }

   // Frame 0 of /1 entry 2 is the title image, drawn centred at the top of menus and the title.
   private static byte[] titleImage() {
      Sheet sheet = new Sheet(new int[][]{{-1, 0xc08020}});
      sheet.boxPart(0, sheet.frame(96, 36, 1), 0, 0);
      return sheet.bytes();
   }

   /**
    * Pack /2, entries 0 to 50. 14 holds the key icons of "~1" and "~2", 15 the HUD, bars,
    * portraits and markers, 49 the menu icons; 5, 21, 8 and 48 are fighters whose frames 4 and 5
    * are the blood that ColorTables lists.
    */
   private static byte[][] sheets() {
      byte[][] sheets = new byte[51][];
      Sheet keys = new Sheet(new int[][]{{-1, 0x207020}});
      int key = keys.frame(9, 7, 1);
      for (int a = 0; a <= 13; a++) {
         keys.boxPart(a, key, 0, -7);
         keys.anim(a, a, 1);
      }

      sheets[14] = keys.bytes();
      Sheet hud = new Sheet(new int[][]{{-1, 0x5030a0, 0xe0c000, 0x303030}});
      int icon = hud.frame(14, 13, 1);
      int flash = hud.frame(14, 13, 2);
      hud.boxPart(4, hud.frame(84, 6, 3), -41, -3);
      hud.boxPart(21, hud.frame(8, 8, 1), -10, -2);
      hud.boxPart(92, hud.frame(10, 10, 1), -5, -4);
      hud.boxPart(94, hud.frame(10, 10, 2), 2, -5);
      hud.boxPart(95, hud.frame(6, 6, 2), 0, 0);
      hud.boxPart(10, icon, 2, 2);
      hud.boxPart(11, flash, 2, 2);
      hud.boxPart(12, hud.frame(16, 16, 1), -6, -6);
      hud.boxPart(13, hud.frame(16, 16, 2), -6, -6);
      hud.boxPart(14, hud.frame(6, 8, 1), -3, -4);
      for (int a = 12; a <= 14; a++) {
         hud.anim(a, 10, 1);
      }

      hud.anim(27, 10, 2, 11, 2, 10, 2, 11, 2);
      hud.anim(28, 10, 2, 11, 2, 10, 2, 11, 2);
      hud.anim(32, 12, 1);
      hud.anim(33, 13, 1);
      hud.anim(34, 12, 1);
      hud.anim(38, 14, 2, 14, 2);
      sheets[15] = hud.bytes();
      Sheet menu = new Sheet(new int[][]{{-1, 0x606060, 0xb00000}});
      int idle = menu.frame(8, 8, 1);
      int chosen = menu.frame(8, 8, 2);
      menu.boxPart(0, menu.frame(8, 8, 2), -54, 4);
      for (int p = 9; p <= 28; p++) {
         menu.boxPart(p, p < 19 ? idle : chosen, 0, 0);
      }

      menu.boxPart(29, menu.frame(10, 10, 2), -5, -5);
      menu.boxPart(30, menu.frame(6, 10, 2), 3, -5);
      menu.boxPart(31, menu.frame(6, 10, 2), -9, -5);
      menu.boxPart(32, menu.frame(6, 6, 1), -3, -3);
      menu.anim(1, 29, 1);
      menu.anim(2, 32, 3, 29, 3);
      menu.anim(3, 30, 1);
      menu.anim(4, 31, 1);
      sheets[49] = menu.bytes();
      int[] fighters = {5, 21, 8, 48};
      int[] colours = {0x4060a0, 0x8040a0, 0x606020, 0x208080};
      for (int i = 0; i < fighters.length; i++) {
         Sheet fighter = new Sheet(new int[][]{{-1, colours[i], 0xc00000}});
         for (int f = 0; f < 6; f++) {
            fighter.boxPart(f, fighter.frame(12, 24, f < 4 ? 1 : 2), -6, -24);
            fighter.anim(f, f, 1);
         }

         sheets[fighters[i]] = fighter.bytes();
      }

      return sheets;
   }

   /**
    * A sprite sheet in SpriteSheet.loadData's layout: frames, parts, animations and palettes with
    * one byte a pixel (encoding 22018). Parts and animations left undefined below the highest one
    * defined point at frame 0 and part 0.
    */
   static final class Sheet {
      private final int[][] palettes;
      private final List<int[]> frames = new ArrayList<>();
      private final List<byte[]> pixels = new ArrayList<>();
      private final TreeMap<Integer, int[][]> parts = new TreeMap<>();
      private final TreeMap<Integer, int[]> anims = new TreeMap<>();

      // Colours as 0xRRGGBB, -1 transparent; every palette has as many as the first.
      Sheet(int[][] palettes) {
         this.palettes = palettes;
      }

      // A frame filled with one colour index, or drawn from the given indexes.
      int frame(int width, int height, int colour) {
         byte[] fill = new byte[width * height];
         java.util.Arrays.fill(fill, (byte) colour);
         return frame(width, height, fill);
      }

      int frame(int width, int height, byte[] indexes) {
         frames.add(new int[]{width, height});
         pixels.add(indexes);
         return frames.size() - 1;
      }

      // A part of rows {frame, x, y}; its box is the first row's frame at its offset.
      void part(int index, int[]... rows) {
         parts.put(index, rows);
      }

      void boxPart(int index, int frame, int x, int y) {
         part(index, new int[]{frame, x, y});
      }

      // An animation of part and duration pairs.
      void anim(int index, int... partsAndDurations) {
         anims.put(index, partsAndDurations);
      }

      byte[] bytes() {
         Bytes b = new Bytes().s(0).i(1 | 256 | 65536 | 16777216);
         b.s(frames.size());
         for (int[] f : frames) {
            b.b(f[0]).b(f[1]);
         }

         int partCount = parts.isEmpty() ? 0 : parts.lastKey() + 1;
         Bytes rows = new Bytes();
         Bytes boxes = new Bytes();
         Bytes table = new Bytes();
         int rowCount = 0;
         for (int p = 0; p < partCount; p++) {
            int[][] part = parts.getOrDefault(p, new int[][]{{0, 0, 0}});
            for (int[] row : part) {
               rows.b(row[0]).b(row[1]).b(row[2]).b((row[0] >> 8) << 6);
            }

            int[] first = frames.get(part[0][0]);
            boxes.b(part[0][1]).b(part[0][2]).b(first[0]).b(first[1]);
            table.b(part.length).b(0).s(rowCount).b(1);
            rowCount += part.length;
         }

         b.s(rowCount).all(rows.toByteArray()).s(partCount).all(boxes.toByteArray()).s(partCount).all(table.toByteArray());
         int animCount = anims.isEmpty() ? 0 : anims.lastKey() + 1;
         Bytes animFrames = new Bytes();
         Bytes animTable = new Bytes();
         int animFrameCount = 0;
         for (int a = 0; a < animCount; a++) {
            int[] anim = anims.getOrDefault(a, new int[]{0, 1});
            for (int i = 0; i < anim.length; i += 2) {
               animFrames.b(anim[i]).b(anim[i + 1]).b(0).b(0).b((anim[i] >> 8) << 6);
            }

            animTable.b(anim.length / 2).b(0).s(animFrameCount);
            animFrameCount += anim.length / 2;
         }

         b.s(animFrameCount).all(animFrames.toByteArray()).s(animCount).all(animTable.toByteArray());
         b.s(21781).b(palettes.length).b(palettes[0].length);
         for (int[] palette : palettes) {
            for (int colour : palette) {
               b.s(colour < 0 ? 0 : 0x8000 | (colour >> 19 & 31) << 10 | (colour >> 11 & 31) << 5 | (colour >> 3 & 31));
            }
         }

         b.s(22018);
         for (byte[] p : pixels) {
            b.s(p.length).all(p);
         }

         return b.toByteArray();
      }
   }

   // Little-endian writer.
   static final class Bytes extends ByteArrayOutputStream {
      Bytes b(int v) {
         write(v);
         return this;
      }

      Bytes s(int v) {
         return b(v).b(v >> 8);
      }

      Bytes i(int v) {
         return s(v).s(v >> 16);
      }

      Bytes all(byte[] data) {
         write(data, 0, data.length);
         return this;
      }
   }
}
