/*
 * Lets the user switch four chat alerts on and off: notification, vibration, sound and speaker.
 * Each setting is shown by a pair of open/close icons, one visible and one invisible, and onCreate
 * sets every pair from the values saved in DemoHXSDKModel. A click on a row reads the current
 * state from the open icon's visibility and flips the pair. It then writes the new value into the
 * shared EMChatOptions, hands those options back to EMChatManager and saves the value in the
 * model, so the screen, the chat SDK and the stored setting change together.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chatuidemo.DemoHXSDKModel;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 *消息设置Activity
 */
public class MessageSetActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitletext;

	@ViewInject(R.id.switch_notification_RL)
	private RelativeLayout mNotificationRL;
	@ViewInject(R.id.switch_shake_RL)
	private RelativeLayout mShakeRL;

	@ViewInject(R.id.switch_voice_RL)
	private RelativeLayout mVoiceRL;

	@ViewInject(R.id.switch_yangshengqi_RL)
	private RelativeLayout mYangshengqiRL;

	@ViewInject(R.id.iv_switch_open_notification)
	private ImageView mOpenNotificationIv;

	@ViewInject(R.id.iv_switch_close_notification)
	private ImageView mCloseNotificationIv;

	@ViewInject(R.id.iv_switch_open_vibrate)
	private ImageView mOpenShakeIv;

	@ViewInject(R.id.iv_switch_close_vibrate)
	private ImageView mCloseShakeIv;
	@ViewInject(R.id.iv_switch_open_sound)
	private ImageView mOpenVoiceIv;
	@ViewInject(R.id.iv_switch_close_sound)
	private ImageView mCloseVoiceIv;

	@ViewInject(R.id.iv_switch_open_speaker)
	private ImageView mOpenYsqIv;
	@ViewInject(R.id.iv_switch_close_speaker)
	private ImageView mCloseYsqIv;

	/**
	 * The options object is fetched once in onCreate. Each toggle changes one flag on it and then
	 * passes the whole object to setChatOptions, so earlier toggles made on this screen are
	 * carried along.
	 */
	private EMChatOptions chatOptions;
	/**
	 * Source of the initial switch states; the cast requires the helper's model to be a
	 * DemoHXSDKModel, otherwise onCreate throws ClassCastException.
	 */
	DemoHXSDKModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_set);
		ViewUtils.inject(this);
		chatOptions = EMChatManager.getInstance().getChatOptions();

		model = (DemoHXSDKModel) HXSDKHelper.getInstance().getModel();
		// When a setting is on, the open icon is VISIBLE and the closed one INVISIBLE (not GONE);
		// when it is off, this is reversed. onClick relies on this, treating a visible open icon
		// as on.
		if (model.getSettingMsgNotification()) {
			mOpenNotificationIv.setVisibility(View.VISIBLE);
			mCloseNotificationIv.setVisibility(View.INVISIBLE);
		} else {
			mOpenNotificationIv.setVisibility(View.INVISIBLE);
			mCloseNotificationIv.setVisibility(View.VISIBLE);
		}
		if (model.getSettingMsgSound()) {
			mOpenVoiceIv.setVisibility(View.VISIBLE);
			mCloseVoiceIv.setVisibility(View.INVISIBLE);
		} else {
			mOpenVoiceIv.setVisibility(View.INVISIBLE);
			mCloseVoiceIv.setVisibility(View.VISIBLE);
		}

		if (model.getSettingMsgVibrate()) {
			mOpenShakeIv.setVisibility(View.VISIBLE);
			mCloseShakeIv.setVisibility(View.INVISIBLE);
		} else {
			mOpenShakeIv.setVisibility(View.INVISIBLE);
			mCloseShakeIv.setVisibility(View.VISIBLE);
		}
		if (model.getSettingMsgSpeaker()) {
			mOpenYsqIv.setVisibility(View.VISIBLE);
			mCloseYsqIv.setVisibility(View.INVISIBLE);
		} else {
			mOpenYsqIv.setVisibility(View.INVISIBLE);
			mCloseYsqIv.setVisibility(View.VISIBLE);
		}

		mTitletext.setText(getString(R.string.message_set));
		
		// All five rows share this activity as listener; onClick tells them apart by view id.
		mNotificationRL.setOnClickListener(this);
		mShakeRL.setOnClickListener(this);
		mVoiceRL.setOnClickListener(this);
		mYangshengqiRL.setOnClickListener(this);
		mBackRL.setOnClickListener(this);
	}

	/**
	 * Each switch case follows the same steps: flip the icon pair, change one flag on chatOptions,
	 * push the options to EMChatManager, then store the value through the helper's model.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.title_backRL:
				finish();
				break;
			case R.id.switch_notification_RL:
				
				// Turning notifications off also hides the sound and vibration rows (GONE) but
				// keeps their values, and turning them on shows the rows again. For example, with
				// sound on, switching notification off and then on brings the sound row back still
				// showing on.
				if (mOpenNotificationIv.getVisibility() == View.VISIBLE) {
					mOpenNotificationIv.setVisibility(View.INVISIBLE);
					mCloseNotificationIv.setVisibility(View.VISIBLE);
					mVoiceRL.setVisibility(View.GONE);
					mShakeRL.setVisibility(View.GONE);
					chatOptions.setNotificationEnable(false);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgNotification(false);
				} else {
					mOpenNotificationIv.setVisibility(View.VISIBLE);
					mCloseNotificationIv.setVisibility(View.INVISIBLE);
					mVoiceRL.setVisibility(View.VISIBLE);
					mShakeRL.setVisibility(View.VISIBLE);
					chatOptions.setNotificationEnable(true);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgNotification(true);
				}
				
				break;
			// The sound row maps to setNoticeBySound and setSettingMsgSound.
			case R.id.switch_voice_RL:
				
				if (mOpenVoiceIv.getVisibility() == View.VISIBLE) {
					mOpenVoiceIv.setVisibility(View.INVISIBLE);
					mCloseVoiceIv.setVisibility(View.VISIBLE);
					chatOptions.setNoticeBySound(false);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgSound(false);
				} else {
					mOpenVoiceIv.setVisibility(View.VISIBLE);
					mCloseVoiceIv.setVisibility(View.INVISIBLE);
					chatOptions.setNoticeBySound(true);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgSound(true);
				}
				
				break;
			// The vibration row maps to setNoticedByVibrate and setSettingMsgVibrate.
			case R.id.switch_shake_RL:
				
				if (mOpenShakeIv.getVisibility() == View.VISIBLE) {
					mOpenShakeIv.setVisibility(View.INVISIBLE);
					mCloseShakeIv.setVisibility(View.VISIBLE);
					chatOptions.setNoticedByVibrate(false);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(false);
				} else {
					mOpenShakeIv.setVisibility(View.VISIBLE);
					mCloseShakeIv.setVisibility(View.INVISIBLE);
					chatOptions.setNoticedByVibrate(true);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(true);
				}
				
				break;
			// The speaker row maps to setUseSpeaker, and the notification switch never hides it.
			case R.id.switch_yangshengqi_RL:
				
				if (mOpenYsqIv.getVisibility() == View.VISIBLE) {
					mOpenYsqIv.setVisibility(View.INVISIBLE);
					mCloseYsqIv.setVisibility(View.VISIBLE);
					chatOptions.setUseSpeaker(false);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgSpeaker(false);
				} else {
					mOpenYsqIv.setVisibility(View.VISIBLE);
					mCloseYsqIv.setVisibility(View.INVISIBLE);
					chatOptions.setUseSpeaker(true);
					EMChatManager.getInstance().setChatOptions(chatOptions);
					HXSDKHelper.getInstance().getModel().setSettingMsgSpeaker(true);
				}
				break;
				
			default:
				break;
		}
	}

}
