import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the MIDlet's five class-path resources from the readable sources beside this file, and
 * the blank skin of the device profile in stubs/device. Run by the Maven build as
 * {@code java Generator.java SOURCE_DIR CLASSES_DIR DEVICE_DIR}.
 *
 * <ul>
 *   <li>/text: the lines of text.txt, string i on line i+1, each written by writeUTF.
 *   <li>/ditch, /gnrl1, /gnrl2: the three asset banks of one 55212-byte address space, filled
 *       from bank.txt (see the head of that file for its directives).
 *   <li>/music: the MIDI file of bank.txt's "file music" block.
 * </ul>
 * Pictures are blank placeholders of the size the drawing code implies, and sounds short MIDI
 * tunes; both fill their ranges exactly.
 */
public class Generator {
    static final int[] BANK_START = {0, 26462, 36990, 55212};
    static final byte[] space = new byte[55212];
    static final boolean[] owned = new boolean[55212];
    static final Map<String, int[]> refs = new HashMap<>();
    static final Map<String, List<int[]>> pools = new HashMap<>();
    static final List<int[]> holeRefs = new ArrayList<>();
    static final Map<String, byte[]> files = new HashMap<>();

    // The block being filled: a fixed range of the address space, or a whole file.
    static ByteArrayOutputStream block;
    static int blockStart = -1, blockLength;
    static String blockFile;
    static int lineNo;

    public static void main(final String[] args) throws IOException {
        final File source = new File(args[0]);
        final File classes = new File(args[1]);
        final File device = new File(args[2]);
        classes.mkdirs();
        device.mkdirs();
        write(new File(classes, "text"), strings(new File(source, "text.txt")));
        for (final String line : Files.readAllLines(new File(source, "bank.txt").toPath())) {
            ++lineNo;
            final String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].length() != 0) directive(t);
        }
        endBlock();
        final String[] banks = {"ditch", "gnrl1", "gnrl2"};
        for (int b = 0; b < 3; ++b) {
            final byte[] bank = new byte[BANK_START[b + 1] - BANK_START[b]];
            System.arraycopy(space, BANK_START[b], bank, 0, bank.length);
            write(new File(classes, banks[b]), bank);
        }
        write(new File(classes, "music"), files.get("music"));
        // The skin: a blank image of the device's 240x286 size (stubs/device/golf/device.xml).
        write(new File(device, "normal.png"), png(240, 286, 0x303030, true, 0));
    }

    static byte[] strings(final File file) throws IOException {
        final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        check(lines.size() == 266, "text.txt needs 266 strings, has " + lines.size());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(out);
        int chars = 0;
        for (final String s : lines) {
            data.writeUTF(s);
            chars += s.length();
        }
        check(chars <= 11379, "the strings hold " + chars + " chars, the MIDlet keeps 11379");
        return out.toByteArray();
    }

    static void directive(final String[] t) {
        final String d = t[0];
        if (d.equals("at")) {
            endBlock();
            blockStart = num(t[1]);
            blockLength = num(t[2]);
            block = new ByteArrayOutputStream();
        } else if (d.equals("file")) {
            endBlock();
            blockFile = t[1];
            block = new ByteArrayOutputStream();
        } else if (d.equals("free")) {
            pools.computeIfAbsent(t[1], k -> new ArrayList<>()).add(new int[] {num(t[2]), num(t[3])});
        } else if (d.equals("place")) {
            final byte[] image = png(num(t[2]), num(t[3]), 0, false, 0);
            refs.put(t[1], new int[] {allocate("pictures", image), image.length});
        } else if (d.equals("ref")) {
            for (int i = 1; i < t.length; ++i) {
                final int[] r = t[i].equals("-") ? new int[2] : refs.get(t[i]);
                check(r != null, "no picture named " + t[i]);
                values(r, 4);
            }
        } else if (d.equals("hole")) {
            Hole.build(t);
        } else if (d.equals("holes")) {
            for (final int[] r : holeRefs) values(r, 4);
        } else if (d.equals("plant")) {
            plant(num(t[1]), num(t[2]), num(t[3]), num(t[4]));
        } else if (d.equals("bytes") || d.equals("shorts") || d.equals("ints")) {
            final int[] v = new int[t.length - 1];
            for (int i = 1; i < t.length; ++i) v[i - 1] = num(t[i]);
            values(v, d.equals("bytes") ? 1 : d.equals("shorts") ? 2 : 4);
        } else if (d.equals("png")) {
            emit(png(num(t[1]), num(t[2]), t.length > 3 ? num(t[3]) : 0, t.length > 3, remaining()));
        } else if (d.equals("midi")) {
            final int[] notes = new int[t.length - 3];
            for (int i = 3; i < t.length; ++i) notes[i - 3] = num(t[i]);
            emit(midi(num(t[1]), num(t[2]), notes, remaining()));
        } else {
            record(t);
        }
    }

    /**
     * A layout record, as setSpriteLayout reads it: a type short (0x400 hides it), then its
     * fields. "hidden" before a record sets 0x400.
     */
    static void record(final String[] t) {
        int hide = 0, i = 0;
        if (t[0].equals("hidden")) {
            hide = 0x400;
            ++i;
        }
        final String kind = t[i];
        final int[] a = new int[t.length - i - 1];
        for (int k = 0; k < a.length; ++k) a[k] = num(t[i + 1 + k]);
        final int[] r;
        switch (kind) {
        case "panel": // kind (0x10..0x70, +0x100 keep width, +0x200 keep height), x, y, w, h, padx, pady
            check(a.length == 7, "panel needs kind x y w h padx pady");
            r = new int[] {1 + a[0], a[1], a[2], a[3], a[4], a[5], a[6], 0, 0, 0};
            break;
        case "text": // flags, string
            r = new int[] {2, a[0], a[1]};
            break;
        case "option": // flags, string, state to enter or -1
            r = new int[] {3, a[0], a[1], a[2]};
            break;
        case "picture": // set by the code
            r = new int[] {4, 0, 0};
            break;
        case "frame": // picture index, negative for a silhouette
            r = new int[] {5, 0, a[0]};
            break;
        case "par":
            r = new int[] {6, 0, 0};
            break;
        case "row": // score row
            r = new int[] {7, 0, a[0]};
            break;
        case "cells": // count, columns, mask high, mask low, cursor
            r = new int[] {8, 0, a[0], a[1], a[2], a[3], a[4]};
            break;
        default:
            throw new IllegalStateException("line " + lineNo + ": unknown directive " + kind);
        }
        check(kind.equals("panel") || kind.equals("picture") || kind.equals("par")
                || a.length == r.length - (kind.equals("text") || kind.equals("option") ? 1 : 2),
                "wrong field count for " + kind);
        r[0] |= hide;
        values(r, 2);
    }

    /**
     * A tree or rock shape for drawView: n records of (colour index, x, y, w, h) in a 256x256 box
     * standing on the ground at y 256. A trunk (colour 1) when trunk is above 0, then blobs of
     * colours 3..6 spread over a crown of the given size; blobs of colour 4 get leaves.
     */
    static void plant(final int n, final int crownW, final int crownH, final int trunk) {
        int i = 0;
        if (trunk > 0) {
            values(new int[] {1, 122, 256 - trunk, 12, trunk}, 1);
            ++i;
        }
        final int w = crownW * 2 / 5, h = crownH * 2 / 5, cy = 256 - trunk - crownH / 2;
        for (int k = 0; i < n; ++i, ++k) {
            final double r = Math.sqrt((k + 0.5) / (n - (trunk > 0 ? 1 : 0)));
            final double a = k * 2.39996;
            values(new int[] {3 + k % 4, (int) (128 + r * Math.cos(a) * (crownW - w) / 2 - w / 2),
                    (int) (cy + r * Math.sin(a) * (crownH - h) / 2 - h / 2), w, h}, 1);
        }
    }

    static void values(final int[] v, final int size) {
        for (final int x : v) {
            for (int s = size - 1; s >= 0; --s) block.write(x >> (8 * s));
        }
    }

    static void emit(final byte[] b) {
        block.write(b, 0, b.length);
    }

    static int remaining() {
        return blockFile != null ? 0 : blockLength - block.size();
    }

    static void endBlock() {
        if (block == null) return;
        final byte[] b = block.toByteArray();
        if (blockFile != null) {
            files.put(blockFile, b);
        } else {
            check(b.length == blockLength, "the block at " + blockStart + " holds " + b.length
                    + " bytes, not " + blockLength);
            put(blockStart, b);
        }
        block = null;
        blockFile = null;
    }

    static void put(final int offset, final byte[] b) {
        for (int i = 0; i < b.length; ++i) {
            check(!owned[offset + i], "two blocks share offset " + (offset + i));
            owned[offset + i] = true;
            space[offset + i] = b[i];
        }
    }

    /** Writes b into the first gap of the named pool that holds it, within one bank. */
    static int allocate(final String pool, final byte[] b) {
        for (final int[] gap : pools.get(pool)) {
            if (gap[1] - gap[0] >= b.length) {
                final int at = gap[0];
                gap[0] += b.length;
                put(at, b);
                return at;
            }
        }
        throw new IllegalStateException("line " + lineNo + ": pool " + pool + " is full");
    }

    /**
     * A blank indexed PNG: one palette colour, transparent unless opaque. With a total above its
     * natural size, a private ancillary chunk before IEND makes it fill the range exactly, so the
     * chunk walk of createRecoloredImage ends on the range's end.
     */
    static byte[] png(final int w, final int h, final int rgb, final boolean opaque,
            final int total) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8),
                (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h,
                1, 3, 0, 0, 0});
        chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        if (!opaque) chunk(out, "tRNS", new byte[] {0});
        final Deflater deflater = new Deflater(9);
        deflater.setInput(new byte[h * (1 + ((w + 7) >> 3))]);
        deflater.finish();
        final byte[] z = new byte[64 + h * (1 + ((w + 7) >> 3))];
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, deflater.deflate(z)));
        if (total > 0) {
            final int fill = total - out.size() - 24;
            check(fill >= 0, "a " + w + "x" + h + " picture needs " + (out.size() + 24)
                    + " bytes, its range has " + total);
            chunk(out, "fiLl", new byte[fill]);
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) {
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        values(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        values(out, (int) crc.getValue());
    }

    static void values(final ByteArrayOutputStream out, final int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    /**
     * A one-track MIDI file playing the notes one after another with the given instrument and
     * note length in ticks (96 a beat). A note of 0 is a rest. With a total, a text event pads it
     * to that size.
     */
    static byte[] midi(final int program, final int ticks, final int[] notes, final int total) {
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(0);
        track.write(0xC0);
        track.write(program);
        int rest = 0;
        for (final int n : notes) {
            if (n == 0) {
                rest += ticks;
                continue;
            }
            vlq(track, rest);
            track.write(0x90);
            track.write(n);
            track.write(100);
            vlq(track, ticks);
            track.write(0x80);
            track.write(n);
            track.write(0);
            rest = 0;
        }
        vlq(track, rest);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0}, 0, 3);
        byte[] body = track.toByteArray();
        if (total > 0) {
            // A text event at the start: delta 0, FF 01, its length, then that many spaces.
            final int extra = total - 22 - body.length;
            final int text = extra - 4 < 128 ? extra - 4 : extra - 5;
            check(text >= 0 && text < 16384 && (text < 128) == (extra - 4 < 128), "a tune of "
                    + notes.length + " notes does not fit " + total + " bytes");
            final ByteArrayOutputStream padded = new ByteArrayOutputStream();
            padded.write(new byte[] {0, (byte) 0xFF, 1}, 0, 3);
            vlq(padded, text);
            for (int i = 0; i < text; ++i) padded.write(' ');
            padded.write(body, 0, body.length);
            body = padded.toByteArray();
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 14);
        out.write(new byte[] {'M', 'T', 'r', 'k'}, 0, 4);
        values(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    static void vlq(final ByteArrayOutputStream out, final int v) {
        if (v >= 128) out.write(0x80 | (v >> 7));
        out.write(v & 127);
    }

    static int num(final String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16)
                : s.startsWith("-0x") ? -Integer.parseInt(s.substring(3), 16) : Integer.parseInt(s);
    }

    static void check(final boolean ok, final String message) {
        if (!ok) throw new IllegalStateException("line " + lineNo + ": " + message);
    }

    static void write(final File f, final byte[] b) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    /**
     * One hole from a few parameters: "hole PAR GX GY" then keyword groups. The hole runs from
     * the tee on the left to the green on the right, in raw units (2.5 yards), inside bounds of
     * (0,0)..(GX+22,64). Outlines, in the order updateLie lets the later one win: rough, fairway,
     * trees, water, stones, bunkers, rocks, green, tee (a point), cup (a point).
     * <ul>
     *   <li>tee X Y (default 12 32), bend X Y (a dogleg: also the aim point), width W (fairway
     *       half-width, 7), cup DX DY (from the green's centre, -2 0), slope S (height gained per
     *       map cell along the hole, 0)
     *   <li>bunker X Y, rocks X Y, water X Y RX RY, trees X Y RX RY, stones X Y RX RY
     * </ul>
     */
    static final class Hole {
        final ByteArrayOutputStream routing = new ByteArrayOutputStream();
        int outlines;

        static void build(final String[] t) {
            final Hole hole = new Hole();
            final int gx = num(t[2]), gy = num(t[3]);
            final int maxX = gx + 22, maxY = 64;
            int teeX = 12, teeY = 32, width = 7, cupX = -2, cupY = 0, slope = 0;
            int[] bend = null;
            final List<String[]> hazards = new ArrayList<>();
            for (int i = 4; i < t.length;) {
                final String k = t[i];
                final int n = k.equals("width") || k.equals("slope") ? 1
                        : k.equals("tee") || k.equals("bend") || k.equals("cup")
                                || k.equals("bunker") || k.equals("rocks") ? 2 : 4;
                final String[] group = java.util.Arrays.copyOfRange(t, i, i + 1 + n);
                i += 1 + n;
                if (k.equals("tee")) {
                    teeX = num(group[1]);
                    teeY = num(group[2]);
                } else if (k.equals("bend")) {
                    bend = new int[] {num(group[1]), num(group[2])};
                } else if (k.equals("width")) {
                    width = num(group[1]);
                } else if (k.equals("cup")) {
                    cupX = num(group[1]);
                    cupY = num(group[2]);
                } else if (k.equals("slope")) {
                    slope = num(group[1]);
                } else {
                    hazards.add(group);
                }
            }
            final ByteArrayOutputStream r = hole.routing;
            le(r, 0);
            le(r, 0);
            le(r, maxX);
            le(r, maxY);
            hole.outline(0, new int[] {3, 3, maxX - 3, 3, maxX - 3, maxY - 3, 3, maxY - 3});
            hole.outline(1, fairway(teeX + 14, teeY, bend, gx - 11, gy, width));
            final String[] order = {"trees", "water", "stones", "bunker", "rocks"};
            final int[] kinds = {5, 3, 4, 2, 9};
            for (int o = 0; o < order.length; ++o) {
                for (final String[] h : hazards) {
                    if (!h[0].equals(order[o])) continue;
                    final boolean small = h.length == 3;
                    hole.outline(kinds[o], ellipse(num(h[1]), num(h[2]), small ? 4 : num(h[3]),
                            small ? 3 : num(h[4]), small ? 8 : 12));
                }
            }
            check(hazards.stream().allMatch(h -> java.util.Arrays.asList(order).contains(h[0])),
                    "unknown hole feature");
            hole.outline(8, ellipse(gx, gy, 10, 8, 12));
            hole.outline(7, new int[] {teeX, teeY});
            hole.outline(6, new int[] {gx + cupX, gy + cupY});
            if (bend != null) {
                le(r, bend[0]);
                le(r, bend[1]);
            }
            r.write(hole.outlines);
            // Height map: one byte per 8 raw units, covering the bounds with a cell to spare.
            final int w = maxX / 8 + 3, h = maxY / 8 + 3;
            final byte[] heights = new byte[2 + w * h];
            heights[0] = (byte) w;
            heights[1] = (byte) h;
            for (int j = 0; j < h; ++j) {
                for (int i = 0; i < w; ++i) {
                    heights[2 + j * w + i] = (byte) (24 + slope * i
                            + Math.round(2 * Math.sin(i * 0.7 + j * 0.5))
                            + Math.round(Math.cos(j * 1.3 - i * 0.4)));
                }
            }
            final byte[] routing = r.toByteArray();
            holeRefs.add(new int[] {allocate("holes", routing), routing.length,
                    allocate("holes", heights), heights.length});
        }

        /**
         * Appends an outline: its point count, kind, first point, then deltas or absolutes. Edges
         * are cut into steps of at most 7 raw units, so the smoothing in loadHole stays close.
         */
        void outline(final int kind, final int[] corners) {
            final int[] p = corners.length < 6 ? corners : densify(corners);
            final int n = p.length / 2;
            routing.write(n);
            routing.write(kind);
            le(routing, p[0]);
            le(routing, p[1]);
            for (int i = 2; i < p.length; i += 2) {
                final int dx = p[i] - p[i - 2], dy = p[i + 1] - p[i - 1];
                if (dx >= -8 && dx <= 7 && dy >= -8 && dy <= 7 && (dx | dy) != 0) {
                    routing.write((dx + 8) << 4 | (dy + 8));
                } else {
                    routing.write(136);
                    le(routing, p[i]);
                    le(routing, p[i + 1]);
                }
            }
            ++outlines;
        }

        static int[] densify(final int[] c) {
            final List<Integer> p = new ArrayList<>();
            for (int i = 0; i < c.length; i += 2) {
                final int x = c[i], y = c[i + 1];
                final int dx = c[(i + 2) % c.length] - x, dy = c[(i + 3) % c.length] - y;
                final int k = Math.max(1, (Math.max(Math.abs(dx), Math.abs(dy)) + 6) / 7);
                for (int s = 0; s < k; ++s) {
                    p.add(x + Math.round((float) dx * s / k));
                    p.add(y + Math.round((float) dy * s / k));
                }
            }
            return p.stream().mapToInt(Integer::intValue).toArray();
        }

        static int[] ellipse(final int x, final int y, final int rx, final int ry, final int n) {
            final int[] p = new int[n * 2];
            for (int i = 0; i < n; ++i) {
                p[2 * i] = x + (int) Math.round(rx * Math.cos(2 * Math.PI * i / n));
                p[2 * i + 1] = y + (int) Math.round(ry * Math.sin(2 * Math.PI * i / n));
            }
            return p;
        }

        /** A ribbon of half-width w along start, the bend if any, and end. */
        static int[] fairway(final int x0, final int y0, final int[] bend, final int x1,
                final int y1, final int w) {
            final double[][] path = bend == null ? new double[][] {{x0, y0}, {x1, y1}}
                    : new double[][] {{x0, y0}, {bend[0], bend[1]}, {x1, y1}};
            final int n = path.length;
            final int[] p = new int[n * 4];
            for (int i = 0; i < n; ++i) {
                final double[] a = path[Math.max(i - 1, 0)], b = path[Math.min(i + 1, n - 1)];
                final double dx = b[0] - a[0], dy = b[1] - a[1], len = Math.hypot(dx, dy);
                final double nx = -dy / len * w, ny = dx / len * w;
                p[2 * i] = (int) Math.round(path[i][0] + nx);
                p[2 * i + 1] = (int) Math.round(path[i][1] + ny);
                p[4 * n - 2 - 2 * i] = (int) Math.round(path[i][0] - nx);
                p[4 * n - 1 - 2 * i] = (int) Math.round(path[i][1] - ny);
            }
            return p;
        }

        static void le(final ByteArrayOutputStream out, final int v) {
            out.write(v);
            out.write(v >> 8);
        }
    }
}
