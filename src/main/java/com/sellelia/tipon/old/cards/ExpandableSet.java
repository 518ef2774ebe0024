/*
 * Animates a child view open and shut by driving its layout height, and toggles it when a chosen
 * view is clicked. The constructor hooks a one-time pre-draw listener that hides the child,
 * measures its natural height and builds the expand animator, so expand() works only after the
 * child's first pre-draw pass. A click chooses between expand() and collapse() from the child's
 * current visibility, then swaps the optional icon and reports the parent's id to the
 * onClickExpandable callback. Each collapse builds a fresh animator starting from the child's
 * height on screen.
 */
package com.sellelia.tipon.old.cards;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.sellelia.tipon.R;

public class ExpandableSet {

    //VIEW PARENT
    private View parent;
    //VIEW CHILD
    private View child;
    //ANIMATOR EXPAND
    private ValueAnimator expandAnimator;
    //ANIMATOR COLLAPSE
    private ValueAnimator collapseAnimator;
    //ON COLLAPSE
    private boolean collapse;
    //ON EXPAND
    private boolean expand;
    //EXPAND DISABLED
    private boolean nullExpand;

    //CALLBACK EXPANDABLE
    private onClickExpandable onClickExpandable;

    /**
     * This listener removes itself on its first call, so the hide-and-measure work runs once per
     * instance.
     */
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener;

    //VIEW TO CLICK TO EXPAND
    private View viewToClickToExpand;

    /**
     * The icon is optional: when it is unset, the icon updates in the click listener throw and the
     * empty catch blocks skip them.
     */
    private ImageView ivExpandableIcon;

    public ExpandableSet(View parent, View child){
        this.parent = parent;
        this.child = child;
        this.collapse = false;
        this.expand = false;
        this.nullExpand = false;

        // Hides the child on first draw and measures its full height for the expand animation
        onPreDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        child.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Hiding the child here, before the first frame, makes every set start
                        // collapsed whatever the layout declares.
                        child.setVisibility(View.GONE);

                        // Size 0 with UNSPECIFIED in both directions lets the child report its
                        // natural size instead of one bounded by its parent. That measured height
                        // is the target the expand animation grows to.
                        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                                0,
                                View.MeasureSpec.UNSPECIFIED);

                        final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                                0,
                                View.MeasureSpec.UNSPECIFIED);

                        child.measure(widthSpec, heightSpec);
                        // The animator is built only here because getMeasuredHeight has a value
                        // only after the measure call above.
                        expandAnimator = createExpandAnimator();
                        return true;
                    }
                };
        this.child.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    }

    //-----------------------------------
    //SET AND GETTER
    public View getParent() {
        return parent;
    }
    public void setParent(View parent) {
        this.parent = parent;
    }
    public View getChild() {
        return child;
    }
    /**
     * This only swaps the field. The pre-draw listener still acts on the view passed to the
     * constructor, while the animators and the click listener use the new one.
     */
    public void setChild(View child) {
        this.child = child;
    }
    public boolean isNullExpand() {
        return nullExpand;
    }
    /**
     * Setting this blocks only expanding by click: expand() called directly still runs, and
     * collapsing by click still works.
     */
    public void setNullExpand(boolean nullExpand) {
        this.nullExpand = nullExpand;
    }
    public void setOnClickExpandable(onClickExpandable onClickExpandable) {
        this.onClickExpandable = onClickExpandable;
    }
    public ViewTreeObserver.OnPreDrawListener getOnPreDrawListener() {
        return onPreDrawListener;
    }
    public void setOnPreDrawListener(ViewTreeObserver.OnPreDrawListener onPreDrawListener) {
        this.onPreDrawListener = onPreDrawListener;
    }
    public ValueAnimator getExpandAnimator() {
        return expandAnimator;
    }
    public void setExpandAnimator(ValueAnimator expandAnimator) {
        this.expandAnimator = expandAnimator;
    }

    public View getViewToClickToExpand() {
        return viewToClickToExpand;
    }

    public void setViewToClickToExpand(View viewToClickToExpand) {
        // Passing null clears the field but leaves any listener already set on the previous view
        // in place.
        if(viewToClickToExpand != null) {
            this.viewToClickToExpand = viewToClickToExpand;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The direction comes from the child's visibility, not from the expand and
                    // collapse flags, so it follows what is actually shown.
                    if (child.getVisibility() == View.GONE) {
                        // With nullExpand set, a click on a collapsed child does nothing: no
                        // animation, no callback and no icon change.
                        if (!nullExpand) {
                            expand();
                            if (onClickExpandable != null) onClickExpandable.onExpand(parent.getId());

                            try {
                                ivExpandableIcon.setImageResource(R.drawable.ic_expandable_true);
                            } catch (Exception e) { }
                        }
                    } else {
                        collapse();
                        if (onClickExpandable != null) onClickExpandable.onCollapse(parent.getId());

                        try {
                            ivExpandableIcon.setImageResource(R.drawable.ic_expand_friend);
                        } catch (Exception e) { }
                    }
                }
            };
            this.viewToClickToExpand.setOnClickListener(onClickListener);
        } else {
            this.viewToClickToExpand = null;
        }
    }

    /**
     * Creates an {@link android.animation.ValueAnimator}
     * for expanding a {@link android.view.View}.
     *
     */
    private ValueAnimator createExpandAnimator() {
        // The animator runs from 0 up to the measured height. With a measured height of 240, each
        // update sets the layout height to a value from 0 to 240, and it stays fixed at 240 rather
        // than wrap_content afterwards.
        ValueAnimator animator = ValueAnimator.ofInt(0, this.child.getMeasuredHeight());

        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Update Height
                int value = (Integer) animation.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                layoutParams.height = value;
                child.setLayoutParams(layoutParams);
            }
        };

        animator.addUpdateListener(updateListener);
        return animator;
    }
    /**
     * Creates an {@link android.animation.ValueAnimator}
     * for collapsing a {@link android.view.View}.
     */
    private ValueAnimator createCollapseAnimator() {
        // This starts from getHeight, the size now laid out, so a collapse after a full 240-pixel
        // expand animates from 240 down to 0.
        final int finalHeight = this.child.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(finalHeight, 0);

        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Update Height
                int value = (Integer) animation.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                layoutParams.height = value;
                child.setLayoutParams(layoutParams);
            }
        };

        animator.addUpdateListener(updateListener);
        return animator;
    }
    /**
     * expand the instance
     */
    public void expand(){
        this.expand = true;
        this.collapse = false;
        // The child is made visible before the animator starts so the growing heights are drawn.
        // The one animator built at pre-draw time is reused on every expand.
        this.child.setVisibility(View.VISIBLE);
        this.expandAnimator.start();
    }
    /**
     * collapse the instance
     */
    public void collapse(){
        this.collapse = true;
        this.expand = false;
        // A new animator is built for each collapse because the start height can differ each time.
        this.collapseAnimator = createCollapseAnimator();
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The child turns GONE only once the shrink has finished, so it stays visible
                // while it animates. The click listener reads this state to pick the next
                // direction.
                child.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
        collapseAnimator.addListener(listener);

        this.collapseAnimator.start();
    }
    public ImageView getIvExpandableIcon() {
        return ivExpandableIcon;
    }
    public void setIvExpandableIcon(ImageView ivExpandableIcon) {
        this.ivExpandableIcon = ivExpandableIcon;
    }
    public boolean isCollapse() {
        return collapse;
    }
    public boolean isExpand() {
        return expand;
    }
}
