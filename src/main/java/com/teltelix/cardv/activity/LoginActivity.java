/*
 * Serves as one screen for both sign-in and registration against the app server, usable only after
 * the user ticks the agreement box. Both buttons go through loginClick, which checks agreement and
 * input lengths, builds a signed parameter map and posts it. A successful reply stores the user in
 * PersonModel and in the "Config" preferences, sends the push registration and closes the screen.
 * The agreement text holds two clickable spans that open ProtocolActivity with a timestamped page
 * address.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.jalrovia.sportdv.R;
import com.umeng.analytics.MobclickAgent;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.PersonModel;
import com.teltelix.cardv.utils.PostNetWork;
import com.teltelix.cardv.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{

    public static String TAG = LoginActivity.class.getSimpleName();
    private TextView loginBtn,registBtn;
    private ImageView agreeImageView;

    private EditText phoneEditText,passwordEditText;
    /**
     * Starts false, so both buttons begin with the disabled background. loginClick checks this
     * flag, not the background.
     */
    private boolean isAgree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitleBarBack();
        setTitleBarTitle(getResources().getString(R.string.login_title));
        JPushInterface.init(getApplicationContext());
        initView();
    }

    private void initView() {
        // Fires the "reg_start" analytics event every time this screen is created, whether the
        // user later signs in, registers or leaves.
        MobclickAgent.onEvent(this,"reg_start");
        phoneEditText = findViewById(R.id.phone);
        passwordEditText = findViewById(R.id.yzm);
        loginBtn = findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects the login action and false (the register button) selects the
                // register action; the rest of the request is identical.
                loginClick(true);
            }
        });

        registBtn = findViewById(R.id.register_btn);
        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClick(false);
            }
        });
        //服务协议、隐私政策
        String string = "《服务协议》" + "《隐私政策》";
        // Each title, brackets included, is 6 characters, so spans [0,6) and [6,12) cover the
        // first and second title exactly; changing either text means changing these indices.
        SpannableString ss = new SpannableString(string);
        MyClickableSpan myClickableSpan = new MyClickableSpan("点击了",1);
        MyClickableSpan myClickableSpan2= new MyClickableSpan("",2);
        ss.setSpan(myClickableSpan, 0, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(myClickableSpan2, 6, 12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


        TextView readProtocol_tv = findViewById(R.id.read_xy);
        // LinkMovementMethod is what makes the spans' onClick fire on taps.
        readProtocol_tv.setMovementMethod(LinkMovementMethod.getInstance());
        readProtocol_tv.setTextSize(14);
        readProtocol_tv.setText(ss);

        agreeImageView = findViewById(R.id.agreeImageView);
        loginBtn.setBackground(getResources().getDrawable(R.drawable.login_unable));
        registBtn.setBackground(getResources().getDrawable(R.drawable.login_unable));

        agreeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips agreement and swaps the images and both buttons' backgrounds to
                // match.
                isAgree = !isAgree;
                if (isAgree){
                    agreeImageView.setImageResource(R.mipmap.pro_select);
                    loginBtn.setBackground(getResources().getDrawable(R.drawable.login_selector));
                    registBtn.setBackground(getResources().getDrawable(R.drawable.login_selector));
                }else {
                    agreeImageView.setImageResource(R.mipmap.pro_unselect);
                    loginBtn.setBackground(getResources().getDrawable(R.drawable.login_unable));
                    registBtn.setBackground(getResources().getDrawable(R.drawable.login_unable));
                }
            }
        });

    }

    private void loginClick(boolean isLogin) {
        if (!isAgree){
            Toast.makeText(this,getResources().getString(R.string.aggre_protocol),Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone check is on length only: any 11 characters pass, while 10 or 12 show the
        // toast.
        if (phoneEditText.getText().toString().length()!=11) {
            Toast.makeText(this,"请输入11位手机号",Toast.LENGTH_SHORT).show();
             return;
        }
        // The password must be 6 to 16 characters inclusive, so 6 and 16 pass while 5 and 17 fail.
        if (passwordEditText.getText().toString().length()<6||passwordEditText.getText().toString().length()>16) {
            Toast.makeText(this,"请输入长度为6到16位密码",Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNum = phoneEditText.getText().toString();

        String password = passwordEditText.getText().toString();

        Map<String, String> params = new HashMap<>();
        if (isLogin){
            params.put("app_action", Connect.app_login);
        }else {
            params.put("app_action", Connect.app_register);
        }

        params.put("app_version", Connect.getAppVersion());
        params.put("app_platform", Connect.getAppPlatform());
        params.put("pwd", password);
        params.put("mobile", phoneNum);
        params.put("channel","0");

        // The signature is computed over the map as filled so far, so this must stay the last put;
        // a parameter added after this line would not be in the map when the sign is made.
        params.put("app_sign", Tools.makeApiSign(Connect.newKey, params, Connect.code));

        PostNetWork.postWhithParamNetwork(this, Const.newUrl, params, new Success() {
            @Override
            public void run(String response) {
                Log.i(TAG," response : "+response);

                JSONObject responseObject;
                try {
                    // A reply that is not JSON also lands in the catch and shows the login-failed
                    // message.
                    responseObject = new JSONObject(response);
                    // Only result_code "1" is success, and success also requires a user_id field.
                    // A missing field throws JSONException, so the screen stays open and says the
                    // sign-in failed; the user_id is read before any login state is set.
                    if (responseObject.getString("result_code").equals("1")) {
                        PersonModel.getSingleton().setUserId(responseObject.getString("user_id"));
                        if (!isLogin){
                            MobclickAgent.onEvent(LoginActivity.this,"reg_success");
                        }
                        PersonModel.getSingleton().setPhoneNum(phoneNum);
                        PersonModel.getSingleton().setLogin(true);
                        SharedPreferences sharedPreferences = CarDvApplication.getAppContext().getSharedPreferences("Config",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The flag is saved with commit, which writes synchronously before the
                        // push registration and finish.
                        editor.putBoolean("IsLogin",true);
                        editor.commit();
                        PostNetWork.sendJPushRegistertionID(CarDvApplication.instance);
                        finish();
                    } else {
                        // Shows the server's own msg text; a reply without msg throws
                        // JSONException and ends in the generic failure toast.
                        Toast.makeText(LoginActivity.this,(String) responseObject.get("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * 点击子条目，跳转至对应的acitvity
     */
    class MyClickableSpan extends ClickableSpan {
        /**
         * 1 picks the service agreement, 2 the privacy policy, and any other value the cooperation
         * page.
         */
        private int msgType;
        private String content;

        public MyClickableSpan(String content, int msgType) {

            this.msgType = msgType;
            this.content = content;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Link text is drawn red without an underline.
            ds.setColor(Color.rgb(255, 0, 0));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent i = new Intent(LoginActivity.this, ProtocolActivity.class);
            Date curDate = new Date(System.currentTimeMillis());
            // yyyyMMddHHmm gives a 12-digit value that changes each minute, appended as "t" to
            // whichever page address is chosen.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
            String str = formatter.format(curDate);
            String webUrl;
            if(msgType == 1){//服务协议
                webUrl = Const.Service_URL + "?t=" + str;
            }else if(msgType == 2){//隐私政策
                webUrl = Const.Privacy_URL + "?t=" + str;
            }else{//商务合作
                webUrl = Const.Coop_URL + "?t=" + str;
            }
            i.putExtra("webUrl", webUrl);
            LoginActivity.this.startActivity(i);
        }

    }
}
