/*
 * Builds the programmatic UI pieces: a shared colour palette, a dp-to-pixel conversion, factories
 * for buttons, text views, vertical columns and rounded backgrounds, and helpers that add a child
 * at full width with vertical margins. Each factory takes the activity as its context, and every
 * dp size passes through dpToPx against that context's display density.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.alvora.downloader.MainActivity;

public final class ViewFactory {
   
   /**
    * Palette colours are opaque packed ints from Color.rgb, and colorPrimary's RGB reappears at
    * alpha 35 as the button ripple colour.
    */
   public static final int colorBackground = Color.rgb(244, 248, 245);
   
   public static final int colorPrimary = Color.rgb(21, 111, 73);
   
   public static final int colorText = Color.rgb(25, 52, 39);
   
   public static final int colorSubtext = Color.rgb(74, 96, 82);
   
   public static final int colorBorder = Color.rgb(208, 224, 213);
   
   public static final int colorWarning = Color.rgb(143, 68, 14);
   
   public static final int colorError = Color.rgb(165, 37, 37);
   
   public static final void addWithMargins(LinearLayout parent, View child, int topDp,
      int bottomDp) {
      // The child fills the parent's width and only the vertical margins vary.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Margins arrive in dp and are converted against the parent's display density.
      params.topMargin = dpToPx(parent.getContext(), topDp);
      params.bottomMargin = dpToPx(parent.getContext(), bottomDp);
      parent.addView(child, params);
   }
   
   // Default-argument variant: bit 2 of the mask resets the top margin, bit 4 the bottom one.
   public static void addWithSpacing(LinearLayout parent, View child, int topDp, int bottomDp,
      int mask) {
      if((mask & 2) != 0) {
         topDp = 0;
      }
      if((mask & 4) != 0) {
         bottomDp = 0;
      }
      // For example, mask 6 with 8 and 12 dp adds the child with no margins, while mask 4 keeps
      // the 8 dp top margin.
      addWithMargins(parent, child, topDp, bottomDp);
   }
   
   public static final Button createButton(MainActivity mainActivity, String text,
      boolean isPrimary) {
      Button button = new Button(mainActivity);
      button.setText(text);
      // Text is 16 sp, not in capitals and bold, for both button kinds.
      button.setTextSize(16.0F);
      button.setAllCaps(false);
      button.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      button.setGravity(Gravity.CENTER);
      // TextView and View each keep their own minimum height, so both are set to 52 dp.
      button.setMinHeight(dpToPx(mainActivity, 52));
      button.setMinimumHeight(dpToPx(mainActivity, 52));
      int horizontalPadding = dpToPx(mainActivity, 16);
      button.setPadding(horizontalPadding, dpToPx(mainActivity, 10), horizontalPadding,
         dpToPx(mainActivity, 10));
      // Enabled buttons get the first colour, and the empty state set gives colorSubtext to
      // disabled ones.
      button.setTextColor(new ColorStateList(new int[][] { {
         android.R.attr.state_enabled
      }, new int[0]
      }, new int[] {
         isPrimary ? Color.WHITE : colorPrimary, colorSubtext
      }));
      int fillColor = isPrimary ? colorPrimary : Color.WHITE;
      // The third drawable acts only as a mask: its white rounded shape keeps the ripple inside
      // the same 12 dp corners. Secondary buttons also get a 1 dp colorBorder stroke on their
      // content.
      RippleDrawable drawable = new RippleDrawable(
         ColorStateList.valueOf(Color.argb(35, 21, 111, 73)),
         createRoundedBackground(mainActivity, fillColor, isPrimary ? null : colorBorder, 12),
         createRoundedBackground(mainActivity, Color.WHITE, null, 12));
      button.setBackground(drawable);
      // With no state list animator, pressing changes no elevation, so the ripple is the only
      // press feedback.
      button.setStateListAnimator(null);
      return button;
   }
   
   public static final LinearLayout createColumn(MainActivity mainActivity) {
      LinearLayout linearLayout = new LinearLayout(mainActivity);
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      return linearLayout;
   }
   
   public static final int dpToPx(Context context, int dp) {
      // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 52 dp at
      // density 2.625 gives 136.5 + 0.5 = 137, and 1 dp at density 1.5 gives 2.
      return (int) ((float) dp * context.getResources().getDisplayMetrics().density + 0.5F);
   }
   
   public static final GradientDrawable createRoundedBackground(MainActivity mainActivity, int color,
      Integer strokeColor, int radiusDp) {
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setColor(color);
      gradientDrawable.setCornerRadius(dpToPx(mainActivity, radiusDp));
      // A null strokeColor, as primary buttons pass, draws no border; otherwise the border is 1 dp
      // wide.
      if(strokeColor != null) {
         gradientDrawable.setStroke(dpToPx(mainActivity, 1), strokeColor.intValue());
      }
      return gradientDrawable;
   }
   
   public static final TextView createTextView(MainActivity mainActivity, String text, float sp,
      boolean isBold) {
      TextView textView = new TextView(mainActivity);
      textView.setText(text);
      // setTextSize with a bare float takes the value in sp.
      textView.setTextSize(sp);
      textView.setTextColor(colorText);
      if(isBold) {
         textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      }
      // Adds a fixed 3 dp between lines, and the multiplier of 1.0 leaves the font's own spacing
      // unchanged.
      textView.setLineSpacing((float) dpToPx(mainActivity, 3), 1.0F);
      textView.setIncludeFontPadding(true);
      return textView;
   }
}
