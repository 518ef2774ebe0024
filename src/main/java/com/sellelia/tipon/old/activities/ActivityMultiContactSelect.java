/*
 * Lets the user choose friends as recipients and toggle a post-in-my-profile option, then returns
 * both to the caller as the activity result. Views are found first, then the profile and friends
 * are read from the local database, the profile header is filled, and the list is attached. The
 * adapter receives the friends after a synthetic first entry for all streamers. Pressing send
 * places the adapter's selected uids and the option's state in the launching intent and finishes
 * with RESULT_OK.
 */
package com.sellelia.tipon.old.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.MultiContactAdapter;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.network.DownloadImage;

import java.util.ArrayList;

public class ActivityMultiContactSelect extends AppCompatActivity implements
		View.OnClickListener {
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;

	private MultiContactAdapter mAdapter;
	private CheckBox checkbox;

	private ArrayList<Friend> data;

	private SQLite sqLite;
	private Button btnSendToContacts;
	private TextView tvUserName, tvUserStatus;
	private CircularImageView civUserProfile;
	private Profile myData;
	private DownloadImage downloadImage;
	private RelativeLayout llCheckbox;
	private static final String TAG = "ActivityMultiContact";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_activity_activity_multi_contact_select);

		findViews();
		initData();
		fillMyData();
		constructRecycler();
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == llCheckbox.getId()) {  //Seccion de post en mi perfil
			// The checkbox's visibility, not its checked state, records the post-in-my-profile
			// choice; the send branch reads it the same way.
			if (checkbox.getVisibility() == View.INVISIBLE) {
				checkbox.setVisibility(View.VISIBLE);
			} else {
				checkbox.setVisibility(View.INVISIBLE);
			}

		} else if (i == btnSendToContacts.getId()) {   //Boton de enviar la selección
			// The launching intent is reused as the result, so its original extras come back
			// together with the two added keys.
			Intent i2 = getIntent();
			Bundle b = new Bundle();

			b.putStringArrayList("selectedContacts",
					mAdapter.getSelectedContacts());
			b.putBoolean("postInMyProfile",
					(checkbox.getVisibility() == View.VISIBLE) ? true : false);

			i2.putExtras(b);
			setResult(Activity.RESULT_OK, i2);

			finish();
		}

	}

	private void findViews() {
		mRecyclerView = (RecyclerView) findViewById(R.id.rv_multi_select_contact);

		LinearLayout myProfile = (LinearLayout) findViewById(R.id.item_my_profile);
		tvUserName = (TextView) myProfile.findViewById(R.id.tv_user_name);
		tvUserStatus = (TextView) myProfile.findViewById(R.id.tv_user_status);
		civUserProfile = (CircularImageView) myProfile
				.findViewById(R.id.civ_profile);
		checkbox = (CheckBox) myProfile.findViewById(R.id.checkbox);
		llCheckbox = (RelativeLayout) myProfile.findViewById(R.id.ll_checkbox);
		

		btnSendToContacts = (Button) findViewById(R.id.btn_send_to_contacts);

		btnSendToContacts.setOnClickListener(this);
		llCheckbox.setOnClickListener(this);
		
		btnSendToContacts.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The background is swapped on press and on release. Returning false lets the
				// touch still produce the click handled in onClick.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnSendToContacts.setBackgroundResource(R.drawable.ic_send_button_active);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnSendToContacts.setBackgroundResource(R.drawable.ic_send_button);
				}

				return false;
			}
		});
		
		myProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap anywhere in the profile row acts like a tap on the checkbox area.
				llCheckbox.callOnClick();
			}
		});

	}

	private void initData() {
		sqLite = SQLite.getInstance();
		myData = sqLite.getProfile();

		Friend all = new Friend();
		all.setUsername(getString(R.string.all_streaming));   
		// Stores the literal text of a resource name, not a URL.
		all.photoUrl = "R.drawable.ic_continent";      //Icono del boton de todos los streamers

		data = new ArrayList<>();
		data.add(all);  //Entrada de todos los streamers
		data.addAll(sqLite.getAllFriend(false));  //Guardamos los datos de los amigos

		ArrayList<String> array = new ArrayList<>();

		// Starts at 1 to skip the synthetic first entry, so only real friends' uids are passed.
		// For example, data with 4 entries gives 3 uids.
		for (int i = 1; i < data.size(); i++) {
			array.add(data.get(i).getUid());
		}

		mAdapter = new MultiContactAdapter(data, array);
		mLayoutManager = new LinearLayoutManager(this);

		downloadImage = new DownloadImage();
	}

	private void constructRecycler() {
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The send button is hidden while the user drags the list and shown again in any
				// other scroll state.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					btnSendToContacts.setVisibility(View.INVISIBLE);
				} else {
					btnSendToContacts.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Must run after initData, which creates myData and downloadImage.
	 */
	private void fillMyData() {
		tvUserName.setText(myData.getUsername());
		tvUserStatus.setText(myData.getState());
		downloadImage.show(myData.getPathImage(), civUserProfile);
	}

}
