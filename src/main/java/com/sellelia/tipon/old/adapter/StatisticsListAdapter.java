/*
 * Recycler adapter for a history of token events. Each Statistics item's type is also its view
 * type: 99 marks a "load more" row with its own layout that calls LoadMoreListyener when tapped,
 * and types 0 to 4 choose an event icon. Regular rows show the UTC date as day-month-year, the
 * username, and the token amount with + in green for incoming or - in dark grey for outgoing.
 * setData swaps the list without notifying, so the caller must refresh the view.
 */
package com.sellelia.tipon.old.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.model.Statistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StatisticsListAdapter extends RecyclerView.Adapter<StatisticsListAdapter.StatisticsViewHolder> {

    private ArrayList<Statistics> data;
    /**
     * Called directly by the load-more row's click handler, so it must be set before such a row
     * can be tapped.
     */
    private LoadMoreListyener listyener;

    public StatisticsListAdapter(ArrayList<Statistics> data) {
        this.data = data;
    }

    /**
     * Replaces the list without notifying the adapter. The caller triggers the refresh.
     */
    public void setData(ArrayList<Statistics> data) {
        this.data = data;
    }

    public void setLoadMoreListener(LoadMoreListyener listener) {
        this.listyener = listener;
    }

    @Override
    public StatisticsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // viewType is the item's own type from getItemViewType, so 99 gets the load-more layout.
        if (viewType == 99) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_load_more, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_statistics, parent, false);
        }
        StatisticsViewHolder vh = new StatisticsViewHolder(v, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(StatisticsViewHolder holder, int position) {
        Statistics current = data.get(position);
        // Load-more rows bind nothing, because their holder never looks up these views.
        if (current.getType() != 99) {
            ImageView ivStatistics = holder.ivStatistics;
            TextView tvDate = holder.tvDate;
            TextView tvUsername = holder.tvUsername;
            TextView tvTokensAmount = holder.tvTokensAmount;

            ivStatistics.setImageResource(getDrawableResource(current.getType()));
            tvDate.setText(getDate(current.getDate()));
            tvUsername.setText(current.getUsername());
            // The number is written first and then given a sign. Example: token 5 with isOut false
            // shows "+5" in green; with isOut true it shows "-5" in dark grey.
            tvTokensAmount.setText(current.getToken() + "");

            if (!current.isOut()) {
                tvTokensAmount.setText("+" + tvTokensAmount.getText());
                tvTokensAmount.setTextColor(GlobalApplication.getInstance().getResources().getColor(R.color.green));
            } else {
                tvTokensAmount.setText("-" + tvTokensAmount.getText());
                tvTokensAmount.setTextColor(GlobalApplication.getInstance().getResources().getColor(R.color.dark_grey));
            }
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getType();
    }

    /**
     * Takes epoch milliseconds and reads them in UTC. Calendar months start at 0, hence the +1.
     * Example: 0 becomes "1-1-1970", with no zero padding.
     */
    private String getDate(long date) {
        Date dateValue = new Date(date);

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime(dateValue);

        StringBuilder builder = new StringBuilder();
        builder.append(cal.get(Calendar.DAY_OF_MONTH)).append("-");  // set day
        builder.append(cal.get(Calendar.MONTH) + 1).append("-"); // set month
        builder.append(cal.get(Calendar.YEAR)); // set year

        return builder.toString();
    }

    /**
     * Returns 0 for any type outside 0 to 4.
     */
    private int getDrawableResource(int event) {
        int resource_id = 0;
        switch (event) {
            case 0:
                resource_id = R.drawable.ic_event_check_message;
                break;
            case 1:
                resource_id = R.drawable.ic_event_check_image;
                break;
            case 2:
                resource_id = R.drawable.ic_event_check_snap;
                break;
            case 3:
                resource_id = R.drawable.ic_event_check_video;
                break;
            case 4:
                resource_id = R.drawable.ic_event_check_video_destroy;
                break;
        }
        return resource_id;
    }

    /* ------------------------------------------------
                Adapter Implementation
    * -----------------------------------------------*/

    public class StatisticsViewHolder extends RecyclerView.ViewHolder {

        protected TextView tvUsername;
        protected TextView tvDate;
        protected TextView tvTokensAmount;
        protected ImageView ivStatistics;

        /**
         * Looks up the regular row's views and sets no click listener. onCreateViewHolder uses the
         * two-argument constructor instead.
         */
        public StatisticsViewHolder(View itemView) {
            super(itemView);
            ivStatistics = (ImageView) itemView.findViewById(R.id.iv_statistics);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_username);
            tvTokensAmount = (TextView) itemView.findViewById(R.id.et_profile_media_data);
        }

        public StatisticsViewHolder(View itemView, int type) {
            super(itemView);
            // A load-more holder only gets a click listener. Its view fields stay null, which is
            // why onBindViewHolder skips type 99.
            if (type == 99) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listyener.loadMoreClicked();
                    }
                });
            } else {
                ivStatistics = (ImageView) itemView.findViewById(R.id.iv_statistics);
                tvDate = (TextView) itemView.findViewById(R.id.tv_date);
                tvUsername = (TextView) itemView.findViewById(R.id.tv_username);
                tvTokensAmount = (TextView) itemView.findViewById(R.id.et_profile_media_data);
            }
        }
    }

    public interface LoadMoreListyener {
        void loadMoreClicked();
    }
}
