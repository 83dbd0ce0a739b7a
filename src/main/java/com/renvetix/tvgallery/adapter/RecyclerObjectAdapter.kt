/*
 * Adds position-based object lookup to RecyclerView adapters so that wrapping adapters can fetch
 * items.
 */
package com.renvetix.tvgallery.adapter

import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerObjectAdapter<V : RecyclerView.ViewHolder>: RecyclerView.Adapter<V>() {

    abstract fun getObject(position: Int): Any?
}
