/*
 * Fills a grid with menu cells, each showing a drawable found by name and a label taken from a
 * cmenu entry. Tapping a cell's image loads the activity class named by umum.namapackage plus the
 * entry's intent field and passes the entry's name, html, refresh and versi as extras. Before
 * starting that activity, it pushes a pageintent with the same html, reload flag and version onto
 * umum.listintent.
 */
package sydavex.safe

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList

import sydavex.safe.obj.cmenu
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

open class menuadapter(context: Context, menusList: ArrayList<cmenu>) :
    BaseAdapter() {

    /**
     * Holds the intent from the most recent tap and is overwritten by each tap.
     */
    var aintent : Intent? = null

    var menusList = ArrayList<cmenu>()

    var context: Context?

    init {
        this.context = context
        this.menusList = menusList
    }

    override fun getCount(): Int {
        return menusList.size
    }

    override fun getItem(position: Int): Any {
        return menusList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val menus = this.menusList[position]

        val inflater = context!!
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // convertView is never reused, so every call inflates a new cell.
        val newview: View = inflater.inflate(R.layout.menugrid, null)

        newview.findViewById<ImageView>(R.id.imgMenu).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // With umum.namapackage "a.b" and intent "Page", the class a.b.Page is loaded.
                // Class.forName throws ClassNotFoundException when no such class exists.
                aintent = Intent(context, Class.forName(umum.namapackage+"."+menus.intent))
                aintent!!.putExtra("name", menus.name!!)
                aintent!!.putExtra("html", menus.ahtml!!)
                aintent!!.putExtra("refresh", menus.refresh!!)
                aintent!!.putExtra("versi", menus.versi!!)
                // the page that opens reads its html from the top of the page stack
                umum.listintent.add(pageintent().apply { pagehtml = menus.ahtml!!; isreload = menus.refresh!!; versi = menus.versi!! })
                // The pageintent is pushed before startActivity, so the new page finds its entry
                // already on top of the stack.
                context!!.startActivity(aintent)
            }

        })
        val imageId: Int = getImageId(context!!, menus.image!!)
        newview.findViewById<ImageView>(R.id.imgMenu).setImageResource(imageId)
        newview.findViewById<TextView>(R.id.tvName).setText(menus.name!!)

        return newview
    }

    fun getImageId(context: Context, imageName: String): Int {
        // Looks the name up as "drawable/name" in the app's own package. getIdentifier returns 0
        // when no drawable has that name.
        return context.resources.getIdentifier("drawable/$imageName", null, context.packageName)
    }
}
