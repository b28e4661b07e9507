/*
 * Base Activity that gives subclasses shared helpers: hiding the soft keyboard, applying a
 * locale-dependent font to a view tree, short toasts, and a single SVProgressHUD overlay for
 * loading, success and error states. Each instance adds itself to the MyCarApp activity list when
 * constructed and removes itself in onDestroy, so MyCarApp.exit can finish every live screen.
 * Resume, pause and touch events are also reported to Bugtags.
 */
package com.obmemex.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bugtags.library.Bugtags;
import com.obmemex.qkcar.activity.FontManager;

public class BaseActivity extends Activity {
    private ProgressDialog Myprogress;
    private Toast MyToast ;
    /**
     * Runs before onCreate and relies on MyCarApp already being constructed, since getInstance
     * returns the static field set in the MyCarApp constructor.
     */
    public BaseActivity(){
        MyCarApp.getInstance().addActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * 关闭虚拟键盘
     */

    public void closekey(){
        // peekDecorView returns null when the window has no decor yet; in that case there is no
        // window token, so nothing is hidden.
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
        // Both typefaces are loaded from assets on every call. The root must be a ViewGroup or the
        // cast fails. Language "en" gets corbert, "zh" gets lanting, and any other language leaves
        // the fonts unchanged.
        Typeface corbert = Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
        Typeface lanting = Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");
        if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
            FontManager.changeFonts((ViewGroup)root,activity,corbert);
        }else if(getResources().getConfiguration().locale.getLanguage().equals("zh")){
            FontManager.changeFonts((ViewGroup)root,activity,lanting);
        }

    }
    long lastTime =0;
    public void showToast(String cont){
        if(MyToast!=null){
            MyToast.cancel();
        }
        Toast.makeText(getBaseContext(),cont, Toast.LENGTH_SHORT).show();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in the constructor, so exit() no longer finishes this
        // activity.
        MyCarApp.getInstance().removeActivity(this);
        if(MyToast!=null){
            MyToast.cancel();
        }

    }
    /**
     * progressdialog
     */
    public void showPD(String cont,Context context){
        // Any HUD already showing on the context is dismissed first, so a new call replaces the
        // overlay rather than stacking it; showSuc and showError follow the same step.
        canclePD(context);
        SVProgressHUD.showWithStatus(context, cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }

    public void showPD(Context context){
        canclePD(context);
        SVProgressHUD.showWithMaskType(context,SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }
    public void canclePD(Context context){
        // The isShowing guard makes this safe to call when no HUD is on screen.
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
        // Paired with Bugtags.onPause in onPause, so the library sees each resume and pause.
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Bugtags receives every touch before normal dispatch, and the method returns the
        // platform's own dispatch result.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
