package ru.rentavex.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Обработчик касаний, вызывающий ClickableSpan в тексте TextView
 */
public class ClickableSpanTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!(view instanceof TextView))
			return false;
		TextView textView = (TextView) view;
		CharSequence text = textView.getText();
		if (!(text instanceof Spanned))
			return false;
		Spanned buffer = (Spanned) text;

		int action = event.getAction();
		// Both events are handled: DOWN highlights the link and UP fires it, so a link inside the
		// text consumes the whole gesture.
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Adds the scroll offset so that touch positions match the text layout coordinates.
			x += textView.getScrollX();
			y += textView.getScrollY();

			// Touches in the left or right padding, compound drawables included, fall through to
			// the default handling.
			if(x < textView.getTotalPaddingLeft())
				return false;
			if(x > textView.getWidth() - textView.getTotalPaddingRight())
				return false;
			x -= textView.getTotalPaddingLeft();
			y -= textView.getTotalPaddingTop();
			
			
			
			/*
			 * We're now in a good position to find where the user touched the
			 * TextView in terms of character offset. This is done by combining
			 * the X and Y coordinates and then passing the result to
			 * getOffsetForHorizontal. We will now also filter out any
			 * ClickableSpan that was used.
			 */
			Layout layout = textView.getLayout();
			// Assumes the TextView already has a Layout, which is null before the first measure.
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			if (link.length != 0) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Only the first span is clicked when several spans overlap at the offset.
					link[0].onClick(textView);
					break;
				case MotionEvent.ACTION_DOWN:
					if (buffer instanceof Spannable) {
						Selection.setSelection((Spannable) buffer,
								buffer.getSpanStart(link[0]),
								buffer.getSpanEnd(link[0]));
					}
					break;
				}
				return true;
			}
		}

		return false;
	}
}
