/*
 * Supplies rows for the fixed genre names in GenreList.genres, one row per name, each with a
 * capitalized title in a bold asset font and a colored icon picked by position. getView inflates a
 * row only when no recycled view is offered, keeps its child views in a GenreViewHolder stored as
 * the view's tag, and reuses that holder on later calls, while genreIconFor maps each position to
 * a drawable.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatec.freemusicfinder.R;

import utils.GenreList;

public class GenreAdapter extends BaseAdapter {

    private Context context;
    private String[] genreNames;
    private Typeface typeface;

    public GenreAdapter(Context context) {
        this.context = context;
        genreNames = GenreList.genres;
        // Loaded once here and applied only when a row is first inflated, so recycled rows keep
        // the font without reloading the asset.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/RalewayBold.ttf");
    }

    @Override
    public int getCount() {
        return genreNames.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns a fixed color for positions 0 to 11. Beyond that, within the list, multiples of 3
     * get blue, other even positions get purple light and odd ones get yellow, so 12 is blue, 13
     * yellow and 14 purple light. Positions past the list's end alternate blue and purple light by
     * parity.
     */
    private int genreIconFor(int position) {
        if (position < genreNames.length) {
            switch (position) {
                case 0: return R.drawable.icon_genre_blue;
                case 1: return R.drawable.icon_genre_blue_light;
                case 2: return R.drawable.icon_genre_rose;
                case 3: return R.drawable.icon_genre_red;
                case 4: return R.drawable.icon_genre_red_light;
                case 5: return R.drawable.icon_genre_yellow;
                case 6: return R.drawable.icon_genre_green_light;
                case 7: return R.drawable.icon_genre_purple_light;
                case 8: return R.drawable.icon_genre_blue;
                case 9: return R.drawable.icon_genre_yellow;
                case 10: return R.drawable.icon_genre_red;
                case 11: return R.drawable.icon_genre_blue_light;
                default: return (position % 3 == 0) ? R.drawable.icon_genre_blue : ((position % 2 == 0) ? R.drawable.icon_genre_purple_light : R.drawable.icon_genre_yellow);
            }
        }
        return (position % 2 == 0) ? R.drawable.icon_genre_blue : R.drawable.icon_genre_purple_light;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.style_item_layout, parent, false);
            final GenreViewHolder viewHolder = new GenreViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.styleTitle);
            viewHolder.titleView.setTypeface(typeface);
            viewHolder.icon = convertView.findViewById(R.id.genreImage);
            convertView.setTag(viewHolder);
        }
        GenreViewHolder holder = (GenreViewHolder) convertView.getTag();
        // Capitalizes only the first letter, so "rock" shows as "Rock"; an empty genre name would
        // make substring(0, 1) throw.
        String title = genreNames[position].substring(0, 1).toUpperCase() + genreNames[position].substring(1);
        holder.titleView.setText(title);
        holder.icon.setImageResource(genreIconFor(position));

        return convertView;
    }

    static class GenreViewHolder {
        ImageView icon;
        TextView titleView;
    }
}
