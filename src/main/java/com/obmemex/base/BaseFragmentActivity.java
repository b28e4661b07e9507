/*
 * FragmentActivity base with the same helpers as BaseActivity: soft keyboard hiding,
 * locale-dependent fonts, toasts and one SVProgressHUD overlay per context. Construction adds the
 * instance to MyCarApp's activity list and onDestroy removes it. The list therefore holds only
 * screens not yet destroyed, which MyCarApp.exit finishes. onResume, onPause and every touch
 * dispatch are reported to Bugtags.
 */
package com.obmemex.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bugtags.library.Bugtags;
import com.obmemex.qkcar.activity.FontManager;

public class BaseFragmentActivity extends FragmentActivity {
    private ProgressDialog Myprogress;
    public BaseFragmentActivity (){
        // Needs MyCarApp.getInstance() to be non-null, which holds once the application object has
        // been constructed.
        MyCarApp.getInstance().addActivity(this);
    }
    /**
     * 关闭虚拟键盘
     */

    public void closekey(){
        // Without a decor view there is no window token, so the keyboard call is skipped.
        View view=getWindow().peekDecorView();
        if(view!=null)
        {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     *设定字库，语言为中文的字库，为英文字库
     * @param root 各主控件
     */
    public void setTextType(View root,Activity activity){
        // Typefaces are created on each call. With root as a ViewGroup, "en" gets corbert, "zh"
        // gets lanting, and other languages keep their current fonts.
        Typeface corbert = Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
        Typeface lanting = Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");
        if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
            FontManager.changeFonts((ViewGroup) root, activity, corbert);
        }else if(getResources().getConfiguration().locale.getLanguage().equals("zh")){
            FontManager.changeFonts((ViewGroup)root,activity,lanting);
        }

    }
    protected long lastTime =0;
    private Toast MyToast;
    public void showToast(String cont){
        if(MyToast!=null){
            MyToast.cancel();
        }
        Toast.makeText(getBaseContext(),cont, Toast.LENGTH_SHORT).show();
    }

    protected void onDestroy() {
        super.onDestroy();
        // This removal pairs with the add in the constructor; without it, exit() would call finish
        // on an already destroyed activity.
        MyCarApp.getInstance().removeActivity(this);
        if(MyToast!=null){
            MyToast.cancel();
        }

    }
    /**
     * progressdialog
     */
    public void showPD(String cont,Context context){
        // Any visible HUD on the context is dismissed first, so only one overlay shows; the other
        // show methods use the same step.
        canclePD(context);
        SVProgressHUD.showWithStatus(context, cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }

    public void showPD(Context context){
        canclePD(context);
        SVProgressHUD.showWithMaskType(context,SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }
    public void canclePD(Context context){
        // The isShowing guard makes this a no-op when no HUD is up.
        if(SVProgressHUD.isShowing(context)){
            SVProgressHUD.dismiss(context);
        }
    }
    public void showSuc(Context context,String cont){
        canclePD(context);
        SVProgressHUD.showSuccessWithStatus(context, cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }
    public void showError(Context context,String cont){
        canclePD(context);
        SVProgressHUD.showErrorWithStatus(context, cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with Bugtags.onPause below, so the library sees each resume and pause.
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The touch goes to Bugtags first and is then dispatched normally; the result of the
        // normal dispatch is returned.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
