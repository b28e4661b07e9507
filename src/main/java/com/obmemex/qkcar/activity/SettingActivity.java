/*
 * Settings screen that wires each row to an action. Back closes it, and the message settings,
 * feedback, about and after-sale rows open their own screens. The upgrade row only shows a notice.
 * Signing out and clearing the cache first ask for confirmation through a select dialog. Sign-out
 * wipes every stored preference and returns to login. Cache clearing removes the QKCAR folder on
 * external storage through the recursive deleteFolderFile.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {

	@ViewInject(R.id.title_text) private TextView mTitleTv;// 标题
	@ViewInject(R.id.title_backRL) private RelativeLayout mBackRL;// 返回按钮
	@ViewInject(R.id.setting_setmessage) private RelativeLayout mMessageSetRL;// 消息设置
	@ViewInject(R.id.setting_upgrade) private RelativeLayout mUpgradeRL;// 升级
	@ViewInject(R.id.setting_clearcache) private RelativeLayout mClearRL;// 清理缓存
	@ViewInject(R.id.setting_signout) private RelativeLayout mSignoutRL;// 退出登录
	@ViewInject(R.id.setting_about) private RelativeLayout mAboutRL;// 关于
	@ViewInject(R.id.setting_aftersaleservice) private RelativeLayout mAfterRL;// 售后服务
	@ViewInject(R.id.setting_feedback) private RelativeLayout mFeedbackRL;// 反馈

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ViewUtils.inject(this);
		initview();
		solve();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initview() {
		mTitleTv.setText(getString(R.string.setting));
	}

	/**
	 * 事件处理
	 */
	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSignoutRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showSelectDialog(SettingActivity.this, getString(R.string.confirm_quit), new Dialog.DialogClickListener() {

					@Override
					public void confirm() {
						// Clears all keys in the shared preferences, including the token the
						// search screen sends, then opens login and finishes so that back does not
						// return here.
						SharedPreferencesUtils.getEdit(SettingActivity.this).clear().commit();
						Intent tologin = new Intent(SettingActivity.this, LoginActivity.class);
						startActivity(tologin);
						finish();
					}

					@Override
					public void cancel() {
					}
				});
			}
		});
		mMessageSetRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toset = new Intent(SettingActivity.this, MessageSetActivity.class);
				startActivity(toset);
			}
		});

		mUpgradeRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only shows the upgrade tip; neither button does anything further.
				Dialog.showRadioDialog(SettingActivity.this, getString(R.string.upgrade_tip), new Dialog.DialogClickListener() {

					@Override
					public void confirm() {
					}

					@Override
					public void cancel() {
					}
				});

			}
		});
		mClearRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showSelectDialog(SettingActivity.this, getString(R.string.setting_clear), new Dialog.DialogClickListener() {

					@Override
					public void confirm() {
						// Passes true so that the QKCAR folder itself is removed too once it is
						// empty.
						deleteFolderFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/QKCAR", true);
						// The success message is shown whatever deleteFolderFile managed to
						// remove, since that method reports nothing back.
						showSuc(SettingActivity.this, getString(R.string.setting_over));
					}

					@Override
					public void cancel() {
					}
				});
			}
		});
		mFeedbackRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toset = new Intent(SettingActivity.this, FeedbackActivity.class);
				startActivity(toset);
			}
		});
		mAboutRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toset = new Intent(SettingActivity.this, WebAboutActivity.class);
				startActivity(toset);
			}
		});
		mAfterRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toset = new Intent(SettingActivity.this, AfterActivity.class);
				startActivity(toset);
			}
		});
	}

	/**
	 * 删除文件夹
	 * 
	 * <p><variable>filePath</variable> 文件夹路径 </p>
	 * <p><variable>deleteThisPath</variable>[true or false]如果为true，则删除所有子目录和文件,包括该文件夹
	 * </p> <p>if not ,则只删除子目录和文件 </p>
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
		// Walks depth-first: every child is removed with deleteThisPath true before the parent is
		// judged, e.g. for QKCAR/img/a.jpg it deletes a.jpg, then the emptied img, then QKCAR. A
		// null or empty path does nothing.
		if (!TextUtils.isEmpty(filePath)) {
			try {
				File file = new File(filePath);
				if (file.isDirectory()) {// 如果下面还有文件
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						// Each recursive call has its own try block, so a child that fails is
						// logged and its siblings are still processed.
						deleteFolderFile(files[i].getAbsolutePath(), true);
					}
				}
				// With false, only the contents go and the folder named by filePath is kept.
				if (deleteThisPath) {
					if (!file.isDirectory()) {// 如果是文件删除
						file.delete();
					} else {// 目录
						// A directory is removed only if its listing is now empty; any entry left
						// behind keeps it in place.
						if (file.listFiles().length == 0) {// 目录下没有文件或目录,删除该目录
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				// Any exception here is printed and swallowed, so the caller never learns that
				// something could not be deleted.
				e.printStackTrace();
			}
		}
	}

}
