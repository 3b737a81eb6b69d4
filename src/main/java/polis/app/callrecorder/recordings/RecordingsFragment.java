package polis.app.callrecorder.recordings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

public class RecordingsFragment extends Fragment {
    private static final String LOG_TAG = "RecordingsFragment";

    ActionModeController adapter;
    private SwipeRefreshLayout refreshLayout;
    // flag indicates current search mode
    private boolean searchActive = false;
    // Snackbar to dismiss on item deleted
    private static Snackbar undoSnackbar = null;


    RecyclerView recordList;
    List<Recording> recordings = new ArrayList<>();
    AppSettings settings;
    List<Recording> deletedItems = new ArrayList<>(); //keeps list of deleted items
    ArrayList<Integer> deletedPositions = new ArrayList<>(); // list keeps deleted items positions
    /**
     * Static, so one action mode reference is shared by all instances of this fragment;
     * clearActionMode resets it.
     */
    private static android.support.v7.view.ActionMode actionMode = null; // ActionMode for swipe_container list


    /**
     * Extracts and returns file extension of the given file.
     */
    private String getExtension(java.io.File file) {
        String fileName = file.getName();
        String extension;
        try {
            // The extension keeps its leading dot. Example: "call.amr" gives ".amr". With no dot,
            // lastIndexOf returns -1, substring throws, and "" is returned.
            extension = fileName.substring(fileName.lastIndexOf("."));
        } catch (Exception ex) {
            return "";
        }
        return extension;
    }

    /**
     * Callback to delete uncommited items
     */
    private boolean onRecordListTouch(View view, MotionEvent motionEvent) {
        // Any touch on the list finalizes pending deletions; returning false lets the list still
        // handle the touch.
        commitPendingDeletes();
        return false;
    }

    /**
     * Update recordings list reading database
     */
    private void refreshList() {
        if (isAdded()) {
            RecordingDatabase db = new RecordingDatabase(getContext());
            recordings.clear();
            recordings.addAll(db.getAllRecordings());
            db.close();
            AppLog.log(LOG_TAG, "list updated!!!");
        }
    }

    /**
     * Remove files from list and from storage that are marked as deleted
     */
    private void purgeDeleted() {
        RecordingDatabase db = new RecordingDatabase(getContext());
        for (Recording item : deletedItems) {
            // Each file and its database row are removed in their own try block, so one failure
            // does not stop the rest.
            try {
                //remove from storage
                java.io.File file = new java.io.File(item.getPath());
                file.delete();
                //remove from database
                db.deleteRecording(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.close();

        dismissUndoSnackbar();
        // Both lists are cleared together so that items and positions stay paired.
        deletedItems.clear();
        deletedPositions.clear();

    }

    private boolean onSearchClosed() {
        searchActive = false;
        return false;
    }

    private void onRefresh() {
        // No reload while items are selected or a search is shown, since reloading replaces the
        // list those selections and results depend on.
        if (actionMode != null || searchActive) {
            refreshLayout.setRefreshing(false);
        } else {
            refreshList();
            adapter.notifyDataSetChanged();
            // Stop animation (This will be after 1 second)
            // Keeps the refresh animation visible for one second after the reload.
            new Handler().postDelayed(() -> {
                stopRefreshing();
            }, 1000);
        }
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private static void onUndoClicked(View view) {
        // undo itself is performed by the Snackbar dismiss callback
    }

    private void playRecording(int position) {
        // store file Uri in Intent and start player Activity
        java.io.File file = new java.io.File(recordings.get(position).getPath());
        Intent playIntent = new Intent(getContext(), Player.class);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From API level 23 the file is passed as a FileProvider content URI with temporary read
        // permission; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String providerPath = getActivity().getPackageName() + ".fileprovider";
            playIntent.putExtra("play_Uri", FileProvider.getUriForFile(getContext(), providerPath, file).toString());
            playIntent.putExtra("file_Name", file.getName());
        } else {
            playIntent.putExtra("play_Uri", Uri.fromFile(file).toString());
            playIntent.putExtra("file_Name", file.getName());
        }
        getContext().startActivity(playIntent);
    }

    private void openWithExternalApp(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        //Open file with external media player
        java.io.File file = new java.io.File(recordings.get(position).getPath());
        // The extension here has no dot. Example: "call.amr" gives "amr". A name without a dot
        // yields the whole name.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        // The MIME type is null when the extension is not known to MimeTypeMap.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            Intent playIntent = new Intent();
            playIntent.setAction(android.content.Intent.ACTION_VIEW);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String providerPath = "polis.app.callrecorder.fileprovider";
                playIntent.setDataAndType(FileProvider.getUriForFile(getContext(), providerPath, file), mime);
            } else {
                playIntent.setDataAndType(Uri.fromFile(file), mime);
            }
            getContext().startActivity(playIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_player_app_found, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            AppLog.log(LOG_TAG, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        // read settings
        settings = AppSettings.getInstance();
        settings.init(getContext());

        //read list of record files
        refreshList();

        recordList = (RecyclerView) view.findViewById(R.id.recordList);
        registerForContextMenu(recordList);

        // instantiate adapter
        adapter = new ActionModeController(RecordingsFragment.this, getContext(), recordings);

        // instantiate layout manager
        LinearLayoutManager mng = new LinearLayoutManager(getContext());

        //initialize the list's view
        recordList.setLayoutManager(mng);
        recordList.setAdapter(adapter);

        // Initializing SwipeRefresh layout
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The method reference binds to this fragment instance.
        refreshLayout.setOnRefreshListener(this::onRefresh);

        recordList.setOnTouchListener(this::onRecordListTouch);


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_recordings, menu);
        // Get the SearchView and set its query hint
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint(getString(R.string.name) +
                ", " + getString(R.string.number) +
                ", " + getString(R.string.note));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //Here u can get the value " query " which is entered in the search box.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Pending deletions are committed before the list is replaced by search results,
                // because the stored positions refer to the unfiltered list.
                commitPendingDeletes();
                RecordingDatabase db = new RecordingDatabase(getContext());

                recordings.clear();
                recordings.addAll(db.search(newText));
                db.close();
                adapter.notifyDataSetChanged();
                searchActive = true;
                return true;
            }
        });
        searchView.setOnCloseListener(this::onSearchClosed);
    }

    /**
     * Invoked when items ale selected/deselected
     */
    public void onItemSelectionChanged(ActionModeController.ViewHolder holder, int idx) {

        adapter.toggleSelection(holder, idx);
        boolean hasCheckedItems = adapter.getSelectedItemCount() > 0;

        // Starts the action mode on the first selected item and shows the selection count as its
        // title after every change; clearing the last selection finishes it.
        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode = ((MainActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback(RecordingsFragment.this, adapter));
            if (actionMode != null)
                actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
        } else if (!hasCheckedItems) {
            // if actionMode is active finish it
            if (actionMode != null)
                actionMode.finish();
        } else if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
        }

    }

    /**
     * Toggles the lock state of the selected items and renames their files accordingly.
     */
    public void toggleLockSelected() {
        SparseBooleanArray selected = adapter.getSelectedItems();
        // Iterates from the last selected entry down; each selected item is handled on its own,
        // with its own database update.
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                // toggle item 'locked' attribute
                recordings.get(selected.keyAt(i)).setLocked(recordings.get(selected.keyAt(i)).getLocked() == 0 ? 1 : 0);
                // now modify file name accordingly
                // if item is marked as locked we rename it and appdc '_lock' at
                // the end of the file name otherwise we check for '_lock' and remove it

                if (recordings.get(selected.keyAt(i)).getLocked() == 1) {
                    try {
                        java.io.File file = new java.io.File(recordings.get(selected.keyAt(i)).getPath());
                        String ext = getExtension(file);
                        // Inserts "_lock" before the extension. Example: "/rec/call.amr" becomes
                        // "/rec/call_lock.amr".
                        String newName = recordings.get(selected.keyAt(i)).getPath().replace(ext, "_lock" + ext);
                        // The stored path follows the new name only when the rename succeeds, and
                        // the database row is then saved from this object.
                        if (file.renameTo(new java.io.File(newName)))
                            recordings.get(selected.keyAt(i)).setPath(newName);
                    } catch (Exception e) {
                        AppLog.log(LOG_TAG, "Exception during file lock");
                        e.printStackTrace();
                    }
                } else {
                    try {
                        recordings.get(selected.keyAt(i)).setLocked(0);
                        java.io.File file = new java.io.File(recordings.get(selected.keyAt(i)).getPath());
                        // Unlocking removes "_lock" in front of the dot. Example:
                        // "/rec/call_lock.amr" becomes "/rec/call.amr".
                        String newName = recordings.get(selected.keyAt(i)).getPath().replace("_lock.", ".");
                        if (file.renameTo(new java.io.File(newName)))
                            recordings.get(selected.keyAt(i)).setPath(newName);
                    } catch (Exception e) {
                        AppLog.log(LOG_TAG, "Exception during file unlock");
                        e.printStackTrace();
                    }


                }

                // after the file name updated, save database
                RecordingDatabase db = new RecordingDatabase(getContext());
                db.updateRecording(recordings.get(selected.keyAt(i)));
                db.close();
                adapter.notifyItemChanged(selected.keyAt(i));

            }
        }

        if (actionMode != null)
            actionMode.finish();
    }

    public void shareSelected() {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/file");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
        ArrayList<Uri> files = new ArrayList<>();
        files.clear();
        SparseBooleanArray selected = adapter.getSelectedItems();
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                // Add selected files to attachement list
                try {
                    files.add(FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider",
                            new File(recordings.get(selected.keyAt(i)).getPath())));
                } catch (Exception e) {
                    AppLog.log(LOG_TAG, e.toString());
                }
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        try {
            // Any failure to start the chooser is reported to the user as too many items selected.
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log(LOG_TAG, e.getMessage());
            Toast.makeText(getContext(), getString(R.string.to_many_items_selected), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Callback method to select all items on a list
     */
    public void selectAll() {
        adapter.selectAll();
        // Expects the action mode to be active, as it is not null-checked here.
        actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
    }

    /**
     * Dismisses the 'Undo' Snackbar if it is shown.
     */
    public void dismissUndoSnackbar() {
        if (undoSnackbar != null && undoSnackbar.isShown()) {
            undoSnackbar.dismiss();
        }
    }

    /**
     * Mark selected items as deleted and show 'Undo' Snackbar to allow undo deletion.
     */
    public void deleteSelected() {
        SparseBooleanArray selected = adapter.getSelectedItems();
        // Walks selected positions from highest to lowest, so removing an item never shifts the
        // index of a lower selected item still to be handled.
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {

                //check if item is not locked!!!
                int deletedItemPosition = selected.keyAt(i);
                // Locked items are never deleted; they are dropped from the selection and stay in
                // the list.
                if (recordings.get(selected.keyAt(i)).getLocked() == 0) {
                    deletedItems.add(recordings.get(deletedItemPosition));
                    // deletedPositions ends up in descending order, matching deletedItems entry
                    // for entry; the undo branch depends on that pairing.
                    deletedPositions.add(deletedItemPosition);
                    AppLog.log(LOG_TAG, "deletedItemPosition = " + String.valueOf(deletedItemPosition));
                    recordings.remove(deletedItemPosition);
                    adapter.notifyItemRemoved(deletedItemPosition);
                    adapter.notifyItemRangeChanged(deletedItemPosition, recordings.size());
                } else {
                    selected.delete(deletedItemPosition);
                    adapter.notifyItemChanged(deletedItemPosition);
                }
            }
        }

        if (deletedItems.size() > 0 && getActivity() != null) {
            String actionUndo = getActivity().getString(R.string.undo).toUpperCase(Locale.getDefault());
            View view = getActivity().getCurrentFocus();
            undoSnackbar = Snackbar
                    .make((view == null ? recordList : view), // parent view
                            (String.valueOf(deletedItems.size()) + " " +
                                    getString(R.string.deleted)), // snack bar text deleted
                            10000) // duration show 10 sec
                    .addCallback(new Snackbar.Callback() {

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            AppLog.log(LOG_TAG, "dismiss event = " + String.valueOf(event));
                            // Any dismissal other than tapping the Undo action, such as a timeout
                            // or a swipe, makes the deletion final.
                            if (event != DISMISS_EVENT_ACTION) {
                                purgeDeleted();
                            } else {
                                // Reinserts from the end of the lists, which is the lowest
                                // position first, so each item returns to its original index.
                                // Example: deleting positions 2 and 5 stores 5, 2; undo inserts at
                                // 2, then at 5.
                                for (int idx = (deletedItems.size() - 1); idx >= 0; idx--) {
                                    recordings.add(deletedPositions.get(idx), deletedItems.get(idx));
                                    adapter.notifyItemInserted(deletedPositions.get(idx));
                                    adapter.notifyItemRangeChanged(deletedPositions.get(idx), recordings.size());
                                }
                                deletedItems.clear();
                                deletedPositions.clear();
                                // Not sure if it shall stay in here!!!
                                adapter.clearSelections();
                            }
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                        }

                    })
                    .setAction(actionUndo, RecordingsFragment::onUndoClicked)
                    .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            undoSnackbar.show();
            AppLog.log(LOG_TAG, "!!!show undo");
        }
        if (actionMode != null)
            actionMode.finish();

    }

    /**
     * Callback method to purge items marked for deletion or a single item selected for deletion,
     * )delete files from storage and records from databease).
     */
    public void commitPendingDeletes() {
        // Does nothing when no deletion is pending.
        if (deletedItems.size() > 0) {
            purgeDeleted();
        }
    }

    /**
     * Callback method to clear action mode pointer on finish
     */
    public void clearActionMode() {
        if (actionMode != null)
            actionMode = null; // actionMode finished - clear it
    }

    /**
     * Callback method to process click event on item view
     */
    public void onItemClick(int position) {
        // read settings and make decision what to do : play or open with external player
        // read settings
        AppSettings settings = AppSettings.getInstance();
        // Settings are reloaded on every click, so a change to the external-player option applies
        // to the next click.
        settings.init(getContext());

        if (settings.useExternalPlayer()) {
            openWithExternalApp(position);
        } else {
            playRecording(position);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set this flag if it may want to contribute to application's options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // take care to purge all unpurged removed items
        commitPendingDeletes();
        // bring the eventual inherited events
        super.onDestroy();
    }

}
