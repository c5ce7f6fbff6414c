/*
 * Stand-in for the support library's ActionMenuView (on no reachable registry): the platform's
 * android.widget.ActionMenuView does the work; this adds only the constructors layouts call.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ActionMenuView extends android.widget.ActionMenuView {

	/**
	 * Unlike the support class, this stub has no ActionMenuView(Context) constructor.
	 */
	public ActionMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
