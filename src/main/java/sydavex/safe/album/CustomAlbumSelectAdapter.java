/*
 * Binds a list of Album objects to grid cells, each showing the album's name and its cover image,
 * which Glide loads center-cropped with a placeholder. getView reuses recycled cells through a
 * ViewHolder kept in the view's tag, and sets the thumbnail to the same square size on every bind.
 */
package sydavex.safe.album;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import sydavex.safe.R;

/*
An adapter used to load and bind albums to grid views

 */

public class CustomAlbumSelectAdapter extends CustomGenericAdapter<Album> {

    public CustomAlbumSelectAdapter(Context context, ArrayList<Album> arrayList) {
        super(context, arrayList);
    }

    /*
    Each item (ViewHolder) holds views to bind data in res/layout/grid_view_item_album_select.xml
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder mViewHolder = null;

        // A null convertView means there is no cell to recycle, so the layout is inflated once and
        // its child views are cached in a holder stored as the tag; recycled cells skip both the
        // inflation and the lookups.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_item_album_select, null);
            mViewHolder = new ViewHolder();
            mViewHolder.imageView = view.findViewById(R.id.image_view_album_image);
            mViewHolder.textView = view.findViewById(R.id.text_view_album_name);

            view.setTag(mViewHolder);

        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }

        // The size is set on every bind, not only after inflation, so recycled cells also get the
        // square size.
        mViewHolder.imageView.getLayoutParams().width = size;
        mViewHolder.imageView.getLayoutParams().height = size;

        mViewHolder.textView.setText(arrayList.get(position).name);

        // Glide cancels any earlier request on the same ImageView, so a recycled cell does not go
        // on to show the previous album's cover.
        Glide.with(context).load(arrayList.get(position).cover).placeholder(R.drawable.image_placeholder).centerCrop().into(mViewHolder.imageView);

        return view;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }
}
