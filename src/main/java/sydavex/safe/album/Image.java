/*
 * Carries one image's file path and its selected flag, and can be written to a Parcel so that a
 * list of them travels in an Intent extra from one screen to another.
 */
package sydavex.safe.album;

import android.os.Parcel;
import android.os.Parcelable;

/*
One of the device's images, handed back to the page that asked for them

 */

public class Image implements Parcelable {
    public final String path;
    public boolean isSelected;

    public Image(String path, boolean isSelected) {
        this.path = path;
        this.isSelected = isSelected;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: the path first, then one byte in
     * which any nonzero value means selected.
     */
    protected Image(Parcel in) {
        path = in.readString();
        isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
