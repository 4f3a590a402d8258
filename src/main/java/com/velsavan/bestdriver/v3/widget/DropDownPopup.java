/*
 * Wraps a focusable PopupWindow shown as a drop-down under an anchor view. Subclasses hook in
 * through onInit, run once at the end of the constructor, and onPrepare, run on every show before
 * the window settings are applied. setContentView must be called before show or showAt, otherwise
 * prepareWindow throws IllegalStateException. Outside touches go to OutsideTouchListener, which
 * dismisses the window.
 */
package com.velsavan.bestdriver.v3.widget;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velsavan.bestdriver.R;

public class DropDownPopup {
    protected final PopupWindow popupWindow;
    protected final View anchor;
    private Drawable background = null;
    protected final WindowManager windowManager;
    protected View contentView;

    public DropDownPopup(View anchor) {
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(anchor.getContext());
        popupWindow.setTouchInterceptor(new OutsideTouchListener(this));
        popupWindow.setFocusable(true);
        this.windowManager = (WindowManager)anchor.getContext().getSystemService("window");
        // Runs from the base constructor, so subclass field initializers have not run yet when an
        // override executes.
        onInit();
    }

    protected void onInit() {
    }

    protected void onPrepare() {
    }

    private void prepareWindow() {
        if(contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");
        onPrepare();
        if(background == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(background);
        popupWindow.setWidth(-2);
        popupWindow.setHeight(-2);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Set again after onPrepare so that a subclass which replaces contentView there gets the
        // new view shown.
        popupWindow.setContentView(contentView);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }

    public void show() {
        showAt(0, 0);
    }

    /**
     * x and y are offsets from the anchor's bottom-left corner; prepareWindow runs on every call,
     * so onPrepare does too.
     */
    public void showAt(int x, int y) {
        prepareWindow();
        popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu);
        popupWindow.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
