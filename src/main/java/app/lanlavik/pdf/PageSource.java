/*
 * PdfExportTask draws pageView onto a new PDF page while hasNext holds, reports currentPage
 * against pageCount, and then closes the source.
 */
package app.lanlavik.pdf;

import android.content.Context;
import android.view.View;

import java.io.Closeable;

public abstract class PageSource implements Closeable {
    protected final Context context;

    public PageSource(Context context) {
        this.context = context;
    }

    public abstract View pageView();

    public abstract int pageCount();

    public abstract int currentPage();

    public abstract boolean hasNext();
}
