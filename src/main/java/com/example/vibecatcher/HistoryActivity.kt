/*
 * Shows the saved prompts with copy, share and delete buttons on each row. The activity loads the
 * list once and gives that same mutable list to HistoryAdapter. A delete removes the prompt from
 * that list, writes the whole list back through PromptHistory.save and asks the activity to update
 * the empty-state view.
 */
package com.example.vibecatcher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar

class HistoryActivity : AppCompatActivity() {
    private lateinit var emptyStateView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        emptyStateView = findViewById(R.id.emptyStateView)
        // Loaded once, so prompts saved while this screen is open appear only after it is
        // recreated.
        val prompts = PromptHistory.load(this)
        findViewById<RecyclerView>(R.id.recyclerViewHistory).adapter = HistoryAdapter(this, prompts)
        updateEmptyState(prompts)
    }

    fun updateEmptyState(prompts: List<String>) {
        emptyStateView.visibility = if (prompts.isEmpty()) View.VISIBLE else View.GONE
    }
}

/**
 * Shares the activity's list rather than copying it, and uses the activity for system services,
 * for starting screens and for the empty-state update.
 */
class HistoryAdapter(private val activity: HistoryActivity, private val prompts: MutableList<String>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)) {}

    override fun getItemCount() = prompts.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val prompt = prompts[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.tvPromptText).text = prompt
        // Listeners are set anew on each bind, so they capture the prompt currently shown in this
        // row.
        view.findViewById<Button>(R.id.btnCopyPrompt).setOnClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("PromptLensPrompt", prompt))
            Toast.makeText(activity, "Prompt copied!", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<Button>(R.id.btnSharePrompt).setOnClickListener {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, prompt)
            }
            activity.startActivity(Intent.createChooser(sendIntent, "Share prompt"))
        }
        view.findViewById<Button>(R.id.btnDeletePrompt).setOnClickListener {
            // The position is read at click time because earlier deletes shift rows without
            // rebinding this one; after deleting row 0, the row bound at 2 sits at 1. NO_POSITION,
            // during a pending layout, is ignored.
            val index = holder.bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            prompts.removeAt(index)
            PromptHistory.save(activity, prompts)
            notifyItemRemoved(index)
            activity.updateEmptyState(prompts)
        }
    }
}
