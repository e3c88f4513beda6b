// Stand-in for the practice web service, for tests and the start: makes the standard document
// template the service serves (a one-page PDF written by hand, since pdfbox-android needs Android)
// with its PNG thumbnail, and the template's "fields" answers that place inputs on the page.
package practiceserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * pdf and thumbnail draw the same layout from one title, text lines and field list, so the PDF
 * page and its gray PNG match. pdf builds a content stream whose top-based positions are flipped
 * to PDF's bottom-up y, then writes it after five fixed objects as the sixth, recording each
 * object's byte offset for the xref table. thumbnail paints scaled pixel rectangles and assembles
 * the PNG by hand from IHDR, IDAT and IEND chunks, each closed by a CRC32. Field.rectangle gives
 * the same boxes in 1024-wide units.
 */
final class TemplateFiles {

    /** US Letter in PDF points. */
    static final float PAGE_WIDTH = 612;
    static final float PAGE_HEIGHT = 792;
    /** The client keeps field rectangles in a page 1024 units wide (PDFUtil, EditPDFActivity). */
    private static final float FIELD_UNITS_PER_POINT = 1024f / PAGE_WIDTH;
    /** MWPDFField ids fixed by PDFUtil's label table. */
    static final int FIELD_CHECK_BOX = 0;

    private static final float THUMBNAIL_SCALE = 0.25f;

    /** One input on the page; x and top are in points from the page's top left corner. */
    static final class Field {
        final int type;
        final String label;
        final float x;
        final float top;
        final float width;
        final float height;

        Field(int type, String label, float x, float top, float width, float height) {
            this.type = type;
            this.label = label;
            this.x = x;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        /** The fields answer's comment: "x:y:width:height" in 1024-wide page units. */
        String rectangle() {
            return String.format(Locale.US, "%.2f:%.2f:%.2f:%.2f", x * FIELD_UNITS_PER_POINT,
                    top * FIELD_UNITS_PER_POINT, width * FIELD_UNITS_PER_POINT, height * FIELD_UNITS_PER_POINT);
        }
    }

    private static final float TITLE_TOP = 72;
    private static final float TITLE_SIZE = 18;
    private static final float TEXT_TOP = 112;
    private static final float TEXT_SIZE = 11;
    private static final float TEXT_LEADING = 15;
    private static final float LABEL_SIZE = 9;
    private static final float LEFT_MARGIN = 72;

    static byte[] pdf(String title, List<String> lines, List<Field> fields) {
        StringBuilder content = new StringBuilder();
        content.append("BT /F2 ").append(num(TITLE_SIZE)).append(" Tf ").append(num(LEFT_MARGIN)).append(' ')
                .append(num(PAGE_HEIGHT - TITLE_TOP)).append(" Td (").append(escape(title)).append(") Tj ET\n");
        content.append("BT /F1 ").append(num(TEXT_SIZE)).append(" Tf ").append(num(TEXT_LEADING)).append(" TL ")
                .append(num(LEFT_MARGIN)).append(' ').append(num(PAGE_HEIGHT - TEXT_TOP)).append(" Td\n");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) content.append("T* ");
            content.append('(').append(escape(lines.get(i))).append(") Tj\n");
        }
        content.append("ET\n0.6 w 0.3 G\n");
        for (Field f : fields) {
            float bottom = PAGE_HEIGHT - f.top - f.height;
            content.append(num(f.x)).append(' ').append(num(bottom)).append(' ').append(num(f.width)).append(' ')
                    .append(num(f.height)).append(" re S\n");
            if (f.type == FIELD_CHECK_BOX) {
                content.append("BT /F1 ").append(num(TEXT_SIZE)).append(" Tf ").append(num(f.x + f.width + 6)).append(' ')
                        .append(num(bottom + 2)).append(" Td (").append(escape(f.label)).append(") Tj ET\n");
            } else {
                content.append("BT /F1 ").append(num(LABEL_SIZE)).append(" Tf ").append(num(f.x)).append(' ')
                        .append(num(PAGE_HEIGHT - f.top + 3)).append(" Td (").append(escape(f.label)).append(") Tj ET\n");
            }
        }
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);

        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + num(PAGE_WIDTH) + " " + num(PAGE_HEIGHT) + "]"
                + " /Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] offsets = new long[objects.size() + 2];
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets[i + 1] = out.size();
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        offsets[6] = out.size();
        write(out, "6 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
        out.write(stream, 0, stream.length);
        write(out, "\nendstream\nendobj\n");
        long xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 7\n0000000000 65535 f \n");
        for (int i = 1; i <= 6; i++) {
            table.append(String.format(Locale.US, "%010d 00000 n \n", offsets[i]));
        }
        table.append("trailer\n<< /Size 7 /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    /** A gray-scale PNG of the page at a quarter of its size: title, text lines and fields. */
    static byte[] thumbnail(String title, List<String> lines, List<Field> fields) throws IOException {
        int width = Math.round(PAGE_WIDTH * THUMBNAIL_SCALE);
        int height = Math.round(PAGE_HEIGHT * THUMBNAIL_SCALE);
        byte[] pixels = new byte[width * height];
        Arrays.fill(pixels, (byte) 255);
        fill(pixels, width, height, LEFT_MARGIN, TITLE_TOP - TITLE_SIZE, title.length() * TITLE_SIZE * 0.55f, TITLE_SIZE, 60);
        for (int i = 0; i < lines.size(); i++) {
            float top = TEXT_TOP + i * TEXT_LEADING - TEXT_SIZE;
            fill(pixels, width, height, LEFT_MARGIN, top, lines.get(i).length() * TEXT_SIZE * 0.5f, TEXT_SIZE * 0.6f, 170);
        }
        for (Field f : fields) {
            outline(pixels, width, height, f.x, f.top, f.width, f.height, 90);
        }
        return png(width, height, pixels);
    }

    private static void fill(byte[] pixels, int width, int height, float x, float top, float w, float h, int gray) {
        int x0 = Math.round(x * THUMBNAIL_SCALE);
        int y0 = Math.round(top * THUMBNAIL_SCALE);
        int x1 = Math.min(width, Math.max(x0 + 1, Math.round((x + w) * THUMBNAIL_SCALE)));
        int y1 = Math.min(height, Math.max(y0 + 1, Math.round((top + h) * THUMBNAIL_SCALE)));
        for (int y = Math.max(0, y0); y < y1; y++) {
            for (int px = Math.max(0, x0); px < x1; px++) pixels[y * width + px] = (byte) gray;
        }
    }

    private static void outline(byte[] pixels, int width, int height, float x, float top, float w, float h, int gray) {
        float line = 1 / THUMBNAIL_SCALE;
        fill(pixels, width, height, x, top, w, line, gray);
        fill(pixels, width, height, x, top + h - line, w, line, gray);
        fill(pixels, width, height, x, top, line, h, gray);
        fill(pixels, width, height, x + w - line, top, line, h, gray);
    }

    private static byte[] png(int width, int height, byte[] gray) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter type None
            raw.write(gray, y * width, width);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            compressed.write(buffer, 0, n);
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 0, 0, 0, 0}); // 8-bit gray, deflate, adaptive filters, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static String num(float value) {
        return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.US, "%.2f", value);
    }

    /** PDF literal string: backslash and parentheses escaped, only Latin-1 kept. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') sb.append('\\').append(c);
            else if (c < 256) sb.append(c);
            else sb.append('-');
        }
        return sb.toString();
    }
}
