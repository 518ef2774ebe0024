/*
 * Receives item clicks and long clicks with position and action code.
 */
package com.sellelia.tipon.old.adapter.viewholder;

import android.view.View;

public interface onItemRecyclerClick {

	void onItemClicked(View caller, int position, int code);

	void onItemLongClicked(View caller, int position, int code);
}
