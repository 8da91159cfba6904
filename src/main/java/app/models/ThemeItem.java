/*
 * Plain value holder for one theme entry, filled through the constructor. The fields are public
 * and not final, so callers can still change them. Only the animation name and the scale mode have
 * getters.
 */
package app.models;

/**
 * One entry of assets/themes.json: the thumbnail drawable id, the scale mode ("wrap" fits the
 * animation, anything else crops) and the Lottie asset name without ".json".
 */
public class ThemeItem {
    public int thumb;
    public String scaleMode;
    public String animationName;

    public ThemeItem(int thumb, String scaleMode, String animationName) {
        this.thumb = thumb;
        this.scaleMode = scaleMode;
        this.animationName = animationName;
    }

    public String getAnimationName() {
        return animationName;
    }

    public String getScaleMode() {
        return scaleMode;
    }
}
