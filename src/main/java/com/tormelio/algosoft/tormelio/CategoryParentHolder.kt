/*
 * Holds the title text, clickable container and image of one category_parent row, found once so
 * that binding does not search the view again.
 */
package com.tormelio.algosoft.tormelio

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

class CategoryParentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var txtTitle: TextView = itemView.findViewById(R.id.titleText)
    var container: RelativeLayout = itemView.findViewById(R.id.container)
    var titleImage: ImageView = itemView.findViewById(R.id.titleImage)

}
