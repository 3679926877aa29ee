/*
 * Draws a record list that the caller has already arranged in pairs. Each cell shows, holds
 * invisible or hides its date row, based on the record's layoutType and createTime as read by
 * startsDay. Blank placeholder records are drawn empty and ignore taps. setSelectMode redraws
 * every cell when the mode changes. A tap passes the position together with the shared list, so
 * the listener reads the record from the same list the adapter draws.
 */
package cn.solletor.homemob.youpengepg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Play and favourite records in a 2-column grid grouped by day. The caller marks each record's
 * cell with its layoutType: 1 starts a day (left cell, shows the date above it), 2 is a left and 3
 * a right cell of that day; 0 (single record) starts a day when its date differs from the one
 * before. A record with mid "0" is a blank cell that keeps the next day in the left column. In
 * select mode 1 (edit) each real record shows a delete mark.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private ArrayList<ProgramInfo> records;
    /**
     * Starts at 0 (normal), so delete marks are hidden until setSelectMode(1).
     */
    private int selectMode;
    private OnRecordClickListener listener;
    /**
     * Formats with the device's default time zone, so the day shown for a createTime depends on
     * that zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public interface OnRecordClickListener {
        void onRecordClick(int position, List<ProgramInfo> records);
    }

    class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView date;
        ImageView poster;
        ImageView deleteMark;
        TextView title;

        RecordViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.tv_record_date);
            poster = (ImageView) itemView.findViewById(R.id.iv_record_poster);
            deleteMark = (ImageView) itemView.findViewById(R.id.iv_record_delete);
            title = (TextView) itemView.findViewById(R.id.tv_record_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Blank cells are also made unclickable at bind time. This check also covers a tap
            // that arrives before a rebind.
            if (listener != null && position != RecyclerView.NO_POSITION && !isBlank(records.get(position))) {
                listener.onRecordClick(position, records);
            }
        }
    }

    /**
     * @param context not needed: cells are inflated with their parent's context
     */
    public RecordAdapter(Context context, ArrayList<ProgramInfo> records) {
        this.records = records;
    }

    public void setOnItemClickListener(OnRecordClickListener listener) {
        this.listener = listener;
    }

    /**
     * 0 normal, 1 edit (delete marks shown).
     */
    public void setSelectMode(int selectMode) {
        // Skips the full redraw when the mode is unchanged. Otherwise notifyDataSetChanged rebinds
        // every cell, so the delete marks appear or vanish together.
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;
            notifyDataSetChanged();
        }
    }

    public List<ProgramInfo> getRecords() {
        // Returns the same list the adapter draws, so changes made through it show only after a
        // notify call.
        return records;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        ProgramInfo record = records.get(position);
        // Example: records of layoutType 1, 3, 2, 3 at positions 0 to 3. Position 0 shows its
        // date, position 1 is odd and follows a day start so its date row is INVISIBLE, and
        // positions 2 and 3 collapse their date rows.
        if (startsDay(position)) {
            holder.date.setText(dateFormat.format(new Date(record.getCreateTime())));
            holder.date.setVisibility(View.VISIBLE);
        } else if (position % 2 == 1 && startsDay(position - 1)) {
            // Right cell beside a dated one: keep the date row's height so both cells line up.
            holder.date.setText("");
            holder.date.setVisibility(View.INVISIBLE);
        } else {
            // GONE removes the date row's height, so cells inside a day sit directly under the
            // cells above them.
            holder.date.setVisibility(View.GONE);
        }

        // Every field is reset in both branches because a recycled holder still carries whatever
        // its previous record set.
        if (isBlank(record)) {
            holder.poster.setImageDrawable(null);
            holder.poster.setVisibility(View.INVISIBLE);
            holder.title.setText("");
            holder.deleteMark.setVisibility(View.GONE);
            // Without this, a cell reused from a real record would stay clickable.
            holder.itemView.setClickable(false);
        } else {
            holder.poster.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(record.getImgUrl(), holder.poster);
            holder.title.setText(record.getTitle());
            // Only mode 1 shows the mark; any other value hides it.
            holder.deleteMark.setVisibility(selectMode == 1 ? View.VISIBLE : View.GONE);
            holder.itemView.setClickable(true);
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    private boolean startsDay(int position) {
        ProgramInfo record = records.get(position);
        // Type 1 starts a day whatever its createTime.
        if (record.getLayoutType() == 1) {
            return true;
        }
        if (record.getLayoutType() == 0 && !isBlank(record)) {
            // Compares the raw createTime numbers, not the formatted dates. Example: type-0
            // records with createTimes A, A, B start days at positions 0 and 2 only.
            return position == 0 || records.get(position - 1).getCreateTime() != record.getCreateTime();
        }
        // Types 2 and 3, blank records and any other type never start a day.
        return false;
    }

    private static boolean isBlank(ProgramInfo record) {
        // Calling equals on the literal means a null mid counts as a real record instead of
        // throwing.
        return "0".equals(record.getMid());
    }
}
