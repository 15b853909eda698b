// Stand-in for the support library's NestedScrollView as the code was built against it (d(int) is the
// shrunk name of fullScroll). The served support-compat 28.0.0 class has no d(int), so this stand-in,
// a plain android.widget.ScrollView that layouts inflate, takes its place. Hands on to android.widget.ScrollView.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {

	public NestedScrollView(Context context) {
		super(context);
	}

	public NestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** fullScroll: scrolls to the top (View.FOCUS_UP) or bottom (View.FOCUS_DOWN). */
	public boolean d(int direction) {
		return fullScroll(direction);
	}
}
