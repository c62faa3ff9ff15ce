/*
 * A LinearLayout for buttons that puts visible children in one equal-width row, or stacks them
 * vertically at full width when they would not fit side by side at the widest child's natural
 * width. Each measure pass picks the orientation and rewrites the children's layout params, then
 * lets LinearLayout measure with them.
 */
package com.obterex.mobile;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

final class ButtonRow extends LinearLayout {
  private final int spacing;

  ButtonRow(Context context) {
    super(context);
    // The gap between visible children. It is a start margin in a row and a top margin in a stack.
    spacing = NativeUi.dp(context, 6f);
    setGravity(Gravity.CENTER_VERTICAL);
    setBaselineAligned(false);
  }

  /**
   * Adds the new row to the parent at full width and wrap-content height, then returns it so
   * callers can add buttons.
   */
  static ButtonRow in(LinearLayout parent) {
    ButtonRow row = new ButtonRow(parent.getContext());
    parent.addView(row, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return row;
  }

  /** Lays children side by side with equal weight, stacking them when the widest would not fit. */
  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int visible = 0;
    int widest = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) continue;
      // UNSPECIFIED specs give each child's natural width, whatever the row's width is.
      child.measure(unspecified, unspecified);
      widest = Math.max(widest, child.getMeasuredWidth());
      visible++;
    }
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int availableWidth = MeasureSpec.getSize(widthSpec) - horizontalPadding;
    // For example, three children with the widest at 120px and a spacing of 18px need 3*120 + 18*2
    // = 396px. That is more than 360px of available width, so they stack. A single child, or an
    // unbounded width, never stacks.
    boolean stacked = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED
        && visible > 1
        && widest * visible + spacing * (visible - 1) > availableWidth;
    setOrientation(stacked ? VERTICAL : HORIZONTAL);

    int childIndex = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) continue;
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
      // A zero width with weight 1 shares the row equally. In a stack, each child instead fills
      // the width with no weight.
      params.width = stacked ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
      params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      params.weight = stacked ? 0f : 1f;
      // All margins are reset on every pass because the params persist and the orientation can
      // flip. Otherwise margins from the other orientation would remain.
      params.setMarginStart(!stacked && childIndex > 0 ? spacing : 0);
      params.topMargin = stacked && childIndex > 0 ? spacing : 0;
      params.setMarginEnd(0);
      params.bottomMargin = 0;
      // Maps the start margin to left or right for the current direction before measuring.
      params.resolveLayoutDirection(getLayoutDirection());
      childIndex++;
    }
    super.onMeasure(widthSpec, heightSpec);
  }
}
