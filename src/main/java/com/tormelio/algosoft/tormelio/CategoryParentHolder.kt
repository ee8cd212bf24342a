package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Views of the category_parent row. container is the click target for the whole row.
 */
class CategoryParentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var txtTitle: TextView = itemView.findViewById(R.id.titleText) as TextView
    var container: RelativeLayout = itemView.findViewById(R.id.container) as RelativeLayout
    var titleImage: ImageView = itemView.findViewById(R.id.titleImage) as ImageView

}
