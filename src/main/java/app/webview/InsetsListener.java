package app.webview;

import android.view.View;
import android.view.ViewGroup;

// The types of BottomSheetBehavior's insets callback, which material's BottomSheetBehavior implements itself.
/*
import app.graphics.Insets4;
import app.insets.ViewInsets;
import app.insets.ViewInsetsImpl;
import app.layout.InsetPadding;
import app.layout.InsetsCallback;
import app.text.BottomSheetHolder;
import app.text.DirectionHeuristics;
*/

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behavior field is cast to BottomSheetBehavior in onApplyWindowInsets, to String in writeTo
 * and to BottomSheetHolder in isRtlText, so whoever sets it must match the method that will be
 * called.
 */
public final class InsetsListener {
    public Object behavior;
    public boolean fitToContents;

    public InsetsListener(Object behavior, boolean fitToContents) {
        this.behavior = behavior;
        this.fitToContents = fitToContents;
    }

    public InsetsListener() {}

    public boolean isFitToContents() {
        return this.fitToContents;
    }

    // material's BottomSheetBehavior applies its own window insets.
    /*
    @Override
    public ViewInsets onApplyWindowInsets(View view, ViewInsets windowInsets, InsetPadding initialPadding) {
        ViewInsetsImpl insetsImpl = windowInsets.impl;
        Insets4 systemBarsInsets = insetsImpl.getInsets(519);
        Insets4 imeInsets = insetsImpl.getInsets(32);
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) this.behavior;
        boolean isFitToContents = bottomSheetBehavior.o;
        int top = systemBarsInsets.top;
        int right = systemBarsInsets.right;
        int left = systemBarsInsets.left;
        bottomSheetBehavior.w = top;
        // 1 is View.LAYOUT_DIRECTION_RTL.
        boolean isRtl = view.getLayoutDirection() == 1;
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        if (isFitToContents) {
            bottomSheetBehavior.v = windowInsets.getBottomInset();
            paddingBottom = bottomSheetBehavior.v + initialPadding.bottom;
        }
        if (bottomSheetBehavior.p) {
            // In RTL the sides of the initial padding are swapped: initial left 8, right 16, left
            // inset 24 gives left padding 16 + 24 = 40.
            paddingLeft = (isRtl ? initialPadding.right : initialPadding.left) + left;
        }
        if (bottomSheetBehavior.q) {
            paddingRight = (isRtl ? initialPadding.left : initialPadding.right) + right;
        }
        // Margins are compared first so setLayoutParams, which requests a new layout, runs only
        // when a margin really changed.
        boolean layoutChanged = false;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (bottomSheetBehavior.s && marginLayoutParams.leftMargin != left) {
            marginLayoutParams.leftMargin = left;
            layoutChanged = true;
        }
        if (bottomSheetBehavior.t && marginLayoutParams.rightMargin != right) {
            marginLayoutParams.rightMargin = right;
            layoutChanged = true;
        }
        if (bottomSheetBehavior.u && marginLayoutParams.topMargin != systemBarsInsets.top) {
            marginLayoutParams.topMargin = systemBarsInsets.top;
            layoutChanged = true;
        }
        if (layoutChanged) {
            view.setLayoutParams(marginLayoutParams);
        }
        // Top padding is kept as it is; the top inset is stored on the behavior instead.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        if (this.fitToContents) {
            bottomSheetBehavior.m = imeInsets.bottom;
        }
        // Runs only when one of the bottom values above was updated.
        if (isFitToContents || this.fitToContents) {
            bottomSheetBehavior.I();
        }
        return windowInsets;
    }
    */

    public void writeTo(WireBuffer buffer) {
        buffer.writeString((String) this.behavior);
        buffer.writeBool(this.fitToContents);
    }

    /**
     * Returns on the first strongly directional character among the first start characters; if
     * none is found, falls back to isFitToContents.
     */
    public boolean isRtlText(CharSequence text, int start) {
        // Requires 0 <= start <= text.length().
        if (text == null || start < 0 || text.length() - start < 0) {
            throw new IllegalArgumentException();
        }
        Object bottomSheetHolder = this.behavior;
        if (bottomSheetHolder == null) {
            return isFitToContents();
        }
        bottomSheetHolder.getClass();
        // 0 = right-to-left, 1 = left-to-right, 2 = not decided yet
        int directionFromLeft = 2;
        // For "12 abc" the digits and the space stay undecided and 'a' decides left-to-right, so
        // the result is false.
        for (int i = 0; i < start && directionFromLeft == 2; i++) {
            byte directionality = Character.getDirectionality(text.charAt(i));
            switch (directionality) {
                // Values are Character.DIRECTIONALITY_* constants: 0 L, 1 R, 2 AL, 14/15 LRE/LRO,
                // 16/17 RLE/RLO.
                case 0:
                    directionFromLeft = 1;
                    break;
                case 1:
                case 2:
                    directionFromLeft = 0;
                    break;
                case 14:
                case 15:
                    directionFromLeft = 1;
                    break;
                case 16:
                case 17:
                    directionFromLeft = 0;
                    break;
                default:
                    directionFromLeft = 2;
                    break;
            }
        }
        if (directionFromLeft != 0) {
            return directionFromLeft != 1 ? isFitToContents() : false;
        }
        return true;
    }
}
