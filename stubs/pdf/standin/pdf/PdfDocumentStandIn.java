/*
 * Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfDocument, which
 * android.print.pdf.PrintedPdfDocument extends), for tests under Robolectric: the platform draws a
 * page's canvas into PDF with native code that the JVM lacks (there the document counts as closed
 * from the start). Installed by a test with @Config(shadows = PdfDocumentStandIn.class).
 *
 * Each page's canvas draws into a bitmap at SCALE times the page size in points (real pixels with
 * Robolectric's native graphics); a finished page becomes a PDF page of the same size in points
 * (PDFBox) holding that picture, with the text drawn on the canvas laid over it as invisible text
 * at the same place, as a scanned page's text layer, so the PDF's text can be read back. Text the
 * standard PDF font cannot encode is written as '?'.
 */
package standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    /** Pixels of the page picture per point. */
    static final int SCALE = 3;

    private final PDDocument pdf = new PDDocument();
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page current;
    private PageCanvas currentCanvas;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        if (current != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        // Pages are rasterized at SCALE pixels per point, so a 595 by 842 point page becomes a
        // 1785 by 2526 bitmap; lines and shapes reach the PDF as this picture where PdfDocument
        // writes vectors, and the canvas reports these pixel sizes from getWidth and getHeight.
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        currentCanvas = new PageCanvas(bitmap);
        currentCanvas.scale(SCALE, SCALE);
        try {
            Constructor<PdfDocument.Page> make = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class,
                    PdfDocument.PageInfo.class);
            make.setAccessible(true);
            current = make.newInstance(currentCanvas, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Unlike PdfDocument, a closed document is not checked here, and a null page fails with
        // IllegalStateException rather than IllegalArgumentException.
        if (page == null || page != current) {
            throw new IllegalStateException("invalid page");
        }
        PdfDocument.PageInfo info = page.getInfo();
        Bitmap bitmap = currentCanvas.bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, w, h, argb, 0, w);
        float pageW = info.getPageWidth();
        float pageH = info.getPageHeight();
        PDPage pdfPage = new PDPage(new PDRectangle(pageW, pageH));
        pdf.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
            PDImageXObject image = LosslessFactory.createFromImage(pdf, picture);
            content.drawImage(image, 0, 0, pageW, pageH);
            for (DrawnText t : currentCanvas.texts) {
                content.beginText();
                content.setRenderingMode(RenderingMode.NEITHER);
                // The hidden text is set in Helvetica's widths, not the Paint's typeface, so only
                // its start point matches the drawn text.
                content.setFont(font, Math.max(1f, t.size));
                content.newLineAtOffset(t.x, pageH - t.y);
                content.showText(encodable(t.text));
                content.endText();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        bitmap.recycle();
        pages.add(info);
        current = null;
        currentCanvas = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        pdf.save(out);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(pages);
    }

    @Implementation
    protected void close() {
        if (!closed) {
            closed = true;
            try {
                pdf.close();
            } catch (IOException e) {
                // nothing was written to it that a close could lose
            }
        }
    }

    private String encodable(String text) {
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String s = String.valueOf(c == '\u00A0' ? ' ' : c);
            try {
                font.encode(s);
                b.append(s);
            } catch (IOException | IllegalArgumentException e) {
                b.append('?');
            }
        }
        return b.toString();
    }

    private static final class DrawnText {
        final String text;
        final float x;
        final float y;
        final float size;

        DrawnText(String text, float x, float y, float size) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    /** The page's canvas: draws into the page picture and notes each text with its place in points. */
    private static final class PageCanvas extends Canvas {
        final Bitmap bitmap;
        final List<DrawnText> texts = new ArrayList<>();

        PageCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        /**
         * Only the origin and size are kept, so rotated or skewed text goes into the text layer
         * level; drawTextOnPath and drawPosText are not overridden, so their text is in the
         * picture only and cannot be read back.
         */
        private void note(CharSequence text, float x, float y, Paint paint) {
            String s = text.toString();
            if (s.trim().isEmpty()) {
                return;
            }
            @SuppressWarnings("deprecation")
            Matrix m = getMatrix();
            float[] p = {x, y};
            m.mapPoints(p);
            float[] unit = {0, paint.getTextSize()};
            m.mapVectors(unit);
            texts.add(new DrawnText(s, p[0] / SCALE, p[1] / SCALE, Math.abs(unit[1]) / SCALE));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            note(new String(text, index, count), x, y, paint);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            note(text, x, y, paint);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            note(text.subSequence(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            note(text.subSequence(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x,
                                float y, boolean isRtl, Paint paint) {
            note(new String(text, index, count), x, y, paint);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x,
                                float y, boolean isRtl, Paint paint) {
            note(text.subSequence(start, end), x, y, paint);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }
}
