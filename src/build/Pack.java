/*
 * Turns the text sources into the game's binary resource files. main runs keys, strings, menus,
 * images, sounds and blocks in that order, and each step parses its source files and writes its
 * own outputs. Every step also fills the shared tables tb, fd and cc, and main writes those last
 * as file "i". The order matters: images() builds its glyph set from the strings read by
 * strings(), and it stores tileTypes for blocks(). writeImage grows one palette that is shared by
 * all image groups. Bad input ends the run through fail, which throws a RuntimeException.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;

/**
 * Builds the game's binary resources from the text sources in src/main/data.
 * Usage: java src/build/Pack.java SOURCE_DIR OUTPUT_DIR
 * Writes i, l, p, g0..g6, s, b0, b1 (maps), b2 (scripts), b3 (object streams), b4 (level table).
 * Formats are described at the top of each source file.
 */
public class Pack {
    /**
     * Set by main from the arguments; lines() resolves source names against src and write()
     * resolves output names against out.
     */
    static Path src, out;
    /**
     * These fixed lengths fix the layout of file "i" at 1356 + 2*2175 + 4*654 = 8322 bytes,
     * however many entries the sources use.
     */
    static byte[] tb = new byte[1356];       // "i": tableBytes
    static short[] fd = new short[2175];     // "i": fontData
    static int[] cc = new int[654];          // "i": colorCache
    /**
     * Indexed by the number before the colon in strings.txt; numbers never listed stay null unless
     * strings() fills them inside a group range.
     */
    static String[] strings = new String[280];

    public static void main(String[] a) throws Exception {
        // Lets the AWT image and font work below run without a display.
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(a[0]);
        out = Paths.get(a[1]);
        Files.createDirectories(out);
        // Order matters: images() reads strings[] and sets tileTypes, and blocks() then reads
        // tileTypes.
        keys();
        strings();
        menus();
        images();   // also the fonts
        sounds();
        blocks();
        // Written only here, because every earlier step stores into tb, fd and cc.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(tb);
        for (short v : fd) o.writeShort(v);
        for (int v : cc) o.writeInt(v);
        write("i", bo.toByteArray());
    }

    // ---------------------------------------------------------------- helpers
    static void fail(String m) { throw new RuntimeException("Pack: " + m); }

    /** Lines of a source file without blank lines and lines starting with '#'. */
    static List<String> lines(String f) throws IOException {
        // Both ends of each kept line are stripped, and only a '#' at the start of the stripped
        // line marks a comment; a '#' later in a line is kept.
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(f)))
            if (!l.isBlank() && !l.stripLeading().startsWith("#")) r.add(l.strip());
        return r;
    }

    /**
     * Splits on runs of whitespace, so tokens never contain spaces.
     */
    static String[] tok(String l) { return l.trim().split("\\s+"); }

    /**
     * OBJ+ and TYPE+ add 2^26 and 2^27 to the rest, which is parsed again, e.g. "OBJ+0x10" gives
     * 67108864 + 16 = 67108880. Plain decimals may carry a sign; any other text makes
     * Integer.parseInt throw.
     */
    static int num(String s) {
        if (s.startsWith("OBJ+")) return 67108864 + num(s.substring(4));
        if (s.startsWith("TYPE+")) return 134217728 + num(s.substring(5));
        if (s.startsWith("0x")) return Integer.parseInt(s.substring(2), 16);
        if (s.startsWith("-0x")) return -Integer.parseInt(s.substring(3), 16);
        return Integer.parseInt(s);
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash that ends the string has nothing to escape and is copied as is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') b.append('\n');
                else if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                else b.append(n);
            } else b.append(c);
        }
        return b.toString();
    }

    /**
     * Replaces any existing file of that name in the output directory.
     */
    static void write(String name, byte[] data) throws IOException { Files.write(out.resolve(name), data); }

    /**
     * Each int becomes 4 big-endian bytes, so the result is 4 * v.length bytes long.
     */
    static byte[] ints(int[] v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int x : v) o.writeInt(x);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- keys
    static final int[] KEY_COUNTS = {2, 2, 2, 2, 6, 4, 3, 2, 2, 6, 2, 7, 2, 2};

    /**
     * Reads exactly 14 lines of the form "NAME COUNT CODE...". The codes of all groups go into fd
     * from index 0 in file order; KEY_COUNTS sums to 44, so they fill fd[0..43], just below the
     * font entries that start at fd[44].
     */
    static void keys() throws IOException {
        List<String> ls = lines("keys.txt");
        if (ls.size() != 14) fail("keys.txt needs 14 groups");
        int p = 0;
        for (int g = 0; g < 14; g++) {
            String[] t = tok(ls.get(g));
            if (num(t[1]) != KEY_COUNTS[g] || t.length != 2 + KEY_COUNTS[g]) fail("key group " + t[0] + " needs " + KEY_COUNTS[g] + " codes");
            // Each code is stored plus 50, e.g. -5 is stored as 45.
            for (int k = 0; k < KEY_COUNTS[g]; k++) fd[p++] = (short) (num(t[2 + k]) + 50);
        }
    }

    // ---------------------------------------------------------------- strings -> l
    static void strings() throws IOException {
        // first[g] is the first string number of group g (0..3), and first[4] is the end number,
        // one past the last string.
        int[] first = new int[5];
        int g = -1;
        for (String l : lines("strings.txt")) {
            String[] t = tok(l);
            // "group G FIRST" and "end N" lines set the ranges; every other line is "N: text".
            if (t[0].equals("group")) { g = num(t[1]); first[g] = num(t[2]); }
            else if (t[0].equals("end")) first[4] = num(t[1]);
            else {
                // Splits at the first colon only, so the text itself may contain colons.
                int c = l.indexOf(':');
                int n = Integer.parseInt(l.substring(0, c).trim());
                strings[n] = unescape(l.substring(c + 1).trim());
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Group g covers first[g] up to first[g+1], so the groups must be listed with rising,
        // adjacent ranges. cc[g] is the byte offset of the group's first string in file "l".
        for (g = 0; g < 4; g++) {
            fd[504 + g] = (short) first[g];
            cc[g] = o.size();
            for (int n = first[g]; n < first[g + 1]; n++) {
                // A number with no text inside a range becomes an empty record, so every number in
                // the range still has a string in the file.
                if (strings[n] == null) strings[n] = "";
                // writeUTF writes a 2-byte length followed by modified UTF-8.
                o.writeUTF(strings[n]);
            }
        }
        fd[508] = (short) first[4];
        if (first[4] > 280) fail("strings end > 280");
        write("l", b.toByteArray());
    }

    // ---------------------------------------------------------------- menus
    static void menus() throws IOException {
        // Sets the third field of each of the 33 items to 2 as a default; any "item" line later
        // overwrites all four of its fields.
        for (int i = 0; i < 33; i++) { fd[1592 + 4 * i + 2] = 2; }
        int p = 0;
        for (String l : lines("menus.txt")) {
            String[] t = tok(l);
            if (t[0].equals("item")) {
                int id = num(t[1]);
                // "item ID a b c d" stores four shorts at fd[1592 + 4*ID].
                for (int k = 0; k < 4; k++) fd[1592 + 4 * id + k] = (short) num(t[2 + k]);
            } else if (t[0].equals("menu")) {
                // "menu IDS TYPE X ..." builds a record that starts with TYPE and X. Type 1 adds 1
                // and t[4], type 2 adds 0, and any other type adds a count and then the values.
                // For example, "menu 2,5 0 7 10 11 12" gives [0,7,3,10,11,12].
                int type = num(t[2]);
                List<Integer> rec = new ArrayList<>(List.of(type, num(t[3])));
                if (type == 1) { rec.add(1); rec.add(num(t[4])); }
                else if (type == 2) rec.add(0);
                else { rec.add(t.length - 4); for (int k = 4; k < t.length; k++) rec.add(num(t[k])); }
                // Each comma-separated menu id points to the record's start offset p, so several
                // menus can share one record.
                for (String m : t[1].split(",")) fd[1570 + num(m)] = (short) p;
                for (int v : rec) fd[1473 + p++] = (short) v;
            }
        }
        // The records occupy fd[1473..1569], which is 97 shorts, ending where the per-menu offsets
        // at fd[1570] begin.
        if (p > 97) fail("menu records too long: " + p);
    }

    // ---------------------------------------------------------------- images -> p, g0..g6 (+ fonts)
    static class Img { int group; BufferedImage img; String copies = ""; List<Integer> frames = new ArrayList<>(); }

    /**
     * Slots are handed out in this insertion order within each group.
     */
    static List<Img> imgs = new ArrayList<>();
    /**
     * Indices run from 1 in insertion order, and LinkedHashMap keeps that order when file "p" is
     * written. Index 0 stands for a transparent pixel.
     */
    static Map<Integer, Integer> palette = new LinkedHashMap<>();   // RGB565 -> index

    /**
     * Skips the first character (the '#') and parses six hex digits; the colour is always opaque.
     */
    static Color colour(String s) { return new Color(Integer.parseInt(s.substring(1), 16)); }

    static Img add(int group, BufferedImage bi, String copies) {
        Img m = new Img();
        m.group = group; m.img = bi; m.copies = copies;
        imgs.add(m);
        return m;
    }

    /** A flat rectangle (or 2-px frame) of w x h, optionally with a centred text. */
    static BufferedImage rect(int w, int h, Color c, boolean box, String text, Font f) {
        // Text wins over box. The text is centred with its baseline at (h + ascent - descent) / 2,
        // e.g. h=20, ascent 12, descent 3 gives 14, and it gets a black outline.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        if (text != null) {
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
            outline(bi, Color.BLACK);
        } else if (box) {
            g.fillRect(0, 0, w, 2); g.fillRect(0, h - 2, w, 2); g.fillRect(0, 0, 2, h); g.fillRect(w - 2, 0, 2, h);
        } else g.fillRect(0, 0, w, h);
        g.dispose();
        return bi;
    }

    /** Paints every transparent pixel next to an opaque one. */
    static void outline(BufferedImage bi, Color c) {
        // The mask is taken before painting, so newly painted pixels do not spread the outline
        // further. The result is a ring one pixel wide, and a pixel counts as opaque when its
        // alpha is at least 128.
        int w = bi.getWidth(), h = bi.getHeight();
        boolean[] on = new boolean[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) on[x + y * w] = bi.getRGB(x, y) >>> 24 >= 128;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (on[x + y * w]) continue;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int X = x + dx, Y = y + dy;
                        if (X >= 0 && Y >= 0 && X < w && Y < h && on[X + Y * w]) bi.setRGB(x, y, c.getRGB());
                    }
            }
    }

    /** A 22x22 tile in the outline of its collision shape. */
    static BufferedImage tile(int shape, Color c) {
        // Shapes 2-5 are triangles, 6-9 corner quarter discs, 10 a small centred disc, 11 and 12
        // half discs, and every other value a full square.
        BufferedImage bi = new BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.setBackground(new Color(0, true));   // clearRect makes pixels transparent
        int s = 22;
        switch (shape) {
            case 2: g.fillPolygon(new int[]{0, s, s}, new int[]{0, 0, s}, 3); break;
            case 3: g.fillPolygon(new int[]{s, s, 0}, new int[]{0, s, s}, 3); break;
            case 4: g.fillPolygon(new int[]{0, s, 0}, new int[]{0, s, s}, 3); break;
            case 5: g.fillPolygon(new int[]{0, s, 0}, new int[]{0, 0, s}, 3); break;
            case 6: g.fillOval(-s, -s, 2 * s, 2 * s); break;        // quarter circles on a corner
            case 7: g.fillOval(-s, 0, 2 * s, 2 * s); break;
            case 8: g.fillOval(0, 0, 2 * s, 2 * s); break;
            case 9: g.fillOval(0, -s, 2 * s, 2 * s); break;
            case 10: g.fillOval(5, 5, 12, 12); break;
            // clearRect paints the transparent background; shape 11 keeps the lower half of the
            // disc and shape 12 keeps the upper 11 rows.
            case 11: g.fillOval(0, 0, s, s); g.clearRect(0, 0, s, s / 2); break;
            case 12: g.fillOval(0, 0, s, s); g.clearRect(0, s / 2, s, s - s / 2); break;
            default: g.fillRect(0, 0, s, s);
        }
        g.dispose();
        if (shape >= 6 && shape <= 9) {   // fillOval above overhangs; keep the disc part inside the cell only
            // Clears every pixel whose squared distance from the corner (cx, cy) exceeds 22*22.
            int cx = shape == 6 || shape == 7 ? s : 0, cy = shape == 6 || shape == 9 ? 0 : s;
            for (int y = 0; y < s; y++) for (int x = 0; x < s; x++)
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > s * s) bi.setRGB(x, y, 0);
        }
        if (shape == 1) {                 // darker edge so neighbouring blocks stay visible
            Graphics2D g2 = bi.createGraphics();
            g2.setColor(c.darker());
            g2.drawRect(0, 0, s - 1, s - 1);
            g2.dispose();
        }
        return bi;
    }

    /**
     * Any style other than "bold" gives a plain font; the size goes through num.
     */
    static Font font(String fam, String style, String size) {
        return new Font(fam, style.equals("bold") ? Font.BOLD : Font.PLAIN, num(size));
    }

    static void images() throws IOException {
        // tiles.txt: tile table, trigger sounds, colours for the tile images
        int[][] types = new int[71][];
        Color[] tcol = new Color[71];
        for (String l : lines("tiles.txt")) {
            String[] t = tok(l);
            if (!t[0].equals("type")) continue;
            int ty = num(t[1]);
            types[ty] = new int[]{num(t[2]), num(t[3]), num(t[4]), num(t[5]), num(t[6]), num(t[7])};
            tcol[ty] = colour(t[8]);
        }
        // Kept for blocks(), which writes these same rows into b0.
        tileTypes = types;
        Font imageFont = null;
        List<String[]> fonts = new ArrayList<>();
        String chars = " ";
        for (String l : lines("fonts.txt")) {
            String[] t = tok(l);
            if (t[0].equals("font")) fonts.add(t);
            if (t[0].equals("imagefont")) imageFont = font(t[1], t[2], t[3]);
            // Everything after the "chars" keyword is added as glyph characters.
            if (t[0].equals("chars")) chars += l.substring(5).trim();
        }
        TreeSet<Character> set = new TreeSet<>();
        // Collects each upper-cased character of every string from code 32 up, so newlines drop
        // out. The TreeSet sorts and removes duplicates, and the space is then moved to the front.
        // For example, strings "Go!" plus chars "09" give " !09GO".
        for (String s : strings) if (s != null) for (char c : s.toUpperCase().toCharArray()) if (c >= 32) set.add(c);
        for (char c : chars.toCharArray()) set.add(c);
        set.remove(' ');
        String glyphs = " " + set.stream().map(String::valueOf).reduce("", String::concat);

        // Maps each frame number to its image, so a frame that is listed twice can be detected.
        Map<Integer, Img> frameOf = new HashMap<>();
        Img def = null;
        for (String l : lines("images.txt")) {
            String[] t = tok(l);
            // "tiles G BASE #tint" makes one image per animation frame k of every tile type except
            // 47 and 48, using frame BASE + offset + k. The tint multiplies each channel and each
            // frame adds 40, e.g. colour (200,100,0), tint (255,128,255) and k=1 give (240,90,40).
            if (t[0].equals("tiles")) {
                int g = num(t[1]), base = num(t[2]);
                Color tint = colour(t[3]);
                for (int ty = 1; ty < 71; ty++) {
                    if (types[ty] == null || types[ty][0] < 0 || ty == 47 || ty == 48) continue;
                    // A frame count of 0 still yields one image.
                    for (int k = 0; k < Math.max(1, types[ty][1]); k++) {
                        Color c = tcol[ty];
                        int r = c.getRed() * tint.getRed() / 255, gg = c.getGreen() * tint.getGreen() / 255, b = c.getBlue() * tint.getBlue() / 255;
                        int up = 40 * k;   // animation frames get lighter step by step
                        Color cc = new Color(Math.min(255, r + up), Math.min(255, gg + up), Math.min(255, b + up));
                        Img m = add(g, tile(types[ty][4], cc), "");
                        m.frames.add(base + types[ty][0] + k);
                    }
                }
                continue;
            }
            // Other lines are "default G WxH #col opts" or "KW G FRAMES WxH #col opts"; KW itself
            // is not checked. Options are t=COPIES, box and text:..., and the first unknown token
            // ends them.
            boolean isDef = t[0].equals("default");
            int g = num(t[1]), i = isDef ? 2 : 3;
            String[] wh = t[i].split("x");
            Color c = colour(t[i + 1]);
            String copies = "", text = null;
            boolean box = false;
            for (int k = i + 2; k < t.length; k++) {
                if (t[k].startsWith("t=")) copies = t[k].substring(2);
                else if (t[k].equals("box")) box = true;
                else if (t[k].startsWith("text:")) text = unescape(t[k].substring(5));
                else break;
            }
            Img m = add(g, rect(num(wh[0]), num(wh[1]), c, box, text, imageFont), copies);
            // The default image gets no frames of its own; the frames that no other image lists
            // point to its slot later.
            if (isDef) { def = m; continue; }
            for (String f : t[2].split(",")) {
                String[] r = f.split("-");
                // A frame list like "3-5,9" gives 3, 4, 5 and 9; a single number counts as a range
                // of one.
                for (int x = num(r[0]); x <= num(r[r.length - 1]); x++) m.frames.add(x);
            }
        }

        // bitmap fonts 3 and 4: glyph images in group 0 from frame 44 up
        int n = glyphs.length(), frame = 44;
        // Two fonts of n glyphs each fill at most 448 entries, so the characters at fd[56..503]
        // stop before the string starts at fd[504], and fd[1727..2174] ends exactly at fd's
        // length.
        if (2 * n > 448) fail("too many glyphs");
        for (int k = 0; k < 2; k++) {
            // Takes the first two "font" lines in file order; t[2..4] give the font, t[5] the
            // colour and t[6] the outline colour.
            String[] t = fonts.get(k);
            Font f = font(t[2], t[3], t[4]);
            Color col = colour(t[5]);
            // The 1x1 image exists only to obtain FontMetrics and a FontRenderContext.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            FontMetrics fm = probe.createGraphics().getFontMetrics(f);
            // Glyphs with empty pixel bounds, such as the space, do not move top or bottom. For
            // example, top -11 and bottom 3 give h = 16.
            int top = 99, bottom = 0;   // tight vertical bounds over all glyphs
            for (char c : glyphs.toCharArray()) {
                Rectangle r = f.createGlyphVector(fm.getFontRenderContext(), "" + c).getPixelBounds(null, 0, 0);
                if (r.height > 0) { top = Math.min(top, r.y); bottom = Math.max(bottom, r.y + r.height); }
            }
            int h = bottom - top + 2;
            tb[1344 + k] = (byte) h;
            fd[44 + k] = fd[47 + k] = fd[50 + k] = fd[53 + k] = fd[1724 + k] = (short) (k * n);
            for (int gi = 0; gi < n; gi++) {
                char c = glyphs.charAt(gi);
                // tb holds the advance and fd[56..] the character at the same index, so a
                // character can be looked up to find its width.
                int adv = fm.charWidth(c) + 1;
                fd[56 + k * n + gi] = (short) c;
                tb[k * n + gi] = (byte) adv;
                // The space keeps its advance but gets no image, so its fd[1727..] entry stays 0;
                // all other entries hold frame + 1.
                if (c == ' ') continue;
                BufferedImage bi = new BufferedImage(adv + 1, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                g.setFont(f);
                g.setColor(col);
                // Drawn at x=1 with baseline 1 - top, so the highest glyph pixel lands on row 1.
                g.drawString("" + c, 1, 1 - top);
                g.dispose();
                if (!t[6].equals("-")) outline(bi, colour(t[6]));
                add(0, bi, "").frames.add(frame);
                fd[1727 + k * n + gi] = (short) (frame + 1);
                frame++;
            }
        }
        fd[46] = fd[49] = fd[52] = fd[55] = fd[1726] = (short) (2 * n);
        // Glyph frames start at 44, so at most 376 glyph images fit below 420.
        if (frame > 420) fail("glyph frames run into frame 420");

        // slots: group 0 first, then 1..6, each group in file order
        ByteArrayOutputStream[] gf = new ByteArrayOutputStream[7];
        // Slot numbers run across all groups, and each image takes 1 + copies.length() slots. For
        // example, an image with copies "12" at slot 10 uses slots 10-12, and the next image
        // starts at 13.
        int slot = 0, defSlot = 0;
        for (int g = 0; g < 7; g++) {
            // fd[509 + g] is the first slot of group g, and fd[516] is the total.
            fd[509 + g] = (short) slot;
            gf[g] = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(gf[g]);
            for (Img m : imgs) {
                if (m.group != g) continue;
                for (int f : m.frames) {
                    if (frameOf.containsKey(f)) fail("frame " + f + " listed twice");
                    frameOf.put(f, m);
                    // fd[517 + f] is the slot of frame f.
                    fd[517 + f] = (short) slot;
                }
                if (m == def) defSlot = slot;
                writeImage(o, m);
                slot += 1 + m.copies.length();
            }
        }
        fd[516] = (short) slot;
        if (slot > 832) fail("too many image slots: " + slot);
        // frames not listed point to the default image
        for (int f = 0; f < 785; f++) if (!frameOf.containsKey(f)) fd[517 + f] = (short) defSlot;

        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        pb.write(1);
        // The count includes the transparent entry 0; writeImage stops the palette at 254 colours,
        // so the count fits in a byte.
        pb.write(palette.size() + 1);
        DataOutputStream po = new DataOutputStream(pb);
        for (int v : palette.keySet()) po.writeShort(v);
        write("p", pb.toByteArray());
        for (int g = 0; g < 7; g++) write("g" + g, gf[g].toByteArray());
        System.out.println("Pack: " + slot + " image slots, " + (2 * n) + " glyphs, palette " + palette.size());
    }

    static int[][] tileTypes;

    /**
     * Keeps the top 5, 6 and 5 bits of red, green and blue, e.g. 0xFFFF8000 gives 0xF800 | 0x400 |
     * 0 = 0xFC00.
     */
    static int rgb565(int argb) { return (argb >> 8 & 0xF800) | (argb >> 5 & 0x7E0) | (argb >> 3 & 0x1F); }

    /** One image record: W, H, type (0 = palette 0, 255 = raw B,G,R,A), pixels, copies. */
    static void writeImage(DataOutputStream o, Img m) throws IOException {
        BufferedImage bi = m.img;
        int w = bi.getWidth(), h = bi.getHeight();
        // If an image's new colours would take the palette past 254 entries, or it has more than
        // 52293 pixels, it is stored raw and adds nothing to the palette. Raw images are limited
        // to 52293 / 4, that is 13073 pixels.
        boolean fits = true;
        Set<Integer> need = new HashSet<>();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int p = bi.getRGB(x, y);
            if (p >>> 24 >= 128 && !palette.containsKey(rgb565(p))) need.add(rgb565(p));
        }
        if (palette.size() + need.size() > 254 || w * h > 52293) fits = false;
        else for (int v : need) palette.put(v, palette.size() + 1);
        if (!fits && w * h * 4 > 52293) fail("image too big: " + w + "x" + h);
        o.writeShort(w);
        o.writeShort(h);
        // Type 0 uses one palette byte per pixel, with 0 for transparent. Type 255 uses four bytes
        // per pixel: write() keeps the low byte, so p, p>>8 and p>>16 give blue, green and red,
        // followed by alpha 255 or 0.
        o.write(fits ? 0 : 255);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int p = bi.getRGB(x, y);
            boolean on = p >>> 24 >= 128;
            if (fits) o.write(on ? palette.get(rgb565(p)) : 0);
            else { o.write(p); o.write(p >> 8); o.write(p >> 16); o.write(on ? 255 : 0); }
        }
        o.write(m.copies.length());
        // Each copy digit is stored as its numeric value.
        for (char c : m.copies.toCharArray()) o.write(c - '0');
    }

    // ---------------------------------------------------------------- sounds -> s
    static void sounds() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int[] count = new int[3], first = {-1, -1, -1};
        for (String l : lines("sounds.txt")) {
            String[] t = tok(l);
            // Lines are "KW ID GROUP PROG BPM NOTE:LEN ...", and each one becomes a single-track
            // MIDI file with 96 ticks per quarter note.
            int id = num(t[1]), g = num(t[2]), prog = num(t[3]), bpm = num(t[4]);
            if (first[g] < 0) first[g] = id;
            count[g]++;
            ByteArrayOutputStream tr = new ByteArrayOutputStream();
            // Microseconds per quarter note, e.g. 120 bpm gives 500000. A program change to PROG
            // on channel 0 follows.
            int tempo = 60000000 / bpm;
            tr.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo, 0, (byte) 0xC0, (byte) prog});
            int eighths = 0, wait = 0;
            for (int k = 5; k < t.length; k++) {
                String[] nl = t[k].split(":");
                int len = num(nl[1]);
                eighths += len;
                // A rest's 48 ticks per eighth are added to the delta time of the next note-on.
                if (nl[0].equals("R")) { wait += 48 * len; continue; }
                // Semitone from the letter's position (C=0 ... B=11), plus 1 for '#', plus
                // 12*(octave+1). For example, "F#3:2" gives 5+1+48 = 54, held for 96 ticks.
                int note = "C D EF G A B".indexOf(nl[0].charAt(0)), p = 1;
                if (nl[0].charAt(1) == '#') { note++; p++; }
                note += 12 * (num(nl[0].substring(p)) + 1);
                vlq(tr, wait); tr.write(0x90); tr.write(note); tr.write(100);
                vlq(tr, 48 * len); tr.write(0x80); tr.write(note); tr.write(0);
                wait = 0;
            }
            // Trailing rests become the delta time of the end-of-track event.
            vlq(tr, wait); tr.write(new byte[]{(byte) 0xFF, 0x2F, 0});
            DataOutputStream o = new DataOutputStream(s);
            int off = s.size();
            o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
            o.writeBytes("MTrk"); o.writeInt(tr.size()); o.write(tr.toByteArray());
            // tb[1346 + id] flags the sound, cc[4 + id] is its byte offset in "s", cc[24 + id] its
            // length, and cc[14 + id] its duration in ms. An eighth lasts 30000/bpm ms, so 8
            // eighths at 120 bpm last 2000 ms. Ids 0..9 end exactly at tb's length of 1356.
            tb[1346 + id] = 1;
            cc[4 + id] = off;
            cc[14 + id] = eighths * 30000 / bpm;
            cc[24 + id] = s.size() - off;
            fd[1308 + id] = (short) id;
        }
        // For each group, stores its count and the first id seen for it, or 0 when it has no
        // sounds.
        for (int g = 0; g < 3; g++) { fd[1302 + g] = (short) count[g]; fd[1305 + g] = (short) Math.max(0, first[g]); }
        write("s", s.toByteArray());
    }

    /**
     * MIDI variable-length number, most significant 7-bit group first, e.g. 200 gives 0x81 0x48.
     */
    static void vlq(OutputStream o, int v) throws IOException {
        if (v >= 128 * 128) o.write(0x80 | v >> 14);
        if (v >= 128) o.write(0x80 | (v >> 7 & 0x7F));
        o.write(v & 0x7F);
    }

    // ---------------------------------------------------------------- blocks -> b0..b4
    static ByteArrayOutputStream[] bf = new ByteArrayOutputStream[4];
    /**
     * Block id 3 is reserved for the story map, so automatic numbering skips it: after 0, 1 and 2
     * comes 4.
     */
    static int nextBlock = 0;

    /** Stores data as the next block id (or the given id) in file bN; fills both block tables. */
    static int block(int file, byte[] data, int id) throws IOException {
        // There is room for 155 ids: cc[34..188] holds offsets, cc[189..653] holds (file, offset,
        // length) triples ending at cc's length, and fd[1318..1472] ends where the menu records
        // start.
        if (id < 0) { if (nextBlock == 3) nextBlock++; id = nextBlock++; }
        if (id > 154) fail("more than 155 blocks");
        int off = bf[file].size();
        bf[file].write(data);
        fd[1318 + id] = (short) file;
        cc[34 + id] = off;
        cc[189 + 3 * id] = file; cc[190 + 3 * id] = off; cc[191 + 3 * id] = data.length;
        return id;
    }

    /**
     * Maps each map character to its cell value, taken from the "legend" lines of tiles.txt.
     */
    static Map<Character, Integer> legend = new HashMap<>();

    /**
     * Writes one big-endian short per cell, row by row, then the layer values, then width and
     * height, so the block is 2*w*h + 2*layers + 4 bytes long.
     */
    static byte[] map(List<String> rows, List<Integer> layers, String where) throws IOException {
        int w = rows.get(0).length(), h = rows.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (String r : rows) {
            if (r.length() != w) fail(where + ": map rows differ in length");
            for (char c : r.toCharArray()) {
                Integer v = legend.get(c);
                if (v == null) fail(where + ": no legend for '" + c + "'");
                o.writeShort(v);
            }
        }
        for (int v : layers) o.writeShort(v);
        o.writeShort(w); o.writeShort(h);
        return b.toByteArray();
    }

    static void blocks() throws IOException {
        for (int k = 1; k < 4; k++) bf[k] = new ByteArrayOutputStream();
        short[] trig = new short[71];
        for (String l : lines("tiles.txt")) {
            String[] t = tok(l);
            if (t[0].equals("legend")) legend.put(t[1].charAt(0), num(t[2]));
        }
        // b0
        ByteArrayOutputStream b0 = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b0);
        // Writes four shorts per tile type: [0], [1], [2] and [3]<<8 | [4]. Unlisted types get -1
        // in the first short, except type 0, which gets 0.
        for (int ty = 0; ty < 71; ty++) {
            int[] v = tileTypes[ty];
            if (v == null) { o.writeShort(ty == 0 ? 0 : -1); o.writeShort(0); o.writeShort(0); o.writeShort(0); continue; }
            o.writeShort(v[0]); o.writeShort(v[1]); o.writeShort(v[2]); o.writeShort(v[3] << 8 | v[4]);
            trig[ty] = (short) v[5];
            if (v[1] > 1 && v[2] == 0) fail("tile type " + ty + ": animated with 0 ms");
        }
        // rec holds 5 records of 18 ints; story holds 36 pairs that default to -1.
        int[] rec = new int[90], decor = new int[64], story = new int[72];
        Arrays.fill(story, -1);
        for (String l : lines("b0.txt")) {
            String[] t = tok(l);
            int i = num(t[1]);
            if (t[0].equals("record")) for (int k = 0; k < 18; k++) rec[i * 18 + k] = num(t[2 + k]);
            if (t[0].equals("decor")) for (int k = 2; k < t.length; k++) decor[i + k - 2] = num(t[k]);
            if (t[0].equals("story")) { story[2 * i] = num(t[2]); story[2 * i + 1] = num(t[3]); }
        }
        for (int r = 0; r < 5; r++) if (rec[r * 18 + 5] == 0 || rec[r * 18 + 12] == 0) fail("record " + r + ": [5] and [12] must not be 0");
        o.write(ints(rec));
        o.write(ints(decor));
        // Pads with zeros so the story table starts at byte 5316. Before it come 568 + 360 + 256 =
        // 1184 bytes, so 4132 zero bytes are added.
        o.write(new byte[5316 - o.size()]);
        o.write(ints(story));
        for (short v : trig) o.writeShort(v);
        write("b0", b0.toByteArray());

        // levels.txt -> b1 maps, b2 scripts, b3 objects, b4 level table
        int[] table = new int[324];
        // Read raw rather than through lines(), because map rows are consumed by index inside the
        // loop.
        List<String> all = Files.readAllLines(src.resolve("levels.txt"));
        int base = -1, stage = -1, W = 0, H = 0;
        short[] cells = null;
        List<int[]> objs = new ArrayList<>();
        List<Integer> script = new ArrayList<>();
        int[] spawn = new int[2];
        String where = "";
        for (int li = 0; li <= all.size(); li++) {
            // One extra pass with a made-up "level" line flushes the last stage.
            String l = li < all.size() ? all.get(li).strip() : "level";
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] t = tok(l);
            boolean ends = t[0].equals("stage") || t[0].equals("level") || t[0].equals("storymap");
            // A new stage, level or storymap line closes the open stage and writes its object
            // stream and script.
            if (ends && stage >= 0) {   // finish the previous stage
                ByteArrayOutputStream ob = new ByteArrayOutputStream();
                DataOutputStream od = new DataOutputStream(ob);
                // Spawn coordinates are multiplied by 16.
                od.writeShort(16 * spawn[0]); od.writeShort(16 * spawn[1]); od.writeShort(objs.size());
                int prev = -1;
                for (int[] ob2 : objs) {
                    int k = ob2[0] + ob2[1] * W, gap = k - prev - 1;
                    if (gap < 0) fail(where + ": objects must be listed in map order (row by row), one per cell");
                    if (ob2[0] >= W || ob2[1] >= H || (cells[k] & 0xFF) != 0) fail(where + ": object at " + ob2[0] + "," + ob2[1] + " is not on an empty cell");
                    // The gap is the number of cells skipped since the previous object. Gaps under
                    // 128 take one byte; larger ones take two with the high bit set, e.g. 300
                    // gives 0x81 0x2C.
                    if (gap < 128) od.write(gap); else { od.write(0x80 | gap >> 8); od.write(gap); }
                    od.write(ob2[2]); od.write(ob2[3]);
                    prev = k;
                }
                if (script.indexOf(-5) < 0 && script.indexOf(-3) < 0) fail(where + ": script needs -5 or -3");
                int[] sc = script.stream().mapToInt(Integer::intValue).toArray();
                // Script blocks go to b2 and object blocks to b3, each taking the next automatic
                // id.
                table[base + 3 + 3 * stage] = block(2, ints(sc), -1);
                table[base + 4 + 3 * stage] = block(3, ob.toByteArray(), -1);
                // spawn is not reset, so a stage without its own spawn line keeps the previous
                // stage's spawn.
                objs.clear(); script.clear();
                stage = -1;
            }
            if (li == all.size()) break;
            switch (t[0]) {
                case "level": {
                    int w = num(t[1]), lv = num(t[2]);
                    // "level W LV N" selects the 18-int slot of world W, level LV.
                    base = w * 108 + lv * 18;
                    table[base + 2] = num(t[3]);
                    where = "level " + w + " " + lv;
                    break;
                }
                case "map": case "storymap": {
                    List<String> rows = new ArrayList<>();
                    while (!all.get(++li).strip().equals("end")) if (!all.get(li).isBlank()) rows.add(all.get(li).strip());
                    List<Integer> layers = new ArrayList<>();
                    if (li + 1 < all.size() && all.get(li + 1).startsWith("layers")) {
                        String[] lt = tok(all.get(++li));
                        for (int k = 1; k < lt.length; k++) layers.add(num(lt[k]));
                    }
                    byte[] m = map(rows, layers, where);
                    // The story map always takes block id 3 in b1 and leaves cells unchanged.
                    if (t[0].equals("storymap")) { block(1, m, 3); break; }
                    W = rows.get(0).length(); H = rows.size();
                    cells = new short[W * H];
                    // Rebuilds each cell from the map's big-endian shorts, so the object checks
                    // can see which cells are empty.
                    for (int k = 0; k < cells.length; k++) cells[k] = (short) (m[2 * k] << 8 | m[2 * k + 1] & 0xFF);
                    table[base] = block(1, m, -1);
                    break;
                }
                case "stage":
                    // The stage index is the level's stage count before the increment.
                    stage = table[base + 1]++;
                    if (stage > 4) fail(where + ": more than 5 stages");
                    table[base + 5 + 3 * stage] = num(t[1]);
                    where = where.replaceAll(" stage.*", "") + " stage " + stage;
                    break;
                case "spawn": spawn[0] = num(t[1]); spawn[1] = num(t[2]); break;
                case "obj": objs.add(new int[]{num(t[1]), num(t[2]), num(t[3]), num(t[4])}); break;
                // Several script lines for one stage are joined in order.
                case "script": for (int k = 1; k < t.length; k++) script.add(num(t[k])); break;
                default: fail("levels.txt: unknown line: " + l);
            }
        }
        // World 0 needs 6 levels and worlds 1 and 2 need 5, each with at least one stage.
        for (int w = 0; w < 3; w++) for (int lv = 0; lv < (w == 0 ? 6 : 5); lv++)
            if (table[w * 108 + lv * 18 + 1] == 0) fail("level " + w + " " + lv + " has no stage");
        if (table[2] != 0) fail("world 0 level 0 must need 0 stars");
        // Block 3 must lie in b1 and have a nonzero length, which means a storymap was given.
        if (fd[1318 + 3] != 1 || cc[191 + 9] == 0) fail("no storymap");
        // The block files are written only after every stage has been flushed.
        for (int k = 1; k < 4; k++) write("b" + k, bf[k].toByteArray());
        write("b4", ints(table));
        System.out.println("Pack: " + nextBlock + " blocks");
    }
}
