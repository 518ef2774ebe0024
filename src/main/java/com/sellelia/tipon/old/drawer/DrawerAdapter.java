/*
 * Feeds a list of drawer items into a RecyclerView and tracks which one is selected.
 * onBindViewHolder colours each row from its item's selected flag and picks the row's icon by
 * position from two position-keyed maps. A tap goes from the holder's onClick to setSelectItem,
 * which moves the selected flag and the posSelector index and redraws, and then to the
 * ItemDrawerListener. Tapping the row that is already selected only asks the listener to close the
 * drawer. posSelector must stay in step with the items' selected flags, since clicks are compared
 * against it.
 */
package com.sellelia.tipon.old.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    private ArrayList<DrawerItem> data;
    private ItemDrawerListener onClick;
    /**
     * Icon drawables keyed by row position 0 to 7: the white set for the selected row, the gray
     * set otherwise.
     */
    private Map<Integer,Integer> mapIconWhite;
    private Map<Integer,Integer> mapIconGray;
    /**
     * Index of the selected row, starting at 0, or -1 after unSelectedAll.
     */
    private int posSelector = 0;

    public DrawerAdapter(ArrayList<DrawerItem> data, ItemDrawerListener onClick) {
        this.data = data;
        this.onClick = onClick;

        initMaps();
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.old_item_navigation_drawer, viewGroup, false);
        DrawerViewHolder drawerViewHolder = new DrawerViewHolder(v);
        return drawerViewHolder;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder viewHolder, int i) {
        DrawerItem current = data.get(i);
        int colorItem;
        int colorLine;
        int colorNotification;
        boolean itemSelected = current.isSelected();
        // Selected rows invert the palette: a selected item gets white title and description, a
        // list_selector line and a dark_grey count, while an unselected one gets dark_grey text, a
        // light_gray line and a white count.
        colorItem = (itemSelected) ? R.color.white : R.color.dark_grey;
        colorLine = (itemSelected)?R.color.list_selector:R.color.light_gray;
        colorNotification = (itemSelected)?R.color.dark_grey:R.color.white;

        viewHolder.title.setText(current.getTitle());
        viewHolder.title.setTextColor(GlobalApplication.getInstance().getResources().getColor(colorItem));
        viewHolder.line.setBackgroundColor(GlobalApplication.getInstance().getResources().getColor(colorLine));

        // The icon is chosen by row position, not from the item, so item order must match the icon
        // maps; for example, row 2 when selected shows ic_drawer_friend_request_white.
        viewHolder.icon.setImageResource(viewHolder.getIconResource(itemSelected));
        // An empty description hides the whole description block; getDescription must not return
        // null here, since equals is called on it.
        if (current.getDescription().equals("")){
        	viewHolder.llDescription.setVisibility(View.GONE);
        }
        else{
        	viewHolder.llDescription.setVisibility(View.VISIBLE);
        	viewHolder.description.setText(current.getDescription());
        	viewHolder.description.setTextColor(GlobalApplication.getInstance().getResources().getColor(colorItem));
        }
        // A count of zero or less hides the badge; a count of 3 shows "3".
        if (current.getNotificationCount()>0){
        	viewHolder.notification.setVisibility(View.VISIBLE);
        	viewHolder.notification.setText(String.valueOf(current.getNotificationCount()));
        	viewHolder.notification.setTextColor(GlobalApplication.getInstance().getResources().getColor(colorNotification));
        }
        else{
        	viewHolder.notification.setVisibility(View.GONE);
        }
        viewHolder.line.setVisibility(current.isLine()?View.VISIBLE:View.GONE);
        // Copies the item's flag onto the row view's own selected state.
        viewHolder.selectItem(current.isSelected());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    
    private void initMaps(){
    	mapIconWhite = new HashMap<Integer, Integer>();
        mapIconGray = new HashMap<Integer, Integer>();
    	
    	mapIconWhite.put(0, R.drawable.ic_drawer_chat_white);
		mapIconWhite.put(1, R.drawable.ic_drawer_contacts_white);
		mapIconWhite.put(2, R.drawable.ic_drawer_friend_request_white);
		mapIconWhite.put(3, R.drawable.ic_drawer_broadcasting_white);
		mapIconWhite.put(4, R.drawable.ic_drawer_wallet_white);
		mapIconWhite.put(5, R.drawable.ic_drawer_gettokens_white);
		mapIconWhite.put(6, R.drawable.ic_drawer_payment_white);
		mapIconWhite.put(7, R.drawable.ic_drawer_settings_white);
		mapIconGray.put(0, R.drawable.ic_drawer_chat_gray);
		mapIconGray.put(1, R.drawable.ic_drawer_contacts_gray);
		mapIconGray.put(2, R.drawable.ic_drawer_friend_request_gray);
		mapIconGray.put(3, R.drawable.ic_drawer_broadcasting_gray);
		mapIconGray.put(4, R.drawable.ic_drawer_wallet_gray);
		mapIconGray.put(5, R.drawable.ic_drawer_gettokens_gray);
		mapIconGray.put(6, R.drawable.ic_drawer_payment_gray);
		mapIconGray.put(7, R.drawable.ic_drawer_settings_gray);
    }
    
    /**
     * Moves the selection: flags the new item, clears the old one unless none was selected (-1),
     * records pos, and redraws every row because two rows changed. Passing the current position
     * does nothing.
     */
    public void setSelectItem(int pos){
    	try{
	        if (pos != posSelector){
	            data.get(pos).setSelected(true);
	        	if (posSelector!=-1)
	        		data.get(posSelector).setSelected(false);
	            posSelector = pos;
	            notifyDataSetChanged();
	        }
    	}catch (Exception ex){
    		
    	}
    }
    
    /**
     * Clears the current item's flag and redraws only that row, then records -1 so the next
     * setSelectItem skips clearing. posSelector must be a valid index when this is called.
     */
    public void unSelectedAll(){
        data.get(posSelector).setSelected(false);
        notifyItemChanged(posSelector);
        posSelector = -1;
    }
    
    public int getPosSelector(){
        return posSelector;
    }

    /**
     * Row holder bound by ButterKnife; as an inner class it reads the adapter's icon maps,
     * posSelector and listener.
     */
    class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.iv_item)
        ImageView icon;
        @Bind(R.id.tv_title)
        TextView title;
        @Bind(R.id.tv_notification_count)
        TextView notification;
        @Bind(R.id.tv_description)
        TextView description;
        @Bind(R.id.ll_description)
        LinearLayout llDescription;
        @Bind(R.id.view_line)
        View line;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        public void selectItem(boolean selected) {
        	itemView.setSelected(selected);
        }

        /**
         * Looks up by getAdapterPosition, so only rows 0 to 7 have entries in the maps.
         */
        public int getIconResource(boolean isSelected){
        	return ((isSelected)?mapIconWhite.get(getAdapterPosition()):mapIconGray.get(getAdapterPosition()));
        	
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an item, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Selection is updated before the listener is told, so the listener already sees the
            // new posSelector.
            if (position!=posSelector){
            	setSelectItem(position);
            	onClick.onDrawerItemSelected(v, position);
            }
            else{
            	onClick.onCloseDrawer();
            }
        }
    }
}
