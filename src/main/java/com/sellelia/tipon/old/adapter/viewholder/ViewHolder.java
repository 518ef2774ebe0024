/*
 * Holds one RecyclerView row and caches its child views by id. It turns taps on known child views
 * into integer action codes, which it passes with the row position to one IMyViewHolderClicks
 * listener. The listener constructor wires whichever of those child ids exist, so one holder class
 * serves several row layouts.
 */
package com.sellelia.tipon.old.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.View;

import com.sellelia.tipon.R;

public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener,
		View.OnCreateContextMenuListener, View.OnLongClickListener {

	public IMyViewHolderClicks mListener;
	private InterfaceAdapterHolder interfaceAdapterHolder;
	/**
	 * Child views keyed by view id, filled lazily by getView so each id is looked up once.
	 */
	private final SparseArray<View> array;


	public ViewHolder(View itemView) {
		super(itemView);

		itemView.setOnClickListener(this);
		array = new SparseArray<>();

	}

	public ViewHolder(View itemView, IMyViewHolderClicks listener) {
		super(itemView);


		mListener = listener;

		// findViewById returns null for an id absent from this row's layout, and the
		// NullPointerException is swallowed. Within one try block, a missing id also skips the ids
		// after it.
		try{
			itemView.findViewById(R.id.manage_friend_item_rl_accept).setOnClickListener(this);
			itemView.findViewById(R.id.manage_friend_item_rl_deny).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.friend_item_tv_cancel).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.rl_card).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.friend_item_tv_unblock).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.manage_friend_item_rl_accept).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.civ_profile).setOnClickListener(this);
			itemView.findViewById(R.id.friend_item_tv_delete).setOnClickListener(this);
			itemView.findViewById(R.id.friend_item_tv_block).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.friend_item_tv_send).setOnClickListener(this);
			itemView.findViewById(R.id.friend_item_tv_blocks).setOnClickListener(this);
		}catch (Exception e){}

		try{
			itemView.findViewById(R.id.friend_item_tv_accept).setOnClickListener(this);
			itemView.findViewById(R.id.friend_item_tv_deny).setOnClickListener(this);
			itemView.findViewById(R.id.friend_item_tv_block).setOnClickListener(this);
		}catch (Exception e){}

			// Set on the row itself, so other taps reach onClick's default branch (code 1) and
			// long presses reach onLongClick (code 0).
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

		array = new SparseArray<>();

	}

	/**
	 * A stored null reads like a missing entry, so an absent id is searched again on every call.
	 * The cast is unchecked: a wrong T fails with ClassCastException where the caller assigns the
	 * result.
	 */
	public <T extends View> T getView(int id) {
		View view = array.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			array.put(id, view);
		}
		return (T) view;
	}

	public void clean(){
	}


	@Override
	public void onClick(final View v) {
		// Maps the tapped view id to a code, e.g. friend_item_tv_block gives 3. Cancel and both
		// deny ids share 5, and both accept ids share 4.
		switch (v.getId()) {
			case R.id.civ_profile:
				mListener.onCaller(v, getPosition(), 10);
				break;
			case R.id.friend_item_tv_delete:
				mListener.onCaller(v, getPosition(), 2);
				break;
			case R.id.friend_item_tv_block:
				mListener.onCaller(v, getPosition(), 3);
				break;
			case R.id.friend_item_tv_unblock:
				mListener.onCaller(v, getPosition(), 8);
				break;
			case R.id.friend_item_tv_cancel:
				mListener.onCaller(v, getPosition(), 5);
				break;
			case R.id.friend_item_tv_send:
				mListener.onCaller(v, getPosition(), 6);
				break;
			case R.id.friend_item_tv_blocks:
				mListener.onCaller(v, getPosition(), 7);
				break;
			case R.id.friend_item_tv_accept:
				mListener.onCaller(v, getPosition(), 4);
				break;
			case R.id.friend_item_tv_deny:
				mListener.onCaller(v, getPosition(), 5);
				break;
			case R.id.manage_friend_item_rl_deny:
				mListener.onCaller(v, getPosition(), 5);
				break;
			case R.id.manage_friend_item_rl_accept:
				mListener.onCaller(v, getPosition(), 4);
				break;
			default:
				mListener.onCaller(v, getPosition(), 1);
				break;
		}
	}

	@Override
	public boolean onLongClick(final View v) {
		// Returning true consumes the long press, so no click follows it.
		mListener.onCaller(v, getPosition(), 0);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		interfaceAdapterHolder.menu(menu, getPosition());
	}

	public static interface IMyViewHolderClicks {
		public void onCaller(View caller, int position, int code);

	}
}
