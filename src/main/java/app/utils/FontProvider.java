/*
 * Lists the font names offered for text and turns a chosen name into a Typeface. The constructor
 * scans the fonts asset folder once. It keeps .ttf and .otf files in the order the asset list
 * gives, then appends the built-in families. getTypeface applies the same extension test to decide
 * whether a name is an asset file or a family name. It keeps each result in a map, so later calls
 * for that name reuse the same object.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fonts for the text editor: the files in assets/fonts, named by file name, followed by a few
 * system families. Typefaces are created once and cached.
 */
public class FontProvider {
    private static final String FONT_DIR = "fonts";
    private static final String[] SYSTEM_FAMILIES = {"sans-serif", "sans-serif-light",
            "sans-serif-condensed", "serif", "monospace", "casual", "cursive"};

    private final Context context;
    private final Map<String, Typeface> cache = new HashMap<String, Typeface>();
    private final List<String> names = new ArrayList<String>();

    public FontProvider(Context context) {
        this.context = context;
        try {
            String[] files = this.context.getAssets().list(FONT_DIR);
            if (files != null) {
                for (String file : files) {
                    // The test ignores case, so "Title.TTF" is kept, while the original spelling
                    // goes into the list because it is also the asset path.
                    String lower = file.toLowerCase();
                    if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                        names.add(file);
                    }
                }
            }
        } catch (IOException e) {
            // If listing fails, the list holds only the built-in families.
            e.printStackTrace();
        }
        for (String family : SYSTEM_FAMILIES) {
            names.add(family);
        }
    }

    public List<String> getFontNames() {
        // A copy, so callers cannot change the provider's own list.
        return new ArrayList<String>(names);
    }

    public Typeface getTypeface(String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            String lower = name.toLowerCase();
            if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_DIR + "/" + name);
            } else {
                typeface = Typeface.create(name, Typeface.NORMAL);
            }
            cache.put(name, typeface);
        }
        return typeface;
    }
}
