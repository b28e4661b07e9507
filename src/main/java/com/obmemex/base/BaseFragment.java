/*
 * Fragment version of the base activity helpers: keyboard hiding, locale-based fonts, short toasts
 * and the SVProgressHUD overlay, all resolved through getActivity(). Because every helper uses the
 * host activity, call them only while the fragment is attached. Unlike the activity bases, it
 * neither registers with MyCarApp nor forwards events to Bugtags.
 */
package com.obmemex.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.obmemex.qkcar.activity.FontManager;

public class BaseFragment extends Fragment {
    /**
     * 关闭虚拟键盘
     */

    public void closekey(){
        // getActivity() must be non-null here. A null decor view means there is no window token,
        // so the keyboard call is skipped.
        View view=getActivity().getWindow().peekDecorView();
        if(view!=null)
        {
            InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    /**
     *设定字库，语言为中文的字库，为英文字库
     * @param root 各主控件
     */
    public void setTextType(View root){
        // Same locale rule as the activity version: "en" uses corbert, "zh" uses lanting, and
        // other languages are left alone. The root must be a ViewGroup.
        Typeface corbert = Typeface.createFromAsset(getActivity().getAssets(), "fonts/corbert1.otf");
        Typeface lanting = Typeface.createFromAsset(getActivity().getAssets(), "fonts/lanting.TTF");
        if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
            FontManager.changeFonts((ViewGroup)root,getActivity(),corbert);
        }else if(getResources().getConfiguration().locale.getLanguage().equals("zh")){
            FontManager.changeFonts((ViewGroup)root,getActivity(),lanting);
        }

    }
    private Toast MyToast ;
    public void showToast(String cont){
        if(MyToast!=null){
            MyToast.cancel();
        }
        // The toast uses the host activity as its context.
        Toast.makeText(getActivity(),cont, Toast.LENGTH_SHORT).show();
    }

    public void onDestroy() {
        super.onDestroy();
        if(MyToast!=null){
            MyToast.cancel();
        }
    }
    private ProgressDialog Myprogress;
    /**
     * progressdialog
     */
    public void showPD(String cont){
        // Any HUD on the host activity is dismissed first, so the new overlay replaces the old
        // one; the success and error variants do the same.
        canclePD();
        SVProgressHUD.showWithStatus(getActivity(), cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }

    public void showPD(){
        canclePD();
        SVProgressHUD.showWithMaskType(getActivity(), SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }
    public void canclePD(){
        // Guarded by isShowing, so calling it with no overlay present does nothing.
        if(SVProgressHUD.isShowing(getActivity())){
            SVProgressHUD.dismiss(getActivity());
        }
    }
    public void showSuc(String cont){
        canclePD();
        SVProgressHUD.showSuccessWithStatus(getActivity(), cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }
    public void showError(String cont){
        canclePD();
        SVProgressHUD.showErrorWithStatus(getActivity(), cont, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }
}
