/*
 * Stand-in for the app's real backend, which can't be had here.
 * A minimal PDF writer: one A4 page per JPEG photo, the photo embedded unchanged as a DCTDecode
 * image XObject and scaled to fit the page. Used for the PDF of a paper ("physical") permit.
 */
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Pdf {
    private Pdf() {}

    /** {width, height, components} of a baseline or progressive JPEG; IllegalArgumentException otherwise. */
    static int[] jpegInfo(byte[] b) {
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) throw new IllegalArgumentException("not a JPEG image");
        int i = 2;
        while (i + 3 < b.length) {
            if ((b[i] & 0xFF) != 0xFF) throw new IllegalArgumentException("damaged JPEG image");
            int m = b[i + 1] & 0xFF;
            if (m == 0xFF) { i++; continue; }                              // fill byte
            if (m == 0x01 || (m >= 0xD0 && m <= 0xD8)) { i += 2; continue; } // markers without length
            int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            boolean sof = m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC;
            if (sof && i + 9 < b.length) {
                int h = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
                int w = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
                int n = b[i + 9] & 0xFF;
                if (w == 0 || h == 0) break;
                return new int[]{w, h, n};
            }
            i += 2 + len;
        }
        throw new IllegalArgumentException("JPEG image without a frame header");
    }

    static byte[] fromJpegs(List<byte[]> jpegs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int n = jpegs.size();
        StringBuilder kids = new StringBuilder();
        for (int k = 0; k < n; k++) kids.append(3 + 3 * k).append(" 0 R ");
        obj(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int k = 0; k < n; k++) {
            byte[] jpg = jpegs.get(k);
            int[] info = jpegInfo(jpg);
            double pw = 595, ph = 842, margin = 20;
            double scale = Math.min((pw - 2 * margin) / info[0], (ph - 2 * margin) / info[1]);
            double w = info[0] * scale, h = info[1] * scale, x = (pw - w) / 2, y = (ph - h) / 2;
            int page = 3 + 3 * k;
            obj(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << /Im0 "
                    + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            String content = String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q\n", w, h, x, y);
            obj(out, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
            String cs = info[2] == 1 ? "/DeviceGray" : info[2] == 4 ? "/DeviceCMYK /Decode [1 0 1 0 1 0 1 0]" : "/DeviceRGB";
            offsets.add(out.size());
            write(out, (offsets.size()) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + info[0] + " /Height " + info[1]
                    + " /ColorSpace " + cs + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.length + " >>\nstream\n");
            out.write(jpg, 0, jpg.length);
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void obj(ByteArrayOutputStream out, List<Integer> offsets, String body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
