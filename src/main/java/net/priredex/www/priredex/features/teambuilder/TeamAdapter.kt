/*
 * Binds saved teams to cards that show a name, six sprite slots and an overflow menu. Each card
 * forwards taps to the callbacks passed to the constructor as an adapter position. Slot images
 * load through Glide, and each slot is squared once layout has given it a width.
 */
package net.priredex.www.priredex.features.teambuilder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.data.Team

/**
 * The adapter only reads teams, so the caller must notify it after changing that list.
 */
class TeamAdapter(
    private val teams: List<Team>,
    private val onClick: (Int) -> Unit,
    private val onRename: (Int) -> Unit,
    private val onDelete: (Int) -> Unit,
    private val onExport: (Int) -> Unit,
    private val onQrExport: (Int) -> Unit
) : RecyclerView.Adapter<TeamAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val teamName: TextView = view.findViewById(R.id.teamName)
        val menuBtn: ImageButton = view.findViewById(R.id.menuBtn)
        val clickArea: View = view.findViewById(R.id.teamClickArea)
        /**
         * The card always has six slots, whatever the team size, and onBindViewHolder fills them
         * by index.
         */
        val slots: List<ImageView> = listOf(
            view.findViewById(R.id.slot0),
            view.findViewById(R.id.slot1),
            view.findViewById(R.id.slot2),
            view.findViewById(R.id.slot3),
            view.findViewById(R.id.slot4),
            view.findViewById(R.id.slot5)
        )
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.teambuilder_item_team, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val team = teams[position]
        val context = holder.itemView.context

        holder.teamName.text = team.name

        // Bind all 6 slots
        holder.slots.forEachIndexed { index, imageView ->
            imageView.post {
                // Runs after layout through post, because width is still zero before the view is
                // measured. Setting height to width makes each slot square.
                val lp = imageView.layoutParams
                lp.height = imageView.width
                imageView.layoutParams = lp
            }
            // A slot shows a sprite only if the team has a member at that index with a non-empty
            // imageUrl. For a team of 4, slots 0 to 3 load and slots 4 and 5 are cleared.
            if (index < team.pokemon.size && team.pokemon[index].imageUrl.isNotEmpty()) {
                imageView.alpha = 1.0f
                Glide.with(context)
                    .load(team.pokemon[index].imageUrl)
                    .placeholder(R.drawable.ic_team_builder)
                    .into(imageView)
            } else {
                // Recycled holders are reused for other teams. Clearing the Glide request and the
                // drawable stops an earlier team's sprite, or a late load, from showing in an
                // empty slot.
                Glide.with(context).clear(imageView)
                imageView.setImageDrawable(null)
                imageView.alpha = 1.0f
            }
        }

        // Click to open team
        holder.clickArea.setOnClickListener { onClick(position) }

        // Menu
        holder.menuBtn.setOnClickListener { view ->
            val popup = PopupMenu(context, view)
            popup.inflate(R.menu.menu_team_item)
            // Each known menu id passes the bound position to its callback and returns true to
            // mark the click handled. Unknown ids return false.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_rename -> { onRename(position); true }
                    R.id.action_export -> { onExport(position); true }
                    R.id.action_export_qr -> { onQrExport(position); true }
                    R.id.action_delete -> { onDelete(position); true }
                    else -> false
                }
            }
            popup.show()
        }
    }

    override fun getItemCount() = teams.size
}
