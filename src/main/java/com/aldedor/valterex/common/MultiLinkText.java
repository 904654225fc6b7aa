/*
 * Opens the two legal pages from links inside a TextView. When a finger lifts, it turns the touch
 * point into a character offset and looks for a URLSpan there. It then picks a URL string resource
 * and an analytics label by searching the span's URL for a keyword. The stored Context supplies
 * those strings and the title, and starts the web view activity. Other events, and lifts that are
 * not on a link, fall through to the standard link-movement handling.
 */
package com.aldedor.valterex.common;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.WebViewActivity;
import com.aldedor.valterex.common.Utils.GaUtils;

/**
 * Handles clicks on several links within the same text. This class extends from
 * {@link LinkMovementMethod} and overrides its touch handling to open the terms and conditions
 * or the privacy policy depending on the tapped {@link URLSpan}.
 */
public class MultiLinkText extends LinkMovementMethod {

    /**
     * Used both to read string resources and to start the activity, so it must be able to call
     * startActivity.
     */
    private Context movementContext = null;

    public MultiLinkText(Context ctx) {
        movementContext = ctx;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Turns view coordinates into layout coordinates by removing padding and adding
            // scroll; for example, a tap at x=50 with 10 left padding and no scroll becomes x=40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            // The line is chosen by the vertical position, then the offset nearest x within that
            // line.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // Only spans covering that exact offset match; when several do, the first one decides.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                String url = link[0].getURL();
                // The check matches the keyword anywhere in the URL and runs before the privacy
                // check, so a URL containing both keywords opens the terms page.
                if (url.contains("toc")) {
                    launchTermsPrivacyActivity(movementContext.getString(R.string.TOC_URL));
                    GaUtils.sendEvent(movementContext, "User Admin", "Text Click", "Terms and Conditions");
                } else if (url.contains("privacypolicy")) {
                    launchTermsPrivacyActivity(movementContext.getString(R.string.PRIVACY_URL));
                    GaUtils.sendEvent(movementContext, "User Admin", "Text Click", "Privacy Policy");
                }
                // The event is consumed even when neither keyword matched, so the superclass never
                // receives this finger-up.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Passes the page URL and the shared legal-link title as extras on an explicit intent.
     */
    private void launchTermsPrivacyActivity(String url){
        Intent i = new Intent(movementContext, WebViewActivity.class);
        i.putExtra("EXTRA_URL", url);
        i.putExtra("EXTRA_TITLE", movementContext.getString(R.string.LEGAL_LINK));
        movementContext.startActivity(i);
    }

}
