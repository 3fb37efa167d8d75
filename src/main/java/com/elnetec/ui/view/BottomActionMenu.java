/*
 * A FrameLayout that stacks a dimming overlay, a vertical column of action items with the toggle
 * button at the bottom, and a floating label. Tapping the toggle, or the overlay while it is
 * shown, animates the items open or closed. The constructor reads attributes and builds the child
 * views; onFinishInflate adds them, and setActionItems rebuilds the column whenever the list
 * changes. toggleMenu flips expanded before animating, and the animating flag blocks toggle and
 * overlay taps until the running AnimatorSet ends. Listeners hear item picks and each finished
 * expand or collapse, and MoveUpwardBehaviour lifts the view above a Snackbar in a
 * CoordinatorLayout.
 */
package com.elnetec.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elnetec.R;
import com.elnetec.utils.DisplayUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class BottomActionMenu extends FrameLayout {
    ColorStateList primaryTint;
    ColorStateList secondaryTint;
    int highlightColor;
    /**
     * Label inflated from a layout; setVisibility positions it centred over the toggle.
     */
    TextView labelView;
    Drawable defaultIcon;
    Drawable expandedIcon;
    ImageView toggleButton;
    LinearLayout subMenuContainer;
    /**
     * Milliseconds per expand or collapse; the attribute default is 300.
     */
    long animationDuration;
    /**
     * Target state: it changes as soon as a toggle starts, not when the animation ends.
     */
    boolean expanded = false;
    /**
     * Extra bottom margin added on top of the column's 20 dp.
     */
    float bottomOffset;
    /**
     * Can be replaced, even by null, through setActionItems; rebuildItems checks for null.
     */
    private List<ActionItem> actionItems = new ArrayList<>();
    private OnActionItemSelectedListener actionSelectedListener;
    private OnStateChangeListener stateChangeListener;
    /**
     * Full-size dimmer that is only visible while the menu is open or animating; its touches
     * toggle the menu.
     */
    View overlayView;
    /**
     * True from start() until onAnimationEnd; guards against starting a second animation.
     */
    private boolean animating;

    public BottomActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without attaching, so it can be added later in onFinishInflate with its own
        // gravity.
        labelView = (TextView) layoutInflater.inflate(R.layout.layout_bottom_action_menu, this, false);
        // Must come after labelView is inflated, because readAttributes sets the label text.
        readAttributes(context.obtainStyledAttributes(attrs, R.styleable.BottomActionMenu, 0, 0));
        toggleButton = new ImageView(context);
        toggleButton.setOnClickListener(toggleClickListener);
        overlayView = new View(context);
        // Alpha 0xbb is 187 of 255, about 73% opaque black.
        overlayView.setBackgroundColor(Color.parseColor("#bb000000"));
        subMenuContainer = new LinearLayout(context);
        subMenuContainer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        subMenuContainer.setOrientation(LinearLayout.VERTICAL);
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        });
        overlayView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only to ACTION_DOWN, but returns true for every event, so nothing under
                // the overlay gets touches while it is shown.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !animating) {
                    toggleMenu();
                }
                return true;
            }
        });
    }

    /**
     * Returns the resolved raw data of a theme attribute, following references; an attribute the
     * theme lacks leaves the TypedValue's default data of 0.
     */
    private int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private View createItemView(ActionItem action) {
        // Item icons take the toggle's width; before the toggle has been laid out, it is measured
        // here to get a size.
        int iconSize = toggleButton.getMeasuredWidth();
        if (iconSize == 0) {
            toggleButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconSize = toggleButton.getMeasuredWidth();
        }
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_action_menu, this, false);
        ((TextView) itemView.findViewById(R.id.action_title)).setText(action.title);
        ImageView actionIcon = itemView.findViewById(R.id.action_icon);
        actionIcon.setImageResource(action.iconRes);
        actionIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        // The shared click handler gets its ActionItem back from this tag.
        itemView.setTag(action);
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts collapsing first, then reports the pick; this path does not check
                // animating.
                toggleMenu();
                if (actionSelectedListener != null) {
                    actionSelectedListener.onActionItemSelected((ActionItem) v.getTag());
                }
            }
        });
        return itemView;
    }

    /**
     * Attributes are read by index: 5 label, 2 and 8 icons, 1 and 7 tints, 3 elevation, 10 bottom
     * offset, 0 duration (300 ms if unset), 11 highlight; 9 (color) is read but not kept.
     */
    private void readAttributes(TypedArray a) {
        Resources res = getResources();
        labelView.setText(a.getString(5));
        defaultIcon = a.getDrawable(2);
        expandedIcon = a.getDrawable(8);
        primaryTint = a.getColorStateList(1);
        secondaryTint = a.getColorStateList(7);
        float elevation = a.getDimension(3, res.getDimension(R.dimen.default_elevation));
        bottomOffset = a.getDimension(10, 0);
        animationDuration = a.getInteger(0, 300);

        // Falls back to a system email icon; the two-argument getDrawable is used from Lollipop
        // on.
        if (defaultIcon == null) {
            defaultIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? res
                    .getDrawable(android.R.drawable.ic_dialog_email, null) : res
                    .getDrawable(android.R.drawable.ic_dialog_email);
        }
        // Without an expanded icon, the toggle keeps the same image in both states.
        if (expandedIcon == null) {
            expandedIcon = defaultIcon;
        }
        // The theme highlight is only the fallback; attribute 11 overrides it on the next line.
        highlightColor = resolveThemeColor(getContext(), R.attr.colorControlHighlight);
        highlightColor = a.getColor(11, highlightColor);

        a.getColor(9, highlightColor);
        // Tints default to the theme accent colour, and the secondary tint copies the primary.
        if (primaryTint == null) {
            primaryTint = ColorStateList.valueOf(resolveThemeColor(getContext(), R.attr.colorAccent));
        }
        if (secondaryTint == null) {
            secondaryTint = primaryTint;
        }
    }

    /**
     * Items become INVISIBLE, not GONE, so they keep their space; the column's layout, and the
     * getY offsets the animations use, stay the same when closed.
     */
    private void setSubMenuVisibility(boolean show) {

        for (int i = 0; i < subMenuContainer.getChildCount(); i++) {

            View subMenu = subMenuContainer.getChildAt(i);

            // Dont want the fab affected by these changes
            if (subMenu == toggleButton)
                continue;

            if (show) {
                subMenu.setVisibility(VISIBLE);
            } else {
                subMenu.setVisibility(INVISIBLE);
            }
        }
        // Unlike the items, the overlay is removed from layout while hidden.
        overlayView.setVisibility(show ? VISIBLE : GONE);
    }

    private void collapseMenu() {

        // this makes the parent layout update itself as the animation progresses
        // causing the margins to also be animated.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                subMenuContainer.requestLayout();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());

        // The capacity is only a sizing hint; each item adds three animators.
        List<Animator> animators = new ArrayList<>(getSubMenuCount() + 1);
        animators.add(animator);
        for (int i = 0; i < subMenuContainer.getChildCount(); i++) {

            // fade out all other items
            View subMenu = subMenuContainer.getChildAt(i);

            // Dont want the fab affected by these changes
            if (subMenu == toggleButton)
                continue;

            ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(subMenu, "scaleY", 1, 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(subMenu, "alpha", 1, 0);
            // Each item slides down onto the toggle while it shrinks and fades; an item at y 100
            // over a toggle at y 400 ends translated by 300.
            ObjectAnimator translationAnim = ObjectAnimator.ofFloat(subMenu, "translationY", 0, toggleButton.getY() - subMenu.getY());
            animators.add(scaleAnim);
            animators.add(alpha);
            animators.add(translationAnim);
        }

        // The toggle turns to -45 degrees during the animation; at the end it is reset to 0 and
        // shows the default icon.
        ObjectAnimator fabRotate = ObjectAnimator.ofFloat(toggleButton, "rotation", 0, -45);
        animators.add(fabRotate);

        ObjectAnimator overlayAnim = ObjectAnimator.ofFloat(overlayView, "alpha", 1, 0);
        animators.add(overlayAnim);

        animatorSet.playTogether(animators);
        animatorSet.setDuration(animationDuration);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // expanded is already false here, so this hides the items.
                setSubMenuVisibility(expanded);
                overlayView.setVisibility(GONE);
                toggleButton.setImageDrawable(defaultIcon);
                toggleButton.setRotation(0);
                animating = false;
                if (stateChangeListener != null) {
                    stateChangeListener.onMenuCollapsed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Set before start() so taps that arrive during the animation are ignored.
        animating = true;
        animatorSet.start();
    }

    private void expandMenu() {

        // this makes the parent layout update itself as the animation progresses
        // causing the margins to also be animated.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                subMenuContainer.requestLayout();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());

        List<Animator> animators = new ArrayList<>(getSubMenuCount() + 1);
        animators.add(animator);
        for (int i = 0; i < subMenuContainer.getChildCount(); i++) {

            // fade in all other items
            View subMenu = subMenuContainer.getChildAt(i);

            // Dont want the fab affected by these changes
            if (subMenu == toggleButton)
                continue;

            ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(subMenu, "scaleY", 0, 1);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(subMenu, "alpha", 0, 1);
            ObjectAnimator translationAnim;
            // A positive offset left by an earlier collapse starts the slide from there; an item
            // never collapsed has 0, so its start offset is computed from its position relative to
            // the toggle.
            if (subMenu.getTranslationY() > 0) {
                translationAnim = ObjectAnimator.ofFloat(subMenu, "translationY", subMenu.getTranslationY(), 0);
            } else {
                translationAnim = ObjectAnimator.ofFloat(subMenu, "translationY", toggleButton.getY() - subMenu.getY(), 0);
            }
            animators.add(scaleAnim);
            animators.add(alpha);
            animators.add(translationAnim);
        }

        // Turns +45 degrees, then onAnimationEnd swaps in expandedIcon and resets the rotation to
        // 0.
        ObjectAnimator fabRotate = ObjectAnimator.ofFloat(toggleButton, "rotation", 0, 45);
        animators.add(fabRotate);

        ObjectAnimator overlayAnim = ObjectAnimator.ofFloat(overlayView, "alpha", 0, 1);
        animators.add(overlayAnim);

        animatorSet.playTogether(animators);
        animatorSet.setDuration(animationDuration);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The overlay and items must be visible when the animation starts, or the fade-in
                // would not be seen; expanded is already true.
                overlayView.setVisibility(VISIBLE);
                setSubMenuVisibility(expanded);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                toggleButton.setImageDrawable(expandedIcon);
                toggleButton.setRotation(0);
                animating = false;
                if (stateChangeListener != null) {
                    stateChangeListener.onMenuExpanded();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animating = true;
        animatorSet.start();
    }

    private void resetIcon() {
        toggleButton.setImageDrawable(defaultIcon);
    }

    /**
     * Clears every child, the toggle included, then re-adds one view per item with a 20 dp bottom
     * gap and the current visibility.
     */
    private void rebuildItems() {
        subMenuContainer.removeAllViews();
        int dp20 = DisplayUtils.dpToPx(getContext(), 20);
        if (actionItems != null) {
            for (int i = 0; i < actionItems.size(); i++) {
                View itemView = createItemView(actionItems.get(i));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp20;
                subMenuContainer.addView(itemView, params);
            }
        }
        // The toggle is added last so it sits at the bottom, which getSubMenuCount relies on.
        subMenuContainer.addView(toggleButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setSubMenuVisibility(expanded);
    }

    private int getSubMenuCount() {
        // Subtracts one for the toggle; an empty item list gives 0.
        return subMenuContainer.getChildCount() - 1;
    }

    public boolean isShowing() {
        return expanded;
    }

    /** Collapses the menu when it is expanded. */
    public void hide() {
        if (expanded) {
            toggleMenu();
        }
    }

    public void toggleMenu() {
        // The flag flips before the animation, so isShowing reports the target state while
        // animating.
        expanded = !expanded;
        if (expanded) {
            expandMenu();
        } else {
            collapseMenu();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Order sets the stacking: overlay at the bottom, the item column above it, and the label
        // on top.
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int dp20 = DisplayUtils.dpToPx(getContext(), 20);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // For example, an offset of 56 px with 20 dp at density 2 (40 px) gives a bottom margin of
        // 96 px.
        layoutParams.bottomMargin = (int) bottomOffset + dp20;
        layoutParams.rightMargin = dp20;
        layoutParams.leftMargin = dp20;
        layoutParams.topMargin = dp20;
        addView(subMenuContainer, layoutParams);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        addView(labelView, layoutParams);
        resetIcon();
        // Builds the column from whatever items were set before inflation finished.
        rebuildItems();
    }

    public void setActionItems(List<ActionItem> actionItems) {
        // A null list gives a column that holds only the toggle.
        this.actionItems = actionItems;
        rebuildItems();
    }

    public void setAnimationTime(long millis) {
        // Read when each AnimatorSet is built, so it applies from the next toggle on.
        this.animationDuration = millis;
    }

    public void setOnActionItemSelectedListener(OnActionItemSelectedListener listener) {
        this.actionSelectedListener = listener;
    }

    public void setStateChangeListener(OnStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Posted so that the toggle and label have been measured and placed before their
            // positions are read.
            toggleButton.post(new Runnable() {
                @Override
                public void run() {
                    int location[] = new int[2];
                    toggleButton.getLocationInWindow(location);
                    LayoutParams layoutParams = (LayoutParams) labelView.getLayoutParams();
                    // The right margin centres the label over the toggle, and the bottom margin
                    // puts its bottom at the toggle's top; an 80 px label over a 96 px toggle at x
                    // 960 in a 1080 px view gets 1080 - 960 - 96 - (80 - 96) / 2 = 32.
                    layoutParams.setMargins(0, 0, getWidth() - location[0] - toggleButton.getWidth() - (labelView.getWidth() - toggleButton.getWidth()) / 2, getHeight() - location[1]);
                    labelView.setLayoutParams(layoutParams);
                    labelView.requestLayout();
                }
            });
        }
    }

    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor attaches it to the toggle.
     */
    private OnClickListener toggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!animating) {
                toggleMenu();
            }
        }
    };

    public static interface OnActionItemSelectedListener {
        public void onActionItemSelected(ActionItem action);
    }

    public static interface OnStateChangeListener {
        public void onMenuExpanded();

        public void onMenuCollapsed();
    }

    public static class ActionItem {
        /**
         * getActionId returns this id; createItemView reads the title and icon resource.
         */
        int actionId;
        String title;
        int iconRes;

        public ActionItem(int actionId, String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
            this.actionId = actionId;
        }

        public int getActionId() {
            return actionId;
        }
    }

    // Moves this view up while a Snackbar is shown below it
    public static class MoveUpwardBehaviour extends CoordinatorLayout.Behavior<View> {
        private static final boolean apiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            // Reacts only to Snackbar layouts, and only from Honeycomb on.
            return apiSupported && (dependency instanceof Snackbar.SnackbarLayout);
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            // Lifts the view by the visible height of the Snackbar: a 120 px bar fully shown
            // (translation 0) gives -120, and one still fully offset by 120 gives 0.
            float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            child.setTranslationY(translationY);
            // Returning true tells CoordinatorLayout that the child's position changed.
            return true;
        }
    }
}
