/*
 * Replaces PdfDocument under Robolectric so that each started page is a bitmap with a canvas, and
 * writeTo turns the pages into a PDF with one JPEG image per page. finishPage does nothing, so
 * anything drawn on a page until writeTo ends up in the output. writeTo writes the catalog, then
 * the pages tree, then three objects per page, recording each object's offset for the xref table.
 * The buffer and object count are kept across calls, so a second writeTo appends to the first.
 */
package tw.fenvitia.balawu;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Host stand-in for the device's PDF writer (Robolectric has no native PdfDocument): a minimal PDF, one page
 *  per startPage, showing what was drawn on it. */
@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    private final List<Bitmap> pages = new ArrayList<>();
    private final StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
    private int objs;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bmp = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        pages.add(bmp);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class,
                new Canvas(bmp)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws Exception {
        String kids = "";
        // Objects 1 and 2 are the catalog and the pages tree, and each page takes three, so page
        // objects are 3, 6, 9 and so on; two pages give "3 0 R 6 0 R ".
        for (int i = 0; i < pages.size(); i++) kids += (3 + 3 * i) + " 0 R ";
        obj("<</Type/Catalog/Pages 2 0 R>>", null);
        obj("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>", null);
        for (Bitmap b : pages) {
            // n is the count before this page, so its page object is n+1, its image n+2 and its
            // content n+3.
            int w = b.getWidth(), h = b.getHeight(), n = objs;
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            obj("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Resources<</XObject<</Im " + (n + 2)
                    + " 0 R>>>>/Contents " + (n + 3) + " 0 R>>", null);
            // ISO_8859_1 maps each JPEG byte to one char, so stream.length() is the byte length
            // and pdf.length() offsets are byte offsets.
            obj("<</Subtype/Image/Width " + w + "/Height " + h + "/ColorSpace/DeviceRGB/BitsPerComponent 8"
                    + "/Filter/DCTDecode", new String(jpg.toByteArray(), ISO_8859_1));
            // The cm operator scales the unit image square to w by h, then Do draws the image.
            obj("<<", "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q");
        }
        int start = pdf.length();
        // Entry 0 is the free-list head, so Size is objs+1.
        pdf.append("xref\n0 " + (objs + 1) + "\n0000000000 65535 f \n" + xref);
        pdf.append("trailer\n<</Size " + (objs + 1) + "/Root 1 0 R>>\nstartxref\n" + start + "\n%%EOF\n");
        out.write(pdf.toString().getBytes(ISO_8859_1));
    }

    private void obj(String dict, String stream) {
        // The offset is taken before the object is appended, padded to ten digits.
        xref.append(String.format("%010d 00000 n \n", pdf.length()));
        pdf.append(++objs).append(" 0 obj\n").append(dict);
        if (stream != null) pdf.append("/Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream");
        pdf.append("\nendobj\n");
    }
}
