/*
 * Builds an OK button above a three-column grid and fills the grid with the paths of the images
 * whose folder name equals the "album" extra, newest first. Taps toggle selection within a limit.
 * The adapter, the tap handler and the OK handler all share the images list, and its isSelected
 * flags are the only record of what is chosen. OK returns the chosen images as the "images" extra,
 * with RESULT_OK when there are any and RESULT_CANCELED otherwise.
 */
package sydavex.safe.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/*
The images of one folder: a tap selects or unselects one, up to the limit; OK returns the
selected ones as "images" (none selected: cancelled).

 */

public class ImageSelectActivity extends AppCompatActivity {
    private final ArrayList<Image> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "limit" extra, at most 20 images can be selected.
        int limit = getIntent().getIntExtra("limit", 20);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText("OK");
        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        layout.addView(done);
        layout.addView(gridView);
        setContentView(layout);

        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{getIntent().getStringExtra("album")},
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(new Image(cursor.getString(0), false));
            }
        }

        CustomImageSelectAdapter adapter = new CustomImageSelectAdapter(this, images);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Image image = images.get(position);
            // Only new selections are capped. With a limit of 2 and two images chosen, a tap on a
            // third shows the toast and changes nothing. A tap on an image that is already chosen
            // still unselects it.
            if (!image.isSelected && selected().size() >= limit) {
                Toast.makeText(this, "Limit " + limit + " images", Toast.LENGTH_SHORT).show();
                return;
            }
            image.isSelected = !image.isSelected;
            adapter.notifyDataSetChanged();
        });

        done.setOnClickListener(v -> {
            ArrayList<Image> chosen = selected();
            // A data Intent goes back even when the list is empty, so the folder screen, which
            // hands on any result that carries data, still closes.
            setResult(chosen.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putParcelableArrayListExtra("images", chosen));
            finish();
        });
    }

    /**
     * Recounts the flags on every call, in grid order, so the limit check and the result always
     * match the current taps.
     */
    private ArrayList<Image> selected() {
        ArrayList<Image> chosen = new ArrayList<>();
        for (Image image : images) {
            if (image.isSelected) {
                chosen.add(image);
            }
        }
        return chosen;
    }
}
