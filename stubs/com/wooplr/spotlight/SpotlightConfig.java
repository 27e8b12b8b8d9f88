// Stand-in for the Spotlight library's SpotlightConfig (com.wooplr:Spotlight, not served here).
package com.wooplr.spotlight;

/**
 * Colours, text sizes and dismissal settings that several coach marks can share.
 */
public class SpotlightConfig {
    int maskColor, headingTvColor, subHeadingTvColor, lineAndArcColor, headingTvSize, subHeadingTvSize;
    boolean dismissOnTouch, dismissOnBackpress, performClick;

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setHeadingTvColor(int headingTvColor) {
        this.headingTvColor = headingTvColor;
    }

    public void setSubHeadingTvColor(int subHeadingTvColor) {
        this.subHeadingTvColor = subHeadingTvColor;
    }

    public void setLineAndArcColor(int lineAndArcColor) {
        this.lineAndArcColor = lineAndArcColor;
    }

    /** @param headingTvSize size in sp */
    public void setHeadingTvSize(int headingTvSize) {
        this.headingTvSize = headingTvSize;
    }

    /** @param subHeadingTvSize size in sp */
    public void setSubHeadingTvSize(int subHeadingTvSize) {
        this.subHeadingTvSize = subHeadingTvSize;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setDismissOnBackpress(boolean dismissOnBackpress) {
        this.dismissOnBackpress = dismissOnBackpress;
    }

    /** @param performClick whether dismissing the mark also clicks its target */
    public void setPerformClick(boolean performClick) {
        this.performClick = performClick;
    }
}
