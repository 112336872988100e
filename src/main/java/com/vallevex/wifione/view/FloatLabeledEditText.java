/*
 * Wraps one EditText in a FrameLayout and shows a small label above it holding the field's hint
 * once text is typed. The constructors build the label from styled attributes and add it first.
 * addView then catches the single EditText child, pushes it down below the label and attaches
 * text, focus and touch listeners. The text watcher slides and fades the label in when the field
 * goes from empty to non-empty, and out on the reverse. The focus listener dims the label to a
 * third of full opacity while the field is unfocused, and the touch listener toggles password
 * visibility when the right edge is tapped.
 */
package com.vallevex.wifione.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallevex.wifione.AttrIds;
import com.vallevex.wifione.R;

public class FloatLabeledEditText extends FrameLayout {
  private Context context;
  /**
   * Package-private; editText stays null until an EditText child is added, while labelView is
   * created in initAttributes before any child.
   */
  EditText editText;
  TextView labelView;

  public FloatLabeledEditText(Context context) {
    super(context);
    this.context = context;
    initAttributes(null);
  }

  public FloatLabeledEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initAttributes(attrs);
  }

  public FloatLabeledEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    initAttributes(attrs);
  }

  /**
   * Called by each constructor with the layout attributes, or with null from code; it reads
   * styleable indexes 0 to 6: 0 the label text appearance, 1 a uniform padding, 2 to 5 the left,
   * top, right and bottom paddings, and 6 the background.
   */
  private void initAttributes(AttributeSet attrs) {
    labelView = new TextView(context);
    TypedArray typedarray = context.obtainStyledAttributes(attrs, AttrIds.Styleable.floatLabeledEditText);
    int labelPadding = typedarray.getDimensionPixelSize(1, 0);
    // The default left padding is 2dp, which is 4px at density 2.0.
    int labelLeft = typedarray.getDimensionPixelSize(2,
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F,
            getResources().getDisplayMetrics()));
    int labelTop = typedarray.getDimensionPixelSize(3, 0);
    int labelRight = typedarray.getDimensionPixelSize(4, 0);
    int labelBottom = typedarray.getDimensionPixelSize(5, 0);
    Drawable labelBackground = typedarray.getDrawable(6);

    // A non-zero uniform padding wins over the four side values, so a labelPadding of 6px gives
    // 6px on every side even when labelLeft is set.
    if (labelPadding != 0) {
      labelView.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
    } else {
      labelView.setPadding(labelLeft, labelTop, labelRight, labelBottom);
    }
    if (labelBackground != null) {
      labelView.setBackgroundDrawable(labelBackground);
    }

    // Falls back to the platform small text appearance when index 0 is unset.
    labelView.setTextAppearance(context, typedarray.getResourceId(0,
        android.R.style.TextAppearance_Small));
    // The label starts hidden and fully transparent; the text watcher and the attach step in
    // addView are what reveal it.
    labelView.setVisibility(View.INVISIBLE);
    ViewTransformAnimation.getOrCreate(labelView).setAlpha(0);
    // The label is added before any inflated children, so it is child 0 and passes straight
    // through addView below.
    addView(labelView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Recycle only after every index has been read, since the TypedArray must not be used
    // afterwards.
    typedarray.recycle();
  }

  @Override
  public final void addView(View view, int index, ViewGroup.LayoutParams params) {
    if (view instanceof EditText) {
      // A second EditText is rejected because editText, the listeners and the label text all
      // belong to one field.
      if (editText != null) {
        throw new IllegalArgumentException("Can only have one Edittext subview");
      } else {
        final LayoutParams _params = new FrameLayout.LayoutParams(params);
        _params.gravity = Gravity.BOTTOM;
        // The field sits at the bottom with a top margin equal to the label's height estimate:
        // text size plus vertical padding, truncated to int, so 28.5px text with 4px top and
        // bottom padding gives 36.
        _params.topMargin = (int) (labelView.getTextSize() + labelView.getPaddingBottom() + labelView
            .getPaddingTop());
        editText = (EditText) view;
        editText.addTextChangedListener(new TextWatcher() {
          @Override
          public final void afterTextChanged(Editable editable) {
            // Only the empty/non-empty transition matters, because both branches below compare
            // against the label's current visibility; edits that keep the field non-empty start no
            // animation.
            final boolean contentNotEmpty = !TextUtils.isEmpty(editable);

            AnimatorSet animatorset = null;
            ObjectAnimator slideAnimator;
            ObjectAnimator fadeOutAnimator;

            //
            // 显示的文字提示 -> 未显示
            //
            if (labelView.getVisibility() == View.VISIBLE && !contentNotEmpty) {
              animatorset = new AnimatorSet();
              slideAnimator = ObjectAnimator.ofFloat(labelView, "translationY", new float[] { 0.0F,
                  labelView.getHeight() / 8 });
              fadeOutAnimator = ObjectAnimator.ofFloat(labelView, "alpha", new float[] { 1.0F,
                  0.0F });
              animatorset.playTogether(new Animator[] { slideAnimator, fadeOutAnimator });
            }

            //
            // 未显示的文字提示 -> 显示
            //
            else if (labelView.getVisibility() != View.VISIBLE && contentNotEmpty) {
              animatorset = new AnimatorSet();
              slideAnimator = ObjectAnimator.ofFloat(labelView, "translationY", new float[] {
                  labelView.getHeight() / 8, 0.0F });
              ObjectAnimator fadeInAnimator;
              if (editText.isFocused()) {
                fadeInAnimator = ObjectAnimator.ofFloat(labelView, "alpha", new float[] { 0.0F,
                    1.0F });
              } else {
                fadeInAnimator = ObjectAnimator.ofFloat(labelView, "alpha", new float[] { 0.0F,
                    0.33F });
              }
              animatorset.playTogether(new Animator[] { slideAnimator, fadeInAnimator });
            }

            // Stays null when neither transition applies, such as typing a second character or
            // clearing a field that is already empty.
            if (animatorset != null) {
              animatorset.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animator) {
                  super.onAnimationEnd(animator);
                  labelView.setVisibility(contentNotEmpty ? View.VISIBLE : View.INVISIBLE);
                  ViewTransformAnimation.getOrCreate(labelView).setAlpha(contentNotEmpty ? 1 : 0);
                }

                @Override
                public final void onAnimationStart(Animator animator) {
                  super.onAnimationStart(animator);
                  labelView.setVisibility(View.VISIBLE);
                }
              });
              animatorset.start();
            }
          }

          @Override
          public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {}

          @Override
          public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {}
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public final void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus && labelView.getVisibility()==View.VISIBLE) {
              ObjectAnimator.ofFloat(labelView, "alpha", new float[] { 0.33F, 1.0F }).start();
            } else if (labelView.getVisibility()==View.VISIBLE) {
              ViewTransformAnimation.getOrCreate(labelView).setAlpha(1);
              ObjectAnimator.ofFloat(labelView, "alpha", new float[] { 1.0F, 0.33F }).start();
            }
          }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public final boolean onTouch(View view, MotionEvent motionEvent) {
            // The hit zone width comes from the pwd_visible drawable's intrinsic width, whichever
            // icon is currently shown.
            Drawable drawable = getResources().getDrawable(R.drawable.pwd_visible);
            if (editText.getCompoundDrawables() != null)
              if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as a tap on the icon when it lands within that width of the
                // inner right edge; a 400px field with 16px right padding and a 48px icon reacts
                // to x above 336.
                if (motionEvent.getX() > editText.getWidth() - editText.getPaddingRight()
                    - drawable.getIntrinsicWidth()) {
                  // Only the two exact text-password types toggle: hidden becomes visible with the
                  // pwd_visible icon, and visible becomes hidden with pwd_invisible; any other
                  // input type is left alone.
                  if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        + InputType.TYPE_CLASS_TEXT);
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.pwd_visible), null);
                  } else if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                      + InputType.TYPE_CLASS_TEXT) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                        + InputType.TYPE_CLASS_TEXT);
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.pwd_invisible), null);
                  }
                }
              }

            // Returning false lets the EditText still handle the event itself, so focus and cursor
            // placement keep working.
            return false;
          }
        });
        
        // The label copies the hint once, at the moment the field is attached.
        labelView.setText(editText.getHint());
        // The watcher fires only on later changes, so text already present at attach time shows
        // the label at once, without animating.
        if (!TextUtils.isEmpty(editText.getText())) {
          labelView.setVisibility(View.VISIBLE);
          ViewTransformAnimation.getOrCreate(labelView).setAlpha(1);
        }
        // The adjusted params replace the caller's before the child is actually added.
        params = _params;
      }
    }
    super.addView(view, index, params);
  }
  
  /**
   * Returns null until an EditText child has been added.
   */
  public final EditText getEditText() {
    return editText;
  }
}
