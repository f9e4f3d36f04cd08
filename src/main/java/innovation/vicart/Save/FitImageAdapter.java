/*
 * Fills the fit list with one centred text row per entry of the fit_ratios string array, and
 * passes each tapped row's position to the hosting context through OnFitImageItemClick.
 */
package innovation.vicart.Save;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vicart.familytree.photoframe.R;

/**
 * The fit list: item 0 is "Original", item p >= 1 is the ratio of SaveActivity.fitRatioList[p - 1].
 * Tapping item p calls onFitImageRatioClick(p) on the context, which implements OnFitImageItemClick.
 */
public class FitImageAdapter extends RecyclerView.Adapter<FitImageAdapter.ViewHolder> {

    public interface OnFitImageItemClick {
        void onFitImageRatioClick(int position);
    }

    private final String[] labels;
    private final OnFitImageItemClick listener;

    public FitImageAdapter(Context context) {
        labels = context.getResources().getStringArray(R.array.fit_ratios);
        // The context must implement OnFitImageItemClick, or the constructor throws a
        // ClassCastException.
        listener = (OnFitImageItemClick) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = new TextView(parent.getContext());
        // Converts 12 dp to pixels, truncated: at density 2.625 that gives 31 px.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        ViewHolder holder = new ViewHolder(label);
        // The position is read from the holder at tap time, not captured at bind time, so it stays
        // correct after rows are recycled; it can be NO_POSITION (-1) while the list is changing.
        label.setOnClickListener(view -> listener.onFitImageRatioClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.label.setText(labels[position]);
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView label) {
            super(label);
            this.label = label;
        }
    }
}
