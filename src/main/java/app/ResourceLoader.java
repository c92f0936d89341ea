package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// Reads the game's tables from the jar. Text tables are UTF-8, one entry a line; number tables are
// integers separated by white space or commas, a row a line.
public final class ResourceLoader {

    /**
     * The whole resource as bytes; null when it is not in the jar or a read fails.
     */
    public static byte[] loadBytes(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The lines of a UTF-8 text resource; "\n" written in a line stands for a line break. */
    public static String[] loadStringTable(String path) {
        return lines(loadBytes(path));
    }

    /** The lines of UTF-8 text, as loadStringTable gives them. */
    public static String[] lines(byte[] data) {
        if (data == null) {
            return new String[0];
        }
        String text;
        try {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // The test uses <= so a text ending in a line break still reaches its end; the empty piece
        // after it is dropped below.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Empty lines inside the text are kept, and only an empty tail after the last break is
            // dropped: "a\n\nb\n" gives "a", "", "b". An empty text gives no lines.
            if (end < text.length() || line.length() > 0) {
                lines.addElement(unescape(line));
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String unescape(String line) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Only a backslash followed by n becomes a break; a lone backslash stays as it is.
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Every number of a number table, row after row. */
    public static int[] loadIntTable(String path) {
        // Rows may differ in length and are run together here, so a caller must know the row
        // widths.
        int[][] rows = loadTable(path);
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            count += rows[i].length;
        }
        int[] result = new int[count];
        count = 0;
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, result, count, rows[i].length);
            count += rows[i].length;
        }
        return result;
    }

    /** The rows of a number table; empty lines and lines starting with # are skipped. */
    public static int[][] loadTable(String path) {
        return table(loadStringTable(path));
    }

    /** The rows of a number table given as its lines. */
    public static int[][] table(String[] lines) {
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector values = new Vector();
            int start = -1;
            // Runs one past the end, reading a space there, so the last number is closed too.
            for (int j = 0; j <= line.length(); j++) {
                char c = j < line.length() ? line.charAt(j) : ' ';
                // A '-' counts as part of a number and every other character separates: "3,-4 5"
                // gives 3, -4, 5.
                boolean digit = c == '-' || (c >= '0' && c <= '9');
                if (digit && start < 0) {
                    start = j;
                } else if (!digit && start >= 0) {
                    values.addElement(Integer.valueOf(line.substring(start, j)));
                    start = -1;
                }
            }
            int[] row = new int[values.size()];
            for (int j = 0; j < row.length; j++) {
                row[j] = ((Integer) values.elementAt(j)).intValue();
            }
            // A line with no numbers in it still adds an empty row.
            rows.addElement(row);
        }
        int[][] result = new int[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /** A big-endian unsigned 16-bit value. */
    public static int readShort(InputStream in) {
        try {
            int hi = in.read();
            int lo = in.read();
            // High byte first: the bytes 0x01 0x02 give 258.
            return (hi << 8) | lo;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Fills length bytes of data from offset on; returns how many were read. */
    public static int readBytes(InputStream in, byte[] data, int offset, int length) {
        // Loops because one read may return fewer bytes than asked; it stops early at the end of
        // the stream or on an error.
        int done = 0;
        try {
            while (done < length) {
                int n = in.read(data, offset + done, length - done);
                if (n <= 0) {
                    break;
                }
                done += n;
            }
        } catch (Exception e) {
        }
        return done;
    }
}
