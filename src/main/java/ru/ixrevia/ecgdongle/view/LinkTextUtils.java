/*
 * Helpers that turn underscore-marked text into link-styled spans and show an info dialog for a
 * send destination. applyLink and appendLink use linkSpanPattern to give the first _text_ pair a
 * URLSpan, underline and blue color. makeSpannedText and makeLinkText instead strip underscores by
 * index and attach a ClickableSpan. showInfoDialog builds on makeSpannedText and installs a
 * ClickableSpanTouchListener on the dialog's message view.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.rentavex.view.ClickableSpanTouchListener;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.SendDestination;

public class LinkTextUtils {
    /**
     * Only the first _text_ pair in the builder is linked. The spans go on the whole marked range
     * (group 1), and then group 1 is replaced by its inner text (group 2): "Tap _here_ now"
     * matches at 4 to 10 and becomes "Tap here now". With no match the builder is left untouched.
     */
    public static void applyLink(SpannableStringBuilder builder, String url) {
        Matcher matcher = Pattern.compile(linkSpanPattern).matcher(builder);
        if (matcher.find() && matcher.groupCount() >= 2) {
            int linkStart = matcher.start(1);
            int linkEnd = matcher.end(1);
            builder.setSpan(new URLSpan(url), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new UnderlineSpan(), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.replace(matcher.start(1), matcher.end(1), matcher.group(2));
        }
    }

    public static void appendLink(SpannableStringBuilder builder, String text, String url) {
        // The match runs against text, not the builder, so match offsets index into text.
        Matcher matcher = Pattern.compile(LinkTextUtils.linkSpanPattern).matcher(text);
        if (matcher.find() && matcher.groupCount() >= 2) {
            // Appends the text before the marker, then the inner text with link spans at the
            // builder's current end, then the remainder. For "See _site_ now" on an empty builder,
            // "site" gets spans at 4 to 8 and the result is "See site now". Text without a marker
            // is appended unchanged.
            builder.append(text.substring(0, matcher.start()));

            int linkStart = builder.length();
            builder.append(matcher.group(2));
            int linkEnd = builder.length();
            builder.setSpan(new URLSpan(url), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new UnderlineSpan(), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.append(text.substring(matcher.end()));
        } else {
            builder.append(text);
        }
    }

    public static void hideKeyboard(View view) {
        // The soft keyboard is hidden for the window found through the view's window token.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showInfoDialog(final SendDestination dst, final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AppTheme);
        alertDialogBuilder.setTitle(R.string.send_options);
        // Without a URL, the destination's string resource is shown as plain text, underscores
        // included. With a URL, makeSpannedText turns the underscore-marked part into a span that
        // opens the URL through ACTION_VIEW.
        if (dst.getUrl() == null) {
            alertDialogBuilder.setMessage(dst.getTitleResId());
        } else {
            ClickableSpan span = new ClickableSpan() {
                public void onClick(View widget) {
                    Uri uri = Uri.parse(dst.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            };
            alertDialogBuilder.setMessage(makeSpannedText(context, dst.getTitleResId(), span));
        }
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The message view is looked up after show(), once the dialog's views exist; a null lookup
        // just skips the touch listener.
        AlertDialog dialog = alertDialogBuilder.show();
        Window window = dialog.getWindow();
        View messageView = window.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setOnTouchListener(new ClickableSpanTouchListener());
        }
    }

    /**
     * The string must contain at least two underscores. spanStart is the first underscore's index;
     * after that underscore is removed, the next underscore's index is spanEnd, and then every
     * underscore is removed. For "Read _terms_ here": spanStart is 5, spanEnd is 10, the text
     * becomes "Read terms here", and the spans cover "terms". With fewer than two underscores an
     * index is -1 and setSpan throws.
     */
    public static SpannableStringBuilder makeSpannedText(Context context, int resId, ClickableSpan span) {
        String str = context.getString(resId);

        int spanStart = str.indexOf("_");
        String str1 = str.replaceFirst("_", "");
        int spanEnd = str1.indexOf("_");
        str1 = str1.replace("_", "");
        SpannableStringBuilder text = new SpannableStringBuilder(str1);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.BLUE);
        text.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(underlineSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(foregroundSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Same underscore handling as makeSpannedText, with a ClickableSpan built here that opens url
     * through ACTION_VIEW.
     */
    public static SpannableStringBuilder makeLinkText(final Context context, int resId, final String url) {
        String str = context.getString(resId);

        ClickableSpan span = new ClickableSpan() {
            public void onClick(View widget) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        };

        int spanStart = str.indexOf("_");
        String str1 = str.replaceFirst("_", "");
        int spanEnd = str1.indexOf("_");
        str1 = str1.replace("_", "");
        SpannableStringBuilder text = new SpannableStringBuilder(str1);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.BLUE);
        text.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(underlineSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(foregroundSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }


    /**
     * Group 1 is the whole underscore-wrapped run; group 2 is its non-empty inner text without
     * underscores.
     */
    public static final String linkSpanPattern = "(_([^_]+)_)";
}


// утилиты для работы со ссылками
