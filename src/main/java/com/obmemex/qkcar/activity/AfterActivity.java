/*
 * Runs an after-sales support screen: a list of two problem texts loaded from string resources and
 * three buttons. onCreate fills problems before initview attaches the adapter, then solve wires
 * the click handlers. The first button opens a popup above itself with a chat choice, and its
 * arrow icon points up while the popup shows and right again once it closes. The second button
 * opens the leave-a-message screen, and the third asks for confirmation in a dialog before placing
 * a phone call.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.util.Dialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 售后服务客服
 *
 */
public class AfterActivity extends BaseActivity{

	@ViewInject(R.id.after_list)
	private ListView mList;
	/**
	 * Reads problems for its count and rows, so it is created only after problems has been filled.
	 */
	private MyListAdapter AfterAdapter;
	@ViewInject(R.id.after_LL_btna)
	private Button mBtna;
	@ViewInject(R.id.after_LL_btnb)
	private Button mBtnb;
	@ViewInject(R.id.after_LL_btnc)
	private Button mBtnc;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBack;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	
	/**
	 * Holds the after-sales entry first and the other-problem entry second; it is set in onCreate.
	 */
	private String[] problems; 
	
	/**
	 * Replaced by a new popup on every press of the first button.
	 */
	private PopupWindow PopWin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aftersales);
		ViewUtils.inject(this);		
		String after_problem = getResources().getString(R.string.after_problem);
		String other_problem = getResources().getString(R.string.other_problem);
		// Must be assigned before initview, because the adapter reads problems.length and would
		// throw NullPointerException on null.
		problems=new String[]{
				after_problem,
				other_problem
		};
		initview();
		solve();
	}
	private void initview(){
		mTitle.setText(getString(R.string.aftersaleservice));
		AfterAdapter = new MyListAdapter();
		mList.setAdapter(AfterAdapter);
		// Starts with the right arrow, the closed-popup state.
		showright();
	}
	
	private void solve(){
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtna.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				initpop(v);
				
			}
		});
		mBtnb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent toleave = new Intent(AfterActivity.this,LeaveWordActivity.class);
				startActivity(toleave);				
			}
		});
		mBtnc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only confirm acts; cancel leaves the empty body, so the dialog just closes.
				Dialog.showSelectDialog(AfterActivity.this, getString(R.string.after_phone), new Dialog.DialogClickListener() {
					@Override
					public void confirm() {
						
						Intent tophone = new Intent();
						// ACTION_CALL dials at once without the system dialer's confirmation and
						// needs the CALL_PHONE permission.
						tophone.setAction(Intent.ACTION_CALL);
						tophone.setData(Uri.parse("tel:86000000000000"));
						startActivity(tophone);
					}
					@Override
					public void cancel() {
						
					}
				});			
			}
		});
	}
	/**
	 * Builds a popup as wide as the pressed button and shows it above the button; closing it by
	 * any route restores the right arrow through the dismiss listener.
	 */
	private void initpop(View v){		
		// 获取自定义布局文件的视图
		final View popView = getLayoutInflater().inflate(R.layout.popup_select,null);
		// 创建PopupWindow实例，宽度与按钮相同，高度自适应
		PopWin = new PopupWindow(popView,
				v.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives the popup a background, which older Android versions need before an outside touch
		// or the back key will close it.
		PopWin.setBackgroundDrawable(new BitmapDrawable());
		PopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// 在dismiss中恢复按钮箭头
			@Override
			public void onDismiss() {
				showright();
			}
		});
		
		//在控件上方显示 
		popView.measure(0, 0);
		// measure(0, 0) passes unspecified specs, so this is the content's natural height; with
		// the button top at y=800 and height 200, the popup is placed at y=599.
		int height = popView.getMeasuredHeight();
		int[] location = new int[2]; 
		v.getLocationOnScreen(location); 
		PopWin.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
				location[1] - height - 1); 
		//可获取焦点，点击外部消失
		PopWin.setFocusable(true);
		// These flags are set after showing, so update() is needed to apply them to the visible
		// window.
		PopWin.setOutsideTouchable(true);
		PopWin.update();
		showup();
		//下面用简单的RadioGroup监听按键动作
		RadioGroup rg_pop = (RadioGroup) popView.findViewById(R.id.rg_pop);
		rg_pop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {				
				// Only rb_pop_a starts the chat screen with a fixed user id and name; the popup is
				// not dismissed here.
				switch (checkedId) {
				case R.id.rb_pop_a:
					startActivity(new Intent(AfterActivity.this,ChatActivity.class).putExtra("userId", "service_user").putExtra("userName", "客服"));
					break;

				default:
					break;
				}
			}
		});
	}

	private void showright() {
		Drawable drawable= getResources().getDrawable(R.drawable.arrow);
		// setCompoundDrawables draws using the drawable's bounds, so they must be set or the icon
		// has zero size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mBtna.setCompoundDrawables(null, null, drawable, null);
	}
	
	private void showup() {
		Drawable drawable= getResources().getDrawable(R.drawable.uparrow);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mBtna.setCompoundDrawables(null, null, drawable, null);
	}
	
	private class MyListAdapter extends  BaseAdapter{

		@Override
		public int getCount() {
			return problems.length;
		}

		@Override
		public Object getItem(int position) {
			return problems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given and takes its cached holder from the tag, so
			// findViewById runs only when a row view is inflated.
			MyHolder holder = null;
			if(convertView==null){
				holder = new MyHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_afterlist, null);
				holder.info = (TextView) convertView.findViewById(R.id.item_after_info);
				
				convertView.setTag(holder);
			}else{
				holder = (MyHolder) convertView.getTag();
			}
			holder.info.setText(problems[position]);
			return convertView;
		}
		
		class MyHolder{
			TextView info;
		}
		
	}
}
