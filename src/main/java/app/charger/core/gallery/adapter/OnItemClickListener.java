/*
 * Click callback shared by the gallery adapters; it passes the tapped row's view and the item that
 * row shows.
 */
package app.charger.core.gallery.adapter;

import android.view.View;

public interface OnItemClickListener<T> {
    void onItemClick(View caller, T data);
}
