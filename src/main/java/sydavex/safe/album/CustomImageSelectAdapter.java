/*
 * Binds a list of Image objects to square grid cells, loading each image's path with Glide and
 * placing a second view over it to show selection. getView reuses recycled cells through a
 * ViewHolder kept in the view's tag, sizes both the image and the overlay on every bind, and shows
 * each item's isSelected flag.
 */
package sydavex.safe.album;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import sydavex.safe.R;

/*
An adapter used to load and bind images to grid views

 */

public class CustomImageSelectAdapter extends CustomGenericAdapter<Image> {

    public CustomImageSelectAdapter(Context context, ArrayList<Image> arrayList) {
        super(context, arrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder mViewHolder = null;

        // Inflation and the view lookups happen only when there is no cell to recycle; later binds
        // read the cached holder from the tag.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_item_image_select, null);
            mViewHolder = new ViewHolder();
            mViewHolder.imageView = view.findViewById(R.id.image_view_image_select);
            mViewHolder.view = view.findViewById(R.id.view_alpha);

            view.setTag(mViewHolder);

        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }

        mViewHolder.imageView.getLayoutParams().width = size;
        mViewHolder.imageView.getLayoutParams().height = size;
        // The overlay is given the image's size so that dimming covers the whole thumbnail.
        mViewHolder.view.getLayoutParams().width = size;
        mViewHolder.view.getLayoutParams().height = size;

        /*
        Dims the item and shows a check mark if it has been selected
         */
        if (arrayList.get(position).isSelected) {
            // An alpha of 0.5 on the overlay half-dims the cell. The cast on the next line assumes
            // the inflated root is a FrameLayout; any other root type throws a ClassCastException.
            mViewHolder.view.setAlpha(0.5f);
            ((FrameLayout) view).setForeground(context.getResources().getDrawable(R.mipmap.ic_done_white));
        } else {
            // Both the alpha and the foreground are reset here, because a recycled cell may still
            // show the dimming and check mark of a previously selected item.
            mViewHolder.view.setAlpha(0f);
            ((FrameLayout) view).setForeground(null);
        }

        Glide.with(context).load(arrayList.get(position).path).placeholder(R.drawable.image_placeholder).into(mViewHolder.imageView);

        return view;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public View view;
    }
}
