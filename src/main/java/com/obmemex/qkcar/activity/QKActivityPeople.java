/*
 * Lists the people handed in through the "people" intent extra, showing each one's name and round
 * avatar. Tapping a row opens PersonalHomeActivity for that person's user id, and the back area
 * finishes the screen.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.QkactiDelimglist;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class QKActivityPeople extends BaseActivity {
    
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitleView;
	@ViewInject(R.id.qkactivitypeople_lv)
	private ListView mListView;
	private MyListAdapter PeopleAdapter;  
	/**
	 * Filled from the intent in initview; it stays null when the extra is missing, and the adapter
	 * then reports zero rows.
	 */
	private ArrayList<QkactiDelimglist> mypeoplelist;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qkactivitypeople);
		ViewUtils.inject(this);
		initview();
		solve();
	}

	private void initview() {
		mTitleView.setText(getResources().getString(R.string.people_list));
		PeopleAdapter = new MyListAdapter();
		// Unchecked cast: the extra must be a serialized ArrayList of QkactiDelimglist.
		mypeoplelist = (ArrayList<QkactiDelimglist>) getIntent().getSerializableExtra("people");
		mListView.setAdapter(PeopleAdapter);
	}

	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QKActivityPeople.this.finish();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LogUtils.i("0000");
				Intent interhome = new Intent(QKActivityPeople.this,
						PersonalHomeActivity.class);
				// The person is passed to the home screen under "personId" using the row's user
				// id; the list position matches the data index because the list view has no header
				// views.
				interhome.putExtra("personId", mypeoplelist.get(position).getUserId());
				startActivity(interhome);
			}
		});

	}

	 private class MyListAdapter extends BaseAdapter{

		@Override 
		public int getCount() {
			// Guarding against null lets the screen open with an empty list; getItem and getView
			// have no guard, as they run only for positions below this count.
			return mypeoplelist == null ? 0 : mypeoplelist.size();
		}

		@Override
		public Object getItem(int position) {
			return mypeoplelist.get(position);
		}

		@Override
		public long getItemId(int position) { 
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The holder is cached in the row's tag, so recycled rows skip their view lookups.
			YourHolder h;
			if (convertView == null) {
				h = new YourHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_people, null);
				h.name = (TextView) convertView.findViewById(R.id.item_people_name);
				h.img = (CircleImageView) convertView.findViewById(R.id.item_people_fc);
				convertView.setTag(h);
			}else {
				h = (YourHolder) convertView.getTag();
			}
			h.name.setText(mypeoplelist.get(position).getUserName());
			ImageLoader.getInstance().displayImage(mypeoplelist.get(position).getImgUrl(), h.img, MyCarApp.getInstance().options);
			return convertView;
		}
		 
		 class YourHolder {
			 CircleImageView img;
			 TextView name;
		 }
	 }
}
