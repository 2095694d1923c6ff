import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: makes the game's resource archives from the plain sources in src/main/data.
 * Usage: java src/build/ArchiveBuilder.java <data folder> <output folder>
 * An archive is a 16-bit little-endian entry count, then one 32-bit little-endian offset per entry
 * counted from the end of this header; the last entry is empty, so each entry's size is the gap to
 * the next offset. Art, models, music and sounds are blank placeholders of the sizes given.
 */
public class ArchiveBuilder {
    private static Path data;
    private static Path out;

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);

        List<byte[]> texts = new ArrayList<>();
        // Eleven tables, texts/00.txt to texts/10.txt; each file becomes one archive entry, in
        // that order.
        for (int table = 0; table <= 10; ++table) {
            texts.add(textTable(data.resolve(String.format("texts/%02d.txt", table))));
        }
        write("texts", texts);

        fonts();
        // All banks in sprites.txt go into one entry, back to back, so a reader must load them in
        // file order.
        write("spr2D", List.of(banks(lines("sprites.txt"))));
        dialogs();
        write("sounds", sounds(lines("sounds.txt")));
        write("musics", sounds(lines("musics.txt")));
        actions();
        write("models", placeholders(lines("models.txt")));
        write("shapes", placeholders(lines("shapes.txt")));

        List<byte[]> levels = new ArrayList<>();
        // Stages 1 to 5 become entries 0 to 4.
        for (int stage = 1; stage <= 5; ++stage) {
            levels.add(level(lines("levels/stage" + stage + ".txt")));
        }
        write("levels", levels);
    }

    /** The file's lines split into words, without comments (from '#') and blank lines. */
    private static List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            // Everything from the first '#' on is dropped, so a word cannot contain '#'.
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (!line.isEmpty()) {
                result.add(line.split("\\s+"));
            }
        }
        return result;
    }

    /**
     * For example, entries of 3 and 5 bytes give a count of 3, offsets 0, 3 and 8, a 14-byte
     * header, then the 8 data bytes.
     */
    private static void write(String name, List<byte[]> entries) throws IOException {
        Bytes archive = new Bytes();
        // The count includes the closing offset, which is the total data size, so readers see
        // count - 1 entries. Only its low 16 bits are written.
        archive.u16(entries.size() + 1);
        int offset = 0;
        for (byte[] entry : entries) {
            archive.u32(offset);
            offset += entry.length;
        }
        archive.u32(offset);
        for (byte[] entry : entries) {
            archive.write(entry, 0, entry.length);
        }
        Files.write(out.resolve(name), archive.toByteArray());
    }

    /** Lines "index text"; a text in double quotes keeps its spaces, and \n is a new line. */
    private static byte[] textTable(Path file) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Unlike lines(), a '#' later in the line stays part of the text.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            String text = space < 0 ? "" : line.substring(space + 1);
            // Only a text longer than one character with a quote at each end loses them; a lone
            // quote stays.
            if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            // Missing indices become empty entries, and a repeated index replaces the earlier
            // text.
            while (entries.size() <= index) {
                entries.add(new byte[0]);
            }
            // Characters outside ISO-8859-1 are written as '?'.
            entries.set(index, text.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // Layout: a 16-bit count, a 16-bit byte length per text, then the texts back to back.
        // Lengths above 65535 keep only their low 16 bits.
        Bytes table = new Bytes();
        table.u16(entries.size());
        for (byte[] entry : entries) {
            table.u16(entry.length);
        }
        for (byte[] entry : entries) {
            table.write(entry, 0, entry.length);
        }
        return table.toByteArray();
    }

    /** fnt: per font its metrics and character codes; fonts: per font a bank of box glyphs. */
    private static void fonts() throws IOException {
        Bytes metrics = new Bytes();
        Bytes glyphs = new Bytes();
        // Words: word 0 unused here, glyph width and height, three metrics, then one hex ARGB
        // colour per palette.
        for (String[] w : lines("fonts.txt")) {
            int first = 33;
            int last = 126;
            // Characters 33 to 126, 94 in all; the count and the last code come before the three
            // metrics.
            metrics.u16(last - first + 1);
            metrics.u16(last);
            for (int i = 3; i <= 5; ++i) {
                metrics.u16(Integer.parseInt(w[i]));
            }
            for (int c = first; c <= last; ++c) {
                metrics.u16(c);
            }
            int palettes = w.length - 6;
            // Same layout as a sprite bank for ImageBank: two colours per palette, 0 at index 0,
            // which draws transparent, and the font colour at index 1.
            glyphs.write(palettes);
            glyphs.write(2);
            for (int p = 0; p < palettes; ++p) {
                glyphs.u32(0);
                // Parsed as long and then cast, so that colours with the top bit set, such as
                // ff000000, still fit an int.
                glyphs.u32((int) Long.parseLong(w[6 + p], 16));
            }
            glyphs.u16(last - first + 1);
            for (int c = first; c <= last; ++c) {
                // Every glyph is a box filled with colour index 1.
                frame(glyphs, 0, 0, Integer.parseInt(w[1]), Integer.parseInt(w[2]), "fill", 1);
            }
        }
        write("fnt", List.of(metrics.toByteArray()));
        write("fonts", List.of(glyphs.toByteArray()));
    }

    /** Banks: "bank", then "palette" lines of ARGB colours and "frame" lines. */
    private static byte[] banks(List<String[]> lines) {
        Bytes all = new Bytes();
        // Each pass skips its "bank" line and reads up to the next one, so the file must begin
        // with a "bank" line.
        for (int i = 0; i < lines.size(); ) {
            List<String[]> palettes = new ArrayList<>();
            List<String[]> frames = new ArrayList<>();
            for (++i; i < lines.size() && !lines.get(i)[0].equals("bank"); ++i) {
                (lines.get(i)[0].equals("palette") ? palettes : frames).add(lines.get(i));
            }
            all.write(palettes.size());
            // Colours per palette come from the first palette line, so every bank needs one.
            // ImageBank reads this many from each palette, so all of a bank's palette lines must
            // give the same number.
            all.write(palettes.get(0).length - 1);
            for (String[] p : palettes) {
                for (int c = 1; c < p.length; ++c) {
                    all.u32((int) Long.parseLong(p[c], 16));
                }
            }
            // Frame lines: keyword, x, y, width, height, style, colour index. Palette count, width
            // and height take one byte each, so they must stay at 255 or less.
            all.u16(frames.size());
            for (String[] f : frames) {
                frame(all, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), f[5], Integer.parseInt(f[6]));
            }
        }
        return all.toByteArray();
    }

    /** A placeholder frame: filled with one colour index, or a box outline in it. */
    private static void frame(Bytes bank, int x, int y, int width, int height, String style, int color) {
        bank.u16(x);
        bank.u16(y);
        bank.write(width);
        bank.write(height);
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                // With any style but "fill", only the border gets the colour and the inside is
                // index 0; a 3 by 3 outline colours 8 pixels.
                boolean edge = row == 0 || col == 0 || row == height - 1 || col == width - 1;
                bank.write(style.equals("fill") || edge ? color : 0);
            }
        }
    }

    /** One entry per stage: a count, then per line its speaker, text index and frames. */
    private static void dialogs() throws IOException {
        List<List<String[]>> stages = new ArrayList<>();
        // The file must begin with a "stage" line; every other line joins the latest stage.
        for (String[] w : lines("dialogs.txt")) {
            if (w[0].equals("stage")) {
                stages.add(new ArrayList<>());
            } else {
                stages.get(stages.size() - 1).add(w);
            }
        }
        List<byte[]> entries = new ArrayList<>();
        for (List<String[]> stage : stages) {
            Bytes entry = new Bytes();
            // The count is of lines. Each value is one byte, so only 0 to 255 keep their value.
            entry.u16(stage.size());
            for (String[] w : stage) {
                for (String value : w) {
                    entry.write(Integer.parseInt(value));
                }
            }
            entries.add(entry.toByteArray());
        }
        write("dialogs", entries);
    }

    /** Silent placeholders: an AMR file of empty frames, or a MIDI file with one empty track. */
    private static List<byte[]> sounds(List<String[]> lines) {
        List<byte[]> entries = new ArrayList<>();
        for (String[] w : lines) {
            Bytes sound = new Bytes();
            if (w[1].equals("amr")) {
                // The 6-byte AMR header, then 25 one-byte frames.
                sound.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, 6);
                for (int i = 0; i < 25; ++i) {
                    sound.write(0x7c);
                }
            } else {
                // Standard MIDI file: header length 6, format 0, one track, 96 ticks per quarter
                // note. The 4-byte track is a zero delta and the end-of-track event FF 2F 00.
                byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
                sound.write(midi, 0, midi.length);
            }
            entries.add(sound.toByteArray());
        }
        return entries;
    }

    /** 21 sets; "set n" starts a set, each following line is one action's bytes ("-" is empty). */
    private static void actions() throws IOException {
        List<List<String[]>> sets = new ArrayList<>();
        // Always 21 entries; a set never named in actions.txt stays empty.
        for (int i = 0; i < 21; ++i) {
            sets.add(new ArrayList<>());
        }
        List<String[]> current = null;
        for (String[] w : lines("actions.txt")) {
            // A "set" line must come first, and n must be 0 to 20.
            if (w[0].equals("set")) {
                current = sets.get(Integer.parseInt(w[1]));
            } else {
                current.add(w);
            }
        }
        List<byte[]> entries = new ArrayList<>();
        for (List<String[]> set : sets) {
            Bytes entry = new Bytes();
            entry.write(set.size());
            for (String[] w : set) {
                boolean empty = w[0].equals("-");
                // Each action is a length byte then one byte per value; "-" writes length 0. The
                // set's action count is also one byte.
                entry.write(empty ? 0 : w.length);
                for (int i = 0; !empty && i < w.length; ++i) {
                    entry.write(Integer.parseInt(w[i]));
                }
            }
            entries.add(entry.toByteArray());
        }
        write("actions", entries);
    }

    /** Lines "name size": blank placeholder data of that many bytes. */
    private static List<byte[]> placeholders(List<String[]> lines) {
        List<byte[]> entries = new ArrayList<>();
        for (String[] w : lines) {
            // Zero-filled bytes of the given size.
            entries.add(new byte[Integer.parseInt(w[1])]);
        }
        return entries;
    }

    /** The stage's values as 16-bit words, in the order Level reads them. */
    private static byte[] level(List<String[]> lines) {
        Bytes header = new Bytes();
        Bytes actors = new Bytes();
        Bytes scripts = new Bytes();
        int actorCount = 0;
        int scriptCount = 0;
        // Lines other than "actor" and "script" feed the header in file order. Level.build reads
        // exactly seven header values, so those lines must add up to seven.
        for (String[] w : lines) {
            Bytes target = header;
            if (w[0].equals("actor")) {
                target = actors;
                ++actorCount;
            } else if (w[0].equals("script")) {
                target = scripts;
                ++scriptCount;
                // A script's length comes before its values. Actor lines carry no length, so each
                // must have exactly nine values.
                scripts.u16(w.length - 1);
            }
            for (int i = 1; i < w.length; ++i) {
                target.u16(Integer.parseInt(w[i]));
            }
        }
        Bytes level = new Bytes();
        level.write(header.toByteArray(), 0, header.size());
        // The counts follow all header values whatever the line order, so actor and script lines
        // may be mixed with header lines.
        level.u16(actorCount);
        level.write(actors.toByteArray(), 0, actors.size());
        level.u16(scriptCount);
        level.write(scripts.toByteArray(), 0, scripts.size());
        return level.toByteArray();
    }

    private static final class Bytes extends ByteArrayOutputStream {
        /**
         * Low byte first. ByteArrayOutputStream.write keeps only the low 8 bits, so -1 becomes ff
         * ff and higher bits are cut.
         */
        void u16(int value) {
            write(value);
            write(value >> 8);
        }

        /**
         * For example, 0x12345678 becomes 78 56 34 12.
         */
        void u32(int value) {
            u16(value);
            u16(value >> 16);
        }
    }
}
