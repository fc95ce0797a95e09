/*
 * Shows command suggestions as title and description rows, each wired to a CommandClickListener
 * built from its holder and command. Row count and content come only from filteredCommands, which
 * starts empty, so no rows show until it is filled and the adapter is notified.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.adapter.CommandClickListener
import app.adapter.CommandViewHolder
import app.callback.SuggestionListener

import com.valnenor.android.R
import com.valnenor.android.network.model.Command

import kotlinx.android.synthetic.main.command_view_holder.view.*

import java.util.ArrayList

class CommandAdapter(
        val commands : ArrayList<Command>,
        val listener: SuggestionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val filteredCommands = ArrayList<Command>()

    override fun getItemCount(): Int {
        return filteredCommands.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.command_view_holder, parent, false)
        return CommandViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast is safe because onCreateViewHolder only ever makes a CommandViewHolder.
        val commandHolder = holder as CommandViewHolder
        val command = filteredCommands[position]


        // This is set on each bind so a recycled row always carries the command now at its
        // position.
        commandHolder.rowView.setOnClickListener(CommandClickListener(commandHolder, command))

        commandHolder.rowView.command_title.text = command.command
        commandHolder.rowView.command_description.text = command.description

    }


}
