/*
 * Renders pages from a subclass-supplied PageSource into an Android PrintedPdfDocument on an
 * AsyncTask background thread, then writes the PDF to the target document. doInBackground returns
 * the target on success, the caught exception on failure, or null on cancellation. onPostExecute
 * dispatches on that result type to the Callback. Progress travels as a current and total pair
 * through publishProgress and onProgressUpdate. The media size comes from the layout geometry, and
 * withTag attaches an object that is handed back with onSaved.
 */
package app.lanlavik.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import app.logging.Logger;
import ru.ixrevia.transport.writeable.IWriteableDocument;

public abstract class PdfExportTask extends AsyncTask {

    protected final Context      context;
    protected final PageMetrics  layout;
    protected final Callback     callback;
    /**
     * Stays null unless withTag is called; it is passed back unchanged with onSaved.
     */
    private         Object       tag;
    private final   IWriteableDocument target;


    public PdfExportTask(Context context, IWriteableDocument target, PageMetrics layout, Callback callback) {
        this.context = context;
        this.target = target;
        this.layout = layout;
        this.callback = callback;
    }

    /**
     * The finally block closes whatever was opened, so an exception thrown partway still releases
     * the source, document and stream; on the normal path these are repeat closes.
     */
    private Object renderPdf() {
        Closeable c = null;
        PrintedPdfDocument document = null;
        OutputStream os = null;


        try {
            PageSource pageSource = createPageSource();
            c = pageSource;
            int pages = pageSource.pageCount();
            // The first report is 0 pages of the total, sent before any page is drawn.
            publishProgress(new Integer[]{0, pages});
            document = createDocument(layout);

            while (pageSource.hasNext()) {
                View view = pageSource.pageView();
                // The page size comes from the document's print attributes, not from the view.
                PdfDocument.Page page = document.startPage(0);
                Canvas canvas = page.getCanvas();
                // Sets the canvas density to 72, the same points-per-inch value PageMetrics uses.
                canvas.setDensity(72);
                view.draw(canvas);
                document.finishPage(page);
                // Cancellation is checked after each finished page. The partial document is
                // discarded and nothing reaches the target, and AsyncTask then calls onCancelled
                // instead of onPostExecute.
                if (isCancelled()) {
                    document.close();
                    pageSource.close();
                    return null;
                }

                publishProgress(new Integer[]{pageSource.currentPage(), pages});

            }
            pageSource.close();

            // The target is opened only after every page is drawn, so a failure while drawing
            // leaves it untouched.
            os = target.openOutputStream(context);

            document.writeTo(os);
            document.close();
            os.flush();
            os.close();
            return target;
        } catch (Exception e) {
            Logger.logException(e);
            return e;

        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (IOException e) {
                    // do nothing
                }

            if (document != null)
                try {
                    document.close();
                } catch (Exception e) {
                    // do nothing
                }
            if (os != null)
                try {
                    os.close();
                } catch (Exception e) {
                    // do nothing
                }

        }

    }



    protected abstract PageSource createPageSource();

    private PrintedPdfDocument createDocument(PageMetrics layout) {
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("300dpi", "300 dpi", 300, 300);

        PrintAttributes attributes =
                new PrintAttributes.Builder().
                        setResolution(resolution).
                        setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0)).
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMediaSize(layout.geometry.mediaSize()).
                        build();


        return new PrintedPdfDocument(context, attributes);
    }

    protected void reportProgress(Integer... progress) {
        // progress[0] is the current page and progress[1] the page total, in the order renderPdf
        // publishes them.
        callback.onProgress(progress[0], progress[1]);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return renderPdf();
    }

    public PdfExportTask withTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    protected void onCancelled() {
        callback.onCancel();
    }

    @Override
    protected void onPostExecute(Object result) {

        if (result instanceof IWriteableDocument) {
            callback.onSaved((IWriteableDocument) result, tag);
        } else if (result instanceof Exception) {
            Exception e = (Exception) result;
            Log.e("PDF", e.toString(), e);
            callback.onError((Exception) result);
        } else {
            // Any result that is neither a document nor an exception is reported as a
            // cancellation.
            callback.onCancel();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }

    public interface Callback {
        public void onSaved(IWriteableDocument target, Object tag);

        public void onProgress(int current, int total);

        public void onCancel();

        public void onError(Exception e);
    }

}
