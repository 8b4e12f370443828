/*
 * Stand-in for the SimpleSideDrawer library, which no package registry serves: only the members
 * the app calls. The left view lies over the left part of the activity's content and is shown or
 * hidden.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SimpleSideDrawer {

    private final Activity activity;
    private View leftBehindView;

    public SimpleSideDrawer(Activity activity) {
        this.activity = activity;
    }

    public void setLeftBehindContentView(int layoutId) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        leftBehindView = activity.getLayoutInflater().inflate(layoutId, content, false);
        int width = activity.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        content.addView(leftBehindView, new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        leftBehindView.setVisibility(View.GONE);
    }

    public View getLeftBehindView() {
        return leftBehindView;
    }

    /**
     * The panel shows or hides at once with no slide, unlike the library, which animates the
     * content aside to reveal the view behind it.
     */
    public void toggleLeftDrawer() {
        leftBehindView.setVisibility(leftBehindView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void closeLeftSide() {
        leftBehindView.setVisibility(View.GONE);
    }
}
