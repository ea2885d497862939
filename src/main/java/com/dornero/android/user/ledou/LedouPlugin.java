/*
 * Runs a Ledou account login. It either shows a LoginDialog from login, or builds an embeddable
 * form from onCreateView whose click listeners call back into ledouLoginAction, quicklyLogin or
 * register. Network work goes through ApiRequest, or through NetworkLoginTask on the ThreadPool
 * executor, and callback objects receive the results. loginDirectly is the shared finish. It
 * copies the stored token and secret from UserHelper into SessionStore, dismisses every tracked
 * dialog, closes the loading bar and reports OK or ERROR to loginHandler. onInitialize must run
 * first, because userInterface, userHelper, density and uiTool are all set there.
 */
package com.dornero.android.user.ledou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s1.lib.internal.ApiRequest;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.SessionStore;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.LoginAbstract;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.s1.lib.util.DrawableUtils;
import com.s1.lib.util.Logger;
import com.dornero.android.user.ledou.ui.ClearEditText;
import com.dornero.android.user.ledou.ui.LedouUiTool;
import com.dornero.android.user.ledou.ui.LoginDialog;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 内置的乐逗游戏账号登录插件。<br>
 * 自动完成游戏账号注册、登录等过程
 */
public class LedouPlugin extends LoginAbstract {
    
    /**
     * Log tag passed to Logger in loginDirectly.
     */
    protected static final String TAG = "LedouPlugin";
    
    /**
     * These ids chain the rows of the RelativeLayout: each row uses addRule(BELOW, id) on the row
     * above it (logo, edit box, find-password row, buttons), so changing one id breaks the
     * stacking.
     */
    protected static final int LOGO_VIEW_ID = 111;
    
    protected static final int EDIT_LAYOUT_ID = 161;
    
    /**
     * Ids of the inputs and buttons created in createContentView.
     */
    public static final int USERNAME_INPUT_ID = 0x110;
    
    public static final int PASSWORD_INPUT_ID = 0x111;
    
    protected static final int FORGET_ROW_ID = 151;
    
    public static final int FIND_PWD_ID = 0x212;
    
    public static final int QUICK_LOGIN_BUTTON_ID = 0x214;
    
    public static final int LOGIN_BUTTON_ID = 0x213;

    /**
     * Alphabet for generatePwd; its length is the bound for each random index.
     */
    private static final char[] DIGITS = new char[]{'0','1','2','3','4','5','6','7','8','9'};
    
    private static byte[] EMPTY_BYTES = new byte[0];
    
    private LedouUiTool uiTool;
    
    private UserInterface userInterface;
    
    /**
     * Display density taken in onInitialize; the find-password link multiplies it directly instead
     * of going through uiTool.dp.
     */
    private float density;
    
    /**
     * login replaces null with an empty string, while onCreateView stores the value it receives as
     * it is.
     */
    private String extraInfo="";
    
    /**
     * Receives the final PluginResult from loginDirectly; while it is null, that result is not
     * delivered.
     */
    PluginResultHandler loginHandler = null;
    
    UserHelper userHelper = null;
    
    /**
     * The reference is weak so the plugin does not keep an Activity alive; getActivity then
     * returns null.
     */
    private WeakReference<Activity> activityRef = null; // 主要作为createView和true login时的activity参数
    
    /**
     * Every dialog opened by login(Activity) is added here, and loginDirectly dismisses each
     * entry.
     */
    public final List<LoginDialog> loginDialogs = new ArrayList<LoginDialog>();

    /**
     * Root of the form most recently built by onCreateView.
     */
    RelativeLayout contentLayout;

    List<Dialog> dialogs = new ArrayList<Dialog>();
    
    /**
     * 仅创建插件实例时调用
     * 
     * @param appContext 通常是ApplicationContext
     */
    @Override
    protected void onInitialize(Context appContext) {
        // Resolved by the plugin name "user". Every drawable and string lookup in this class goes
        // through it, so it must be set before any view is built.
        userInterface = (UserInterface) PluginManager.getInstance(null).getPlugin("user");
        userHelper = new UserHelper(appContext);
        density = appContext.getResources().getDisplayMetrics().density;
        // Given the application context, not an Activity; getUiTool rebuilds it lazily if it is
        // still null.
        uiTool = new LedouUiTool(appContext, this); // 这里传入application context
    }
    
    /**
     * Carries the input for ledouLoginAction, quicklyLogin and register; this class does not read
     * type.
     */
    public static final class LoginParams {
        
        public String username;
        
        public String password;

        public int type;
        
    }

    /**
     * 向最終用戶彈出登錄UI並根據用戶輸入自動完成請求
     */
    @Override
    public void login(Activity activity, String extraInfo, PluginResultHandler handler) {
        // Null becomes an empty string, so LoginDialog receives a non-null value.
        this.extraInfo = (extraInfo==null) ? "" : extraInfo;
        this.loginHandler = handler;
        this.activityRef = new WeakReference<Activity>(activity);
        // No dialog is shown here; a LoginTask holding the activity is handed to post.
        post(new LoginTask(this, activity));
    }

    /**
     * 获取游戏内View
     */
    @Override
    public View onCreateView(Activity activity, String extraInfo, PluginResultHandler handler) {
        activityRef = new WeakReference<Activity>(activity);
        
        this.loginHandler = handler;
        this.extraInfo = extraInfo;
        // The cast holds because createContentView returns the RelativeLayout it builds.
        this.contentLayout = (RelativeLayout) createContentView(activity);

        return contentLayout;
    }
    
    /**
     * Builds the form from top to bottom. A single LoginDialogHolder is shared by the
     * find-password, quick-login and login listeners.
     */
    private View createContentView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        
        final LoginDialogHolder holder = new LoginDialogHolder(this);
        ImageView imageView = new ImageView(context);
        imageView.setId(LOGO_VIEW_ID);
        imageView.setImageDrawable(uiTool.scaleDrawable(userInterface.getDrawable("dgc_ledou_logo.png")));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addView(imageView, params);
        
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setFocusableInTouchMode(true); 
        wrapper.setFocusable(true);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setId(EDIT_LAYOUT_ID);
        wrapper.setBackgroundDrawable(userInterface.getDrawable("dgc_edittext_bg.9.png"));
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // uiTool.dp converts density-independent units to pixels for every margin and padding
        // except the find-password margin.
        params1.topMargin = uiTool.dp(10);
        params1.addRule(RelativeLayout.BELOW, LOGO_VIEW_ID);
        layout.addView(wrapper, params1);

        final ClearEditText usernameInput = new ClearEditText(context);
        usernameInput.setClearDrawables(userInterface.getDrawable("dgc_edit_clear.png")
                , userInterface.getDrawable("dgc_edit_clear_action.png"));
        usernameInput.setId(USERNAME_INPUT_ID);
        usernameInput.setHint(userInterface.getString("chat_ledou_username_hint"));
        usernameInput.setSingleLine(true);
        usernameInput.setBackgroundColor(Color.TRANSPARENT);
        usernameInput.setTextSize(17);
        usernameInput.setPadding(uiTool.dp(7), uiTool.dp(7), uiTool.dp(7), uiTool.dp(7)
                );
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params2.leftMargin = uiTool.dp(20);
        wrapper.addView(usernameInput, params2);
        
        // 分隔线
        View splitter = new View(context);
        splitter.setBackgroundColor(Color.parseColor("#F0F0F0"));
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, uiTool.dp(1));
        wrapper.addView(splitter, params3);
        
        final ClearEditText passwordInput = new ClearEditText(context);
        passwordInput.setClearDrawables(userInterface.getDrawable("dgc_edit_clear.png")
                , userInterface.getDrawable("dgc_edit_clear_action.png"));
        passwordInput.setId(PASSWORD_INPUT_ID);
        passwordInput.setHint(userInterface.getString("chat_pwd_hint"));
        passwordInput.setSingleLine(true);
        passwordInput.setTextSize(17);
        passwordInput.setPadding(uiTool.dp(7), uiTool.dp(7), uiTool.dp(7), uiTool.dp(7)
                );
        passwordInput.setBackgroundColor(Color.TRANSPARENT);
        // The password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params4.leftMargin = uiTool.dp(20);
        wrapper.addView(passwordInput, params4);
        
        // 第二行（忘记密码）
        final LinearLayout extraBar = new LinearLayout(context);
        extraBar.setOrientation(LinearLayout.HORIZONTAL);
        extraBar.setId(FORGET_ROW_ID);
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params5.topMargin = uiTool.dp(6);
        params5.addRule(RelativeLayout.BELOW, EDIT_LAYOUT_ID);
        layout.addView(extraBar, params5);
  
        TextView tip = new TextView(context);
        tip.setTextColor(Color.parseColor("#999999"));
        tip.setText(userInterface.getString("chat_forget_pwd"));
        tip.setTextSize(16);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        extraBar.addView(tip, lps);
        
        TextView forgetPassword = new TextView(context);
        forgetPassword.setId(FIND_PWD_ID);
        forgetPassword.setTextColor(Color.parseColor("#339A07"));
        forgetPassword.setText(userInterface.getString("chat_find_pwd"));
        forgetPassword.setTextSize(16);
        forgetPassword.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        forgetPassword.setOnClickListener(new ForgetPwdListener(this, holder));
        // Plain density scaling, for example density 2.0 gives a 20 px margin and density 1.5
        // gives 15 px.
        params6.leftMargin = (int) (10 * density);
        extraBar.addView(forgetPassword, params6);
        
          // 快速登录/登录 button
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
      buttons.setId(141);
      RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      buttonsParams.topMargin = uiTool.dp(6);
      buttonsParams.addRule(RelativeLayout.BELOW, FORGET_ROW_ID);
      layout.addView(buttons, buttonsParams);
      
      Button registerButton = new Button(context);
      registerButton.setId(QUICK_LOGIN_BUTTON_ID);
      registerButton.setBackgroundDrawable(getWhiteButtonBg());
      registerButton.setTextColor(Color.parseColor("#666666"));
      registerButton.setTextSize(18);
      registerButton.setPadding(0, uiTool.dp(8.5f), 0, uiTool.dp(8.5f)
              );
      registerButton.setText(userInterface.getString("chat_quickly_login_submit"));
      LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // Both buttons wrap their content, so the weights only split the leftover width: quick login
      // gets 0.6/1.6 = 37.5% of it and login gets 62.5%.
      params7.weight = 0.6f;
      params7.rightMargin = uiTool.dp(10);
      buttons.addView(registerButton, params7);
      // Unlike the login listener, the quick-login listener also receives both input views.
      registerButton.setOnClickListener(new QuickLoginListener(this, usernameInput, passwordInput, holder));
      
      Button loginButton = new Button(context);
      loginButton.setId(LOGIN_BUTTON_ID);
      loginButton.setBackgroundDrawable(getGreenButtonBg());
      loginButton.setTextColor(Color.parseColor("#FFFFFF"));
      loginButton.setTextSize(18);
      loginButton.setPadding(0, uiTool.dp(8.5f), 0, uiTool.dp(8.5f)
              );
      loginButton.setText(userInterface.getString("chat_login_submit"));
      LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params8.weight = 1.0f;
      buttons.addView(loginButton, params8);
      loginButton.setOnClickListener(new LoginClickListener(this, holder));

      return layout;
    }
    
    /**
     * Produces "Ledou" plus six digits from java.util.Random, for example Ledou042917. Leading
     * zeros are kept because each digit is appended separately, so the result always has 11
     * characters.
     */
    final String generateNickname() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(5+6);
        sb.append("Ledou");
        for (int i = 0; i < 6; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
    
    /**
     * Produces six digits, each drawn by SecureRandom from DIGITS with an index in 0..9, so there
     * are 10^6 possible values, for example "083512".
     */
    final String generatePwd() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(6);
        final int size = DIGITS.length;
        for (int i = 0; i < 6; i++) {
          sb.append(DIGITS[random.nextInt(size)]);
        }
        return sb.toString();
    }

    /**
     * Pairs the normal and the "_action" green images through DrawableUtils.newSelector;
     * getWhiteButtonBg does the same with the white images.
     */
    private Drawable getGreenButtonBg() {
        Drawable drawable = userInterface.getDrawable("dgc_button_green.9.png");
        Drawable drawableAction = userInterface.getDrawable("dgc_button_green_action.9.png");
        return DrawableUtils.newSelector(drawable, drawableAction);
    }
    
    private Drawable getWhiteButtonBg() {
        Drawable drawable = userInterface.getDrawable("dgc_button_white.9.png");
        Drawable drawableAction = userInterface.getDrawable("dgc_button_white_action.9.png");
        return DrawableUtils.newSelector(drawable, drawableAction);
    }
    
    /**
     * Each call creates its own holder and dialog and tracks that dialog. An exception from show
     * is swallowed, and the dialog stays in loginDialogs either way.
     */
    final void login(Activity activity) {
        final LoginDialogHolder holder = new LoginDialogHolder(this);
        final LoginDialog loginDialog = new LoginDialog(activity, this, extraInfo, holder.holderTag);
        
        holder.setLoginDialog(loginDialog);
        
        loginDialogs.add(loginDialog);
        loginDialog.setOnCancelListener(new LoginDialogCancelListener(this));
        try {
            loginDialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    public UserHelper getUserHelper() {
        return userHelper;
    }

    public Activity getActivity() {
        // Null before login or onCreateView has run, and also after the Activity has been
        // collected.
        return activityRef==null ? null : activityRef.get();
    }

    public void ledouLoginAction(LoginParams loginParams) {
        // 先判断是否之前登录过，且密码没有改变过，是就直接执行loginDirectly()
        final String username = loginParams.username;
        final String password = loginParams.password;
        // A matching saved username with the literal "******" password reuses the stored token and
        // sends no request. For example, input "abc"/"******" with saved username "abc" calls
        // loginDirectly, while "abc"/"123456" sends a network login.
        if (username.equals(userHelper.getUsername()) && password.equals("******")) {
            loginDirectly();
        } else {
            ApiRequest request = RequestManager.createRequest(getApplicationContext(), ApiRequest.TYPE_LEDOU_LOGIN);
            request.addParam("login_name", username);
            request.addParam("login_password", password);
            // LoginCallback receives the username along with the response.
            request.setCallback(new LoginCallback(this, username));
            // 开始执行
            request.execute();
        }
    }

    public void loginDirectly() {
        Logger.debug(TAG, "loginDirectly");
        String token = userHelper.getAccessToken();
        String secret = userHelper.getTokenSecret();
        // Both values must be present. Otherwise the dialogs are still dismissed and the loading
        // bar is still closed, but the handler gets ERROR.
        if (token != null && secret != null) {
            SessionStore session = SessionStore.getInstance();
            session.put("access_token", token);
            session.put("token_secret", secret);
            session.put("is_token_ready", true);
            // The token becomes visible to other SessionStore readers only after commit, which
            // follows all three puts.
            session.commit();

            Logger.info(TAG, "token and secret ready");
            // 弹出层可能已经被打开，关闭之
            for (LoginDialog loginDialog : loginDialogs) {
                loginDialog.dismiss();
            }
            closeLoadingBar();
            Map<String, Object> properties = new HashMap<String, Object>();
            // The result keys token_key and token_secret match the field names of RegisterInfo.
            properties.put("token_key", token);
            properties.put("token_secret", secret);
            PluginResult result = new PluginResult(PluginResult.Status.OK, properties);
            if (loginHandler != null) {
                loginHandler.onHandlePluginResult(result);
            }

        } else {
            for (LoginDialog loginDialog : loginDialogs) {
                loginDialog.dismiss();
            }
            closeLoadingBar();
            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            if (loginHandler != null) {
                loginHandler.onHandlePluginResult(result);
            }
        }
    }

    public void quicklyLogin(LoginParams loginParams) {
        final String nickname = loginParams.username;
        final String pwd = loginParams.password;
        // 执行快速注册请求
        QuicklyLoginCallback aLoginCallback = new QuicklyLoginCallback(this, loginParams);
        // Sends type "1"; the request runs on the ThreadPool executor, not on the calling thread.
        ThreadPool.getExecutor().execute(new NetworkLoginTask(this, "1", nickname, pwd, aLoginCallback));
    }

    public void register(LoginParams loginParams) {
        final String nickname = loginParams.username;
        final String pwd = loginParams.password;
        // 执行注册请求
        RegisterCallback aLoginCallback = new RegisterCallback(this);
        // Passes a null type where quicklyLogin passes "1"; the callback is a RegisterCallback
        // instead of a QuicklyLoginCallback.
        ThreadPool.getExecutor().execute(new NetworkLoginTask(this, null, nickname, pwd, aLoginCallback));
    }
    
    private void registerUser(String userName, String pwd, String type, boolean needRequestNewAddress, RequestCallback cb) {
        ThreadPool.getExecutor().execute(new NetworkLoginTask(this, type, userName, pwd, cb));
    }

    public LedouUiTool getUiTool() {
        // Lazy fallback in case onInitialize has not set uiTool.
        if (uiTool == null) {
            uiTool = new LedouUiTool(getApplicationContext(), this);
        }
        return uiTool;
    }

    public String getString(String name) {
        return userInterface.getString(name);
    }

    public Drawable getDrawable(String name) {
        return userInterface.getDrawable(name);
    }

    public void showLoadingBar(Activity activity) {
        // A null activity posts nothing, so no loading bar appears.
        if (activity != null) {
            post(new ShowLoadingBarTask(this, activity));
        }
    }

    public void closeLoadingBar() {
        // Posted unconditionally, whether or not a loading bar is showing.
        post(new CloseLoadingBarTask(this));
    }
}
