/*
 * Holds the shared-preference key names for the wave setting, the image preference and the gallery
 * image URI.
 */
package app.constants;

public class PrefKeys {

    public static String waveSettingKey = "wavesetting";
    public static String imagePreferenceKey = "imagePreferance";
    public static String galleryImgUriKey = "galleryImgUri";
}
