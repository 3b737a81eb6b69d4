/*
 * Runs the contextual action bar for the recordings list. Creating the mode inflates the action
 * menu, each known item is forwarded to the matching RecordingsFragment method, and ending the
 * mode resets the host controller and then clears the fragment's action-mode state. It holds only
 * the two collaborators passed to its constructor.
 */
package polis.app.callrecorder.recordings;

import android.view.Menu;
import android.view.MenuItem;

import polis.app.callrecorder.R;

public class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {
    RecordingsFragment listFragment;
    ActionModeController actionModeHost;
    ActionModeCallback(RecordingsFragment listFragment, ActionModeController actionModeHost) {
        this.listFragment = listFragment;
        this.actionModeHost = actionModeHost;
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

        // Returning false tells the framework the menu was not changed in this step.
        return false;
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_share:
                this.listFragment.shareSelected();
                break;

            case R.id.menu_select_all:
                this.listFragment.selectAll();
                break;

            case R.id.menu_lock:
                this.listFragment.toggleLockSelected();
                break;

            case R.id.menu_delete:
                this.listFragment.deleteSelected();
                break;

            default:
                // Unknown items return false, so the click is left unhandled.
                return false;
        }

        // Returning true marks the click as handled. The mode itself is not finished here.
        return true;
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        // The controller is reset first, then the fragment clears its own action-mode state.
        this.actionModeHost.reset();
        this.listFragment.clearActionMode();
    }
}
