package app.ui.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * CursorAdapter, который создаёт View из заданного ресурса и не имеет встроенного bindView.
 *
 */
public abstract class LayoutCursorAdapter extends CursorAdapter {

    /**
     * Both fields hold the same constructor argument; newView inflates from layoutId and
     * newDropDownView from layoutIdCopy, so changing one alone affects only that kind of row.
     */
    private int layoutId, layoutIdCopy;

    private LayoutInflater inflater;

    /**
     * Инициализируем адаптер нужными константами.
     *
     * @param context             Контекст.
     * @param layoutId            Идентификатор ресурса layout, который будет использоваться для View.
     * @param c                   Курсор.
     * @param autoRequery         Включить / Выключить автоматический requery.
     */
    public LayoutCursorAdapter(Context context, int layoutId,
                               Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.layoutId = layoutId;
        layoutIdCopy = layoutId;

        // The inflater is fetched once here and reused for every row, so newView and
        // newDropDownView never look it up again.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Создание View.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false for attachToRoot keeps the row unattached; the adapter's parent list adds
        // it itself, and the parent still supplies layout params.
        return inflater.inflate(layoutId, parent, false);
    }

    /**
     * Создание View для выпадающего списка.
     */
    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(layoutIdCopy, parent, false);
    }
}
