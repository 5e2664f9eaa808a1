/*
 * Writes the game's resources into the jar's class folder: the packs /1 to /13 in the formats that
 * GameState and SpriteSheet read, and the two splash images. Texts come from texts/N.txt beside
 * this file; every picture is a placeholder, one plain filled box a frame in a colour of its sheet,
 * except the font, whose glyphs are drawn here from DejaVu Sans Mono; every sound is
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
      for (int level = 1; level <= 7; level++) {
         writePack(String.valueOf(level + 2), level(src.resolve("levels/" + level + ".txt")));
      }

      writePack("11", tileset(0x806040), tileset(0x707078), tileset(0x608060), tileset(0x90b0e0), tileset(0x404060));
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
      g.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 9));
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
    * are the blood that ColorTables lists, and only theirs are red.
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
      int[][] characters = {{0, 0x2060c0, 10, 22}, {1, 0x807020, 10, 22}, {5, 0x4060a0, 12, 24}, {8, 0x606020, 16, 26}, {21, 0x8040a0, 18, 30},
            {48, 0x208080, 18, 30}};
      // Sheets 0 and 1, the hero's and type 1's, are not listed.
      for (int[] c : characters) {
         Sheet sheet = new Sheet(new int[][]{{-1, c[1], 0xe0e0e0, c[0] > 1 ? BLOOD : HIT_FLASH}});
         character(sheet, 0, c[2], c[3], 160);
         sheets[c[0]] = sheet.bytes();
      }

      // Sheets 3, 4 and 17 hold frames, parts and animations; the pixels of each frame are in the
      // variant sheet of its layer: 22 to 32, 33 to 43 and 44 to 46.
      Sheet enemies = new Sheet(null);
      Sheet items = new Sheet(null);
      Sheet bonuses = new Sheet(null);
      for (int v = 0; v < 11; v++) {
         int colour = Color.HSBtoRGB(v / 11f, 0.6f, 0.7f) & 0xffffff;
         enemies.layer(v);
         character(enemies, v, 12, 22, 32);
         Sheet enemy = new Sheet(new int[][]{{-1, colour, 0xe0e0e0, HIT_FLASH}});
         character(enemy, 0, 12, 22, 32);
         sheets[22 + v] = enemy.bytes();
         items.layer(v);
         item(items, v);
         Sheet item = new Sheet(new int[][]{{-1, colour, 0x806040}});
         item(item, 0);
         sheets[33 + v] = item.bytes();
         if (v < 3) {
            bonuses.layer(v);
            bonus(bonuses, v);
            Sheet bonus = new Sheet(new int[][]{{-1, colour}});
            bonus(bonus, 0);
            sheets[44 + v] = bonus.bytes();
         }
      }

      sheets[3] = enemies.bytes();
      sheets[4] = items.bytes();
      sheets[17] = bonuses.bytes();
      // 11: effects and the emote bubble (type 12); 6 and 12 are loaded with every level.
      for (int id : new int[]{6, 11, 12}) {
         Sheet effects = new Sheet(new int[][]{{-1, 0xffffff, 0xf0a000}});
         effects.boxPart(0, effects.frame(10, 10, 1), -5, -10);
         effects.boxPart(1, effects.frame(6, 6, 2), -3, -6);
         for (int a = 0; a < 16; a++) {
            effects.anim(a, a < 8 ? 0 : 1, 2);
         }

         sheets[id] = effects.bytes();
      }

      return sheets;
   }

   // The colour of frames 4 and 5: blood on the sheets ColorTables lists, a hit flash elsewhere.
   private static final int BLOOD = 0xc00000, HIT_FLASH = 0xf0f0a0;

   /**
    * A fighter, the hero included: frames 0 standing, 1 crouching, 2 a blade, 3 lying, 4 a
    * splash and 5 a pool, drawn in the sheet's BLOOD or HIT_FLASH colour. Animation numbers are
    * Actor's actions, count a variant: 0 stand, 1 walk, 2 jump, 3 fall, 4 crouch, 5 to 7 strikes, 8
    * hurt, 9 dead, 10 dash, 11 kick, 12 charge, 13 look up, 14, 17, 25 and 27 defeated, 19, 36, 38,
    * 137 and 156 struggles, 20 a charge, 28 stunned.
    */
   private static void character(Sheet sheet, int variant, int width, int height, int count) {
      int stand = sheet.frame(width, height, 1);
      int crouch = sheet.frame(width, height * 2 / 3, 1);
      int blade = sheet.frame(10, 3, 2);
      int lying = sheet.frame(height, 6, 1);
      int splash = sheet.frame(6, 6, 3);
      int pool = sheet.frame(12, 3, 3);
      int p = variant * 10;
      int half = width / 2;
      sheet.boxPart(p, stand, -half, -height);
      sheet.boxPart(p + 1, stand, -half, 1 - height);
      sheet.boxPart(p + 2, crouch, -half, -height * 2 / 3);
      sheet.part(p + 3, new int[]{stand, -half, -height}, new int[]{blade, half, -height * 2 / 3});
      sheet.part(p + 4, new int[]{stand, -half, -height}, new int[]{splash, -3, 4 - height});
      sheet.boxPart(p + 5, lying, -height / 2, -6);
      sheet.part(p + 6, new int[]{lying, -height / 2, -6}, new int[]{pool, -6, -3});
      sheet.part(p + 7, new int[]{crouch, -half, -height * 2 / 3}, new int[]{blade, half, -height / 3});
      sheet.part(p + 8, new int[]{stand, -half, -height}, new int[]{blade, -5, -height - 3});
      int[][] anims = {{0, 1}, {0, 3, 1, 3}, {2, 1}, {0, 1}, {2, 1}, {3, 2, 0, 1}, {3, 2, 0, 1}, {3, 3, 0, 1}, {4, 2, 0, 2}, {5, 4, 6, 40}, {1, 1},
            {7, 2, 2, 1}, {2, 2, 0, 2}, {8, 1}};
      for (int a = 0; a < count; a++) {
         int[] anim = a < anims.length ? anims[a] : a == 14 || a == 17 || a == 25 || a == 27 ? new int[]{4, 2, 5, 3, 6, 20}
               : a == 28 ? new int[]{4, 3, 0, 3} : a == 19 || a == 36 || a == 38 || a == 137 || a == 156 ? new int[]{3, 3, 2, 3}
               : a == 20 ? anims[10] : anims[0];
         int[] parts = new int[anim.length];
         for (int i = 0; i < anim.length; i += 2) {
            parts[i] = anim[i] + p;
            parts[i + 1] = anim[i + 1];
         }

         sheet.anim(variant * count + a, parts);
      }
   }

   /**
    * An item: frames 0 the item, 1 the item bobbing, 2 a platform, 3 a crate. Animations, 64 a
    * variant, are Actor's item actions: 0 lying, 6 carried, 23 a task, 24 worked, 39 a crate, 40
    * pushed, 58 a platform.
    */
   private static void item(Sheet sheet, int variant) {
      int p = variant * 4;
      sheet.boxPart(p, sheet.frame(8, 8, 1), -4, -8);
      sheet.boxPart(p + 1, sheet.frame(8, 6, 1), -4, -7);
      sheet.boxPart(p + 2, sheet.frame(30, 6, 2), -15, -6);
      sheet.boxPart(p + 3, sheet.frame(14, 14, 2), -7, -14);
      for (int a = 0; a < 64; a++) {
         boolean crate = a == 6 || a == 23 || a == 24 || a == 39 || a == 40;
         int[] anim = a == 0 ? new int[]{p, 4, p + 1, 4} : a == 58 ? new int[]{p + 2, 1} : crate ? new int[]{p + 3, 1} : new int[]{p, 1};
         sheet.anim(variant * 64 + a, anim);
      }
   }

   // A bonus: one frame, animations 0 idle and 1 worked, 32 a variant.
   private static void bonus(Sheet sheet, int variant) {
      sheet.boxPart(variant, sheet.frame(12, 12, 1), -6, -12);
      for (int a = 0; a < 32; a++) {
         sheet.anim(variant * 32 + a, variant, a == 1 ? 2 : 1);
      }
   }

   // A tileset of pack /11: 10 x 10 frames 0 ground, 1 platform, 2 pit, 3 sky, 4 background.
   private static byte[] tileset(int rgb) {
      Sheet sheet = new Sheet(new int[][]{{-1, rgb, 0x909090, 0x500000, 0xa0c8f0, 0x506080}});
      for (int f = 0; f < 5; f++) {
         sheet.frame(10, 10, f + 1);
      }

      return sheet.bytes();
   }

   /**
    * A level pack from its plain source: a map between the lines "map" and "end", one character a
    * tile, and "actor" lines of layout values. Map characters: '.' air, '#' ground, '=' a platform
    * that is landed on from above, '^' a pit, '|' background; letters place actors (see ACTORS).
    * Entries: 0 layout, 1 collision, 2 its size, 3 empty, 4 bottom tiles, 5 size, 6 bottom flips,
    * 7 script, 8 top tiles, 9 size, 10 top flips.
    */
   private static byte[][] level(Path file) throws Exception {
      List<String> rows = new ArrayList<>();
      Bytes layout = new Bytes();
      List<short[]> records = new ArrayList<>();
      List<String> scenes = new ArrayList<>();
      boolean inMap = false;
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
         String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
         if (line.equals("map")) {
            inMap = true;
         } else if (line.equals("end")) {
            inMap = false;
         } else if (inMap) {
            rows.add(line);
         } else if (words[0].equals("actor")) {
            short[] record = new short[12];
            for (int i = 1; i < words.length; i++) {
               record[i - 1] = (short) Integer.parseInt(words[i]);
            }

            records.add(record);
         } else if (!words[0].isEmpty()) {
            scenes.add(String.join(" ", words));
         }
      }

      byte[] script = script(scenes);
      int width = rows.get(0).length();
      int height = rows.size();
      byte[] collision = new byte[width * height];
      byte[] bottom = new byte[width * height];
      byte[] top = new byte[width * height];
      int id = 100;
      List<short[]> placed = new ArrayList<>();
      for (int r = 0; r < height; r++) {
         for (int c = 0; c < width; c++) {
            char ch = rows.get(r).charAt(c);
            int i = r * width + c;
            int tile = "#=^".indexOf(ch);
            collision[i] = (byte) (tile + 1);
            bottom[i] = (byte) (tile >= 0 ? tile : 255);
            top[i] = (byte) (ch == '|' ? 4 : 3);
            int kind = ACTORS.indexOf(ch);
            if (kind >= 0) {
               short[] record = ACTOR_VALUES[kind].clone();
               record[1] = (short) (c * 10 + 5);
               record[2] = (short) (r * 10 + 10);
               record[3] = (short) (ch == 'H' ? 1 : id++);
               placed.add(record);
            }
         }
      }

      placed.addAll(records);
      for (short[] record : placed) {
         layout.b(record.length);
         for (short value : record) {
            layout.s(value);
         }
      }

      byte[] size = new Bytes().s(width).s(height).toByteArray();
      byte[] flips = new byte[(width * height + 3) / 4];
      return new byte[][]{layout.toByteArray(), collision, size, null, bottom, size, flips, script, top, size, flips};
   }

   /**
    * The script entry from its lines: "scene ID", then per track "track camera", "track actor
    * ID" or "track spawn TYPE", then its keys, "key FRAME" followed by commands separated by ";":
    * at X Y, centre X Y (camera), anim N, set BITS, clear BITS, letterbox 0|1|2 (80, 17 or 0
    * pixels), results, dialog FIRST LAST (lines of the level's text group), move ID X Y, shake N.
    */
   private static byte[] script(List<String> lines) {
      Bytes script = new Bytes();
      List<Bytes> tracks = new ArrayList<>();
      List<List<Bytes>> keys = new ArrayList<>();
      int sceneCount = 0;
      int trackType = 0;
      for (String line : lines) {
         String[] w = line.split(" ");
         if (w[0].equals("scene") || w[0].equals("track")) {
            if (w[0].equals("scene")) {
               writeScene(script, tracks, keys);
               script.s(Integer.parseInt(w[1]));
               sceneCount++;
               continue;
            }

            trackType = w[1].equals("camera") ? 1 : w[1].equals("actor") ? 2 : 3;
            Bytes head = new Bytes().b(trackType).b(0);
            if (trackType != 1) {
               head.s(Integer.parseInt(w[2]));
            }

            tracks.add(head);
            keys.add(new ArrayList<>());
         } else if (w[0].equals("key")) {
            String[] commands = line.substring(line.indexOf(' ', 4) + 1).split(";");
            Bytes key = new Bytes().s(Integer.parseInt(w[1])).b(commands.length);
            for (String command : commands) {
               key.all(command(command.trim().split(" "), trackType));
            }

            keys.get(keys.size() - 1).add(key);
         }
      }

      writeScene(script, tracks, keys);
      return new Bytes().b(sceneCount).all(script.toByteArray()).toByteArray();
   }

   // A scene's track count, two skipped bytes and its tracks, each head, key count and keys.
   private static void writeScene(Bytes script, List<Bytes> tracks, List<List<Bytes>> keys) {
      if (tracks.isEmpty()) {
         return;
      }

      script.b(tracks.size()).b(0).b(0);
      for (int t = 0; t < tracks.size(); t++) {
         script.all(tracks.get(t).toByteArray()).s(keys.get(t).size());
         for (Bytes key : keys.get(t)) {
            script.all(key.toByteArray());
         }
      }

      tracks.clear();
      keys.clear();
   }

   private static byte[] command(String[] w, int trackType) {
      Bytes b = new Bytes();
      switch (w[0]) {
      case "at":
         return b.b(trackType * 10 + 1).s(Integer.parseInt(w[1])).s(Integer.parseInt(w[2])).toByteArray();
      case "centre":
         return b.b(12).s(Integer.parseInt(w[1])).s(Integer.parseInt(w[2])).toByteArray();
      case "anim":
         return b.b(trackType * 10 + 2).b(Integer.parseInt(w[1])).toByteArray();
      case "set":
      case "clear":
         // The bits go in the upper half of the int, which the reader shifts down by 16.
         return b.b(trackType * 10 + (w[0].equals("set") ? 3 : 4)).s(0).s(Integer.parseInt(w[1])).toByteArray();
      case "letterbox":
         return b.b(38).s(Integer.parseInt(w[1])).s(0).toByteArray();
      case "results":
         return b.b(38).s(3).s(0).toByteArray();
      case "dialog":
         return b.b(39).s(0).s(Integer.parseInt(w[1])).s(Integer.parseInt(w[2])).toByteArray();
      case "move":
         return b.b(100).s(Integer.parseInt(w[1])).s(Integer.parseInt(w[2])).s(Integer.parseInt(w[3])).toByteArray();
      case "shake":
         return b.b(104).s(Integer.parseInt(w[1])).toByteArray();
      default:
         throw new IllegalArgumentException("unknown script command " + w[0]);
      }
   }

   /**
    * Map letters and the layout record each places: type, x, y, id, variant, kind, width,
    * height, three values, and the variant sheet. H the hero, S a soldier, B a heavy soldier,
    * E an enemy, o an item, C a checkpoint, X the level's end.
    */
   private static final String ACTORS = "HSBEoCX";
   private static final short[][] ACTOR_VALUES = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {9, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0},
         {19, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
         {2, 0, 0, 0, 0, 3, 10, 40, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 2, 20, 60, 0, 0, 0, 0}};

   /**
    * A sprite sheet in SpriteSheet.loadData's layout: frames, parts, animations and palettes with
    * one byte a pixel (encoding 22018). Parts and animations left undefined below the highest one
    * defined point at frame 0 and part 0.
    */
   static final class Sheet {
      private final int[][] palettes;
      private int layer = -1;
      private final List<int[]> frames = new ArrayList<>();
      private final List<byte[]> pixels = new ArrayList<>();
      private final TreeMap<Integer, int[][]> parts = new TreeMap<>();
      private final TreeMap<Integer, int[]> anims = new TreeMap<>();

      // Colours as 0xRRGGBB, -1 transparent; every palette has as many as the first. A sheet
      // without palettes holds no pixels: its frames are drawn from the sheets of their layers.
      Sheet(int[][] palettes) {
         this.palettes = palettes;
      }

      // Frames added after this call belong to the given layer (flag 4).
      void layer(int index) {
         layer = index;
      }

      // A frame filled with one colour index, or drawn from the given indexes.
      int frame(int width, int height, int colour) {
         byte[] fill = new byte[width * height];
         java.util.Arrays.fill(fill, (byte) colour);
         return frame(width, height, fill);
      }

      int frame(int width, int height, byte[] indexes) {
         frames.add(new int[]{width, height, layer});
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
         Bytes b = new Bytes().s(0).i(1 | 256 | 65536 | (layer >= 0 ? 4 : 0) | (palettes != null ? 16777216 : 0));
         b.s(frames.size());
         for (int[] f : frames) {
            if (layer >= 0) {
               b.b(f[2]);
            }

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
         if (palettes == null) {
            return b.toByteArray();
         }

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
