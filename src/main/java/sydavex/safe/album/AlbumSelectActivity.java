package sydavex.safe.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/*
Lists the folders of the device's images; a tap opens that folder's images. What is chosen there
goes back as "images" to whoever started this screen.

 */

public class AlbumSelectActivity extends AppCompatActivity {
    static final int REQUEST_IMAGES = 2001;

    private final ArrayList<Album> albums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        setContentView(gridView);

        ArrayList<String> names = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (!names.contains(name)) {
                    names.add(name);
                    albums.add(new Album(name, cursor.getString(1)));
                }
            }
        }

        gridView.setAdapter(new CustomAlbumSelectAdapter(this, albums));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ImageSelectActivity.class);
            intent.putExtra("album", albums.get(position).name);
            intent.putExtra("limit", getIntent().getIntExtra("limit", 20));
            startActivityForResult(intent, REQUEST_IMAGES);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back on the image screen brings no data and stays here; its OK is handed on
        if (requestCode == REQUEST_IMAGES && data != null) {
            setResult(resultCode, data);
            finish();
        }
    }
}
