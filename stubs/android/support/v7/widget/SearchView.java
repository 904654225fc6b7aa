// Stand-in for the Android support library (appcompat-v7) SearchView: the platform
// android.widget.SearchView (its OnQueryTextListener included).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
