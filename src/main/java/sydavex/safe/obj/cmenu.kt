/*
 * Holds one menu entry as six nullable strings and implements Parcelable, so CREATOR can rebuild
 * it from a Parcel.
 */
package sydavex.safe.obj

import android.os.Parcel
import android.os.Parcelable

class cmenu() :  Parcelable {
    var name: String? = null
    var image: String? = null
    var intent: String? = null
    var  ahtml: String? = null
    /**
     * The default is the string "false", not a Boolean; a null written to the parcel comes back as
     * null.
     */
    var  refresh: String? = "false"
    var  versi: String? = ""
    /**
     * Reads the fields in the same order that writeToParcel writes them; reordering either side
     * would put each value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        image =parcel. readString()
        intent=parcel. readString()
        ahtml=parcel. readString()
        refresh=parcel. readString()
        versi=parcel. readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(image)
        parcel.writeString(intent)
        parcel.writeString(ahtml)
        parcel.writeString(refresh)
        parcel.writeString(versi)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<cmenu> {
        override fun createFromParcel(parcel: Parcel): cmenu {
            return cmenu(parcel)
        }

        override fun newArray(size: Int): Array<cmenu?> {
            return arrayOfNulls(size)
        }
    }


}
