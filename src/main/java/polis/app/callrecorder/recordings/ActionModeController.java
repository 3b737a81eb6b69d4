package polis.app.callrecorder.recordings;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Recording;

/**
 * The recordings list's adapter and the host of its action mode: it keeps which rows are
 * selected. A tap plays a row, or toggles it while rows are selected; a long press toggles it.
 */
public class ActionModeController extends RecyclerView.Adapter<ActionModeController.ViewHolder> {

    private final RecordingsFragment fragment;
    private final Context context;
    private final List<Recording> recordings;
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.recording_name);
            date = itemView.findViewById(R.id.recording_date);
        }
    }

    public ActionModeController(RecordingsFragment fragment, Context context, List<Recording> recordings) {
        this.fragment = fragment;
        this.context = context;
        this.recordings = recordings;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recording_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            if (getSelectedItemCount() > 0) {
                fragment.onItemSelectionChanged(holder, holder.getAdapterPosition());
            } else {
                fragment.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnLongClickListener(v -> {
            fragment.onItemSelectionChanged(holder, holder.getAdapterPosition());
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Recording recording = recordings.get(position);
        holder.name.setText(recording.getName());
        holder.date.setText(DateFormat.getDateTimeInstance().format(new Date(recording.getDate())));
        holder.itemView.setBackgroundColor(selectedItems.get(position)
                ? ContextCompat.getColor(context, R.color.selectedItem) : 0);
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    public void toggleSelection(ViewHolder holder, int idx) {
        if (selectedItems.get(idx)) {
            selectedItems.delete(idx);
        } else {
            selectedItems.put(idx, true);
        }
        notifyItemChanged(idx);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The live selection: changes made to it change the selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void selectAll() {
        for (int i = 0; i < recordings.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Called when the action mode ends.
     */
    public void reset() {
        clearSelections();
    }
}
