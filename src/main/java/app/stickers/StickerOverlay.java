/*
 * A text editing dialog for a TextStickerView, built entirely in code over a translucent
 * full-screen window. addOverlayView loads the sticker's text, colour and font into the editor.
 * Swatch and font taps change only the editor. Done copies the chosen font to the sticker, passes
 * the sticker and the edited text to the listener, and dismisses the dialog. The colour is not
 * copied here: the editor field is static so the activity can read its text colour afterwards.
 * Each new overlay replaces that field with its own editor.
 */
package app.stickers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.FontArrayAdapter;
import app.utils.FontProvider;

import java.util.List;

/**
 * Full-screen text editor shown over the editor screen. It holds an EditText, a row of colour
 * swatches and a font list. Done applies the chosen font to the sticker, hands the text to the
 * listener and closes. The views are built in code.
 */
public class StickerOverlay extends Dialog {
    /** The editor field. The activity reads the chosen colour from it. */
    public static EditText editText;

    /**
     * The swatches appear left to right in this order.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, 0xFFFF9800,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF9C27B0, 0xFFE91E63, Color.GRAY};

    private final float density;
    /**
     * The sticker given to addOverlayView. It stays null until that call, and if Done runs first
     * the listener receives null.
     */
    private View currentView;
    /**
     * The font for this edit. It starts as the sticker's own font and is replaced by a font-list
     * tap. If it is null on Done, the sticker's font is left unchanged.
     */
    private Typeface typeface;
    private TextEditListener textEditListener;

    public StickerOverlay(Context context) {
        // The translucent theme lets the editor screen show through behind the root's
        // semi-transparent background.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xCC000000);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        TextView done = new TextView(context);
        done.setText("Done");
        done.setTextColor(Color.WHITE);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setPadding(pad, dp(8), pad, dp(8));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDone();
            }
        });
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneParams.gravity = Gravity.END;
        root.addView(done, doneParams);

        // Assigning the static field here means each newly built overlay takes the field over from
        // any earlier one.
        editText = new EditText(context);
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(Color.LTGRAY);
        editText.setHint("Enter text");
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        editText.setGravity(Gravity.CENTER);
        root.addView(editText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Colour swatches: a tap sets the editor's text colour.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout swatches = new LinearLayout(context);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        // The loop variable is final, so each swatch's listener captures its own colour.
        for (final int color : COLORS) {
            View swatch = new View(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            circle.setStroke(dp(2), Color.WHITE);
            swatch.setBackground(circle);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the editor's colour changes. The sticker gets its colour through the
                    // activity reading the editor after Done.
                    editText.setTextColor(color);
                }
            });
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(dp(36), dp(36));
            swatchParams.setMargins(dp(6), dp(12), dp(6), dp(12));
            swatches.addView(swatch, swatchParams);
        }
        scroll.addView(swatches);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Font list: a tap sets the editor's typeface, which Done copies to the sticker.
        final FontProvider fontProvider = new FontProvider(context);
        final List<String> fontNames = fontProvider.getFontNames();
        ListView fontList = new ListView(context);
        fontList.setBackgroundColor(Color.WHITE);
        fontList.setAdapter(new FontArrayAdapter(context, fontNames, fontProvider));
        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The font is looked up by the name at the tapped position, so the names list and
                // the adapter must stay in the same order.
                typeface = fontProvider.getTypeface(fontNames.get(position));
                editText.setTypeface(typeface);
            }
        });
        // A height of 0 with weight 1 gives the font list whatever height is left below the other
        // rows, and the list scrolls within that space.
        root.addView(fontList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sets the window itself to full size, because a dialog window otherwise sizes to its
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Shows the keyboard when the dialog opens and resizes the window around it, so the
        // weighted font list shrinks and the editor stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** Takes the TextStickerView to edit and loads its text, colour and font into the editor. */
    public void addOverlayView(View view) {
        currentView = view;
        // The cast throws ClassCastException for any other view type, so only text stickers may be
        // passed in.
        TextStickerView sticker = (TextStickerView) view;
        editText.setText(sticker.getText());
        // Puts the cursor at the end of the loaded text.
        editText.setSelection(editText.getText().length());
        // A colour of 0 means the sticker never had a colour chosen and draws white, so the editor
        // shows white as well.
        editText.setTextColor(sticker.color == 0 ? Color.WHITE : sticker.color);
        typeface = sticker.typeface;
        editText.setTypeface(typeface);
        editText.requestFocus();
    }

    public void setTextEditListener(TextEditListener textEditListener) {
        this.textEditListener = textEditListener;
    }

    private void onDone() {
        // A null typeface means no font was picked and the sticker had none, so the sticker is
        // left alone.
        if (currentView instanceof TextStickerView && typeface != null) {
            ((TextStickerView) currentView).setTypeface(typeface);
        }
        if (textEditListener != null) {
            // The listener receives the text exactly as typed, including empty text. The sticker's
            // text is not set here.
            textEditListener.onTextEdited(currentView, editText.getText().toString());
        }
        dismiss();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 36 dp at density 2.625 is 94.5, plus 0.5 gives 95 px.
        return (int) (value * density + 0.5f);
    }

    public interface TextEditListener {
        void onTextEdited(View currentView, String inputText);
    }
}
