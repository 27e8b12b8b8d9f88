// Stand-in for the Spotlight coach mark library's SpotlightView (com.wooplr:Spotlight, not served
// here). No animations: the animation setters are accepted and ignored.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

/**
 * A coach mark laid over the whole activity: the mask colour with a hole around the target, a ring
 * around the hole, and the heading and sub-heading above or below it. Dismissing it records its
 * usage id as true in the shared preferences file {@link #PREFERENCES_FILE}, and a usage id
 * recorded there is never shown again.
 */
public class SpotlightView extends FrameLayout {
    /** Preferences file of the shown usage ids. The app reads and clears the same file. */
    private static final String PREFERENCES_FILE = "coach_marks";

    private final SpotlightConfig config;
    private final View target;
    private final boolean showTargetArc;
    private final int targetPadding;
    private final String usageId;
    private final SpotlightListener listener;
    private final LinearLayout texts;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();
    private float centerX, centerY, radius;

    private SpotlightView(Builder builder) {
        super(builder.activity);
        config = builder.config;
        target = builder.target;
        showTargetArc = builder.showTargetArc;
        targetPadding = builder.targetPadding;
        usageId = builder.usageId;
        listener = builder.listener;
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        texts = new LinearLayout(builder.activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, padding, padding, padding);
        texts.addView(textView(builder.headingTvText, config.headingTvColor, config.headingTvSize));
        texts.addView(textView(builder.subHeadingTvText, config.subHeadingTvColor, config.subHeadingTvSize));
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView textView(String text, int color, int size) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(size);
        return textView;
    }

    /**
     * Places the hole around the target and the texts on the side of it with more room.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] own = new int[2], position = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(position);
        centerX = position[0] - own[0] + target.getWidth() / 2f;
        centerY = position[1] - own[1] + target.getHeight() / 2f;
        radius = (float) Math.hypot(target.getWidth(), target.getHeight()) / 2 + targetPadding / 2f;
        mask.reset();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addCircle(centerX, centerY, radius, Path.Direction.CW);
        float y = centerY < getHeight() / 2f ? centerY + radius : centerY - radius - texts.getHeight();
        texts.setTranslationY(Math.max(0, Math.min(y, getHeight() - texts.getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(config.maskColor);
        canvas.drawPath(mask, paint);
        if (showTargetArc) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(config.lineAndArcColor);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    /**
     * Takes every touch, so nothing under the mask reacts; lifting the finger dismisses the mark
     * when dismiss on touch is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && config.dismissOnTouch) {
            dismiss();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || !config.dismissOnBackpress) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        getContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(usageId, true).apply();
        if (config.performClick) {
            target.performClick();
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    /**
     * Collects one coach mark's settings; show() puts it on screen unless its usage id has been
     * recorded as shown.
     */
    public static class Builder {
        private final Activity activity;
        private SpotlightConfig config = new SpotlightConfig();
        private String headingTvText, subHeadingTvText, usageId;
        private View target;
        private boolean showTargetArc = true;
        private int targetPadding;
        private SpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Uses the given config itself, not a copy: the setters below write into it. */
        public Builder setConfiguration(SpotlightConfig config) {
            this.config = config;
            return this;
        }

        public Builder introAnimationDuration(long duration) {
            return this;
        }

        public Builder enableRevealAnimation(boolean enable) {
            return this;
        }

        public Builder lineAnimDuration(long duration) {
            return this;
        }

        public Builder fadeinTextDuration(long duration) {
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            config.performClick = performClick;
            return this;
        }

        public Builder maskColor(int color) {
            config.maskColor = color;
            return this;
        }

        public Builder lineAndArcColor(int color) {
            config.lineAndArcColor = color;
            return this;
        }

        public Builder headingTvColor(int color) {
            config.headingTvColor = color;
            return this;
        }

        /** @param size size in sp */
        public Builder headingTvSize(int size) {
            config.headingTvSize = size;
            return this;
        }

        public Builder headingTvText(String text) {
            headingTvText = text;
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            config.subHeadingTvColor = color;
            return this;
        }

        /** @param size size in sp */
        public Builder subHeadingTvSize(int size) {
            config.subHeadingTvSize = size;
            return this;
        }

        public Builder subHeadingTvText(String text) {
            subHeadingTvText = text;
            return this;
        }

        public Builder dismissOnTouch(boolean dismiss) {
            config.dismissOnTouch = dismiss;
            return this;
        }

        public Builder dismissOnBackPress(boolean dismiss) {
            config.dismissOnBackpress = dismiss;
            return this;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        /** @param padding pixels; half of it widens the hole's radius beyond the target's corners */
        public Builder targetPadding(int padding) {
            targetPadding = padding;
            return this;
        }

        public Builder showTargetArc(boolean show) {
            showTargetArc = show;
            return this;
        }

        public Builder usageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public Builder setListener(SpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // shown once: not when recorded, nor while the same mark is still on screen
            if (activity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).getBoolean(usageId, false)
                    || decor.findViewWithTag(usageId) != null) {
                return;
            }
            SpotlightView view = new SpotlightView(this);
            view.setTag(usageId);
            decor.addView(view,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            view.requestFocus();
        }
    }
}
