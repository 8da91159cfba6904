/*
 * Fills a list with font names and draws each name in its own typeface, which the FontProvider
 * looks up by that name. Each row uses the platform's single-line list layout. A holder stored in
 * the view's tag lets reused rows skip findViewById.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.utils.FontProvider;

import java.util.List;

public class FontArrayAdapter extends ArrayAdapter<String> {
    public final LayoutInflater inflater;
    public final FontProvider fontProvider;

    public FontArrayAdapter(Context context, List<String> items, FontProvider fontProvider) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
        this.fontProvider = fontProvider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

            holder = new FontViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FontViewHolder) convertView.getTag();
        }

        String item = this.getItem(position);
        holder.textView.setTypeface(fontProvider.getTypeface(item));
        holder.textView.setText(item);

        return convertView;
    }

    public static class FontViewHolder {
        public TextView textView;
        public FontViewHolder(View view) {
            this.textView = view.findViewById(android.R.id.text1);
            // The text colour is set once here, since reused rows keep it.
            this.textView.setTextColor(Color.BLACK);

        }
    }
}
