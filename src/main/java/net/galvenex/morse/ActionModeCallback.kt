package net.galvenex.morse

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

// Refuses every action mode, so no cut/copy/paste menu opens on the Morse input
class ActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {}
}
