/*
 * Shows a text tooltip in a PopupWindow, placed centred just above an anchor view. The
 * constructors inflate the tooltip layout and set up the popup. show() waits for the anchor's next
 * message-loop turn, measures the tooltip and computes screen coordinates, then shows it over the
 * parent view. When an anchor is set, a global layout listener moves an open tooltip whenever the
 * layout changes.
 */
package com.ralbetro.privatebrowser.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;

public class AnchoredPopup extends View {
    private SpannableString text;
    private View anchorView;
    private PopupWindow popupWindow;
    private View parentView;
    private View tooltipView;

    public AnchoredPopup(Context context, SpannableString text) {
        super(context);

        tooltipView = LayoutInflater.from(context).inflate(R.layout.tooltip, null);

        ((TextView) tooltipView.findViewById(R.id.tooltip_text)).setText(text);

        popupWindow = new PopupWindow(tooltipView);
        // A transparent drawable means only the tooltip layout's own drawing is visible around the
        // text.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public AnchoredPopup(Context context, SpannableString text, View parent, View anchor) {
        this(context, text);
        parentView = parent;
        anchorView = anchor;
        // setupListener dereferences anchorView, so the anchor must be assigned before this call.
        setupListener();
    }

    public AnchoredPopup(Context context, SpannableString text, View parent) {
        this(context, text);
        parentView = parent;
    }

    private void setupListener() {
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Dismissing and showing again recomputes the position from the anchor's new
                // screen location.
                if(popupWindow.isShowing()) {
                    dismiss();
                    show();
                }
            }
        });
    }

    public View getAnchorView() {
        return anchorView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        setupListener();
    }

    public void show() {
        // With no anchor, as after the three-argument constructor, nothing is shown until
        // setAnchorView is called.
        if (anchorView != null) {
            popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Delay, to make sure the bounds have been redrawn
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("Popup", "Showing popup");
                    // Both specs are 0, meaning UNSPECIFIED, so the tooltip reports its natural
                    // size for the offsets below.
                    tooltipView.measure(0,0);
                    int[] anchorLocation = new int[2];
                    anchorView.getLocationOnScreen(anchorLocation);
                    // For example, an anchor at x=100, width 60, under an 80-wide tooltip gives
                    // x=100+30-40=90; at y=500 a 40-high tooltip gives y=500-50=450.
                    popupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.LEFT,
                            anchorLocation[0] + anchorView.getMeasuredWidth() / 2 - tooltipView.getMeasuredWidth() / 2,
                            anchorLocation[1] - (tooltipView.getMeasuredHeight()+10));
                }
            });
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
