/*
 * Builds a settings screen for a camera reached over Wi-Fi. It reads the device version and
 * current settings as XML replies through NetworkGet, copies them into switches, labels,
 * mCurrentStatus and the shared DeviceSingleton, and sends change commands back. Motion detection,
 * audio, system reset and SSID changes first call NetworkGet.stopRecording and check
 * DeviceSingleton.isRecording before treating a change as applied. The first three then call
 * autoStartRecording to resume. One ProgressDialog is shown before each such request and hidden in
 * its callback. Renaming the SSID ends with a reconnect command and a move to Wi-Fi selection,
 * while most other rows open their own activity.
 */
package com.teltelix.cardv.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.activity.AboutUsActivity;
import com.teltelix.cardv.activity.CapturePicSizeActivity;
import com.teltelix.cardv.activity.CyclicTimeActivity;
import com.teltelix.cardv.activity.FeatureSelectActivity;
import com.teltelix.cardv.activity.GSensorActivity;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.activity.StorageCapacityActivity;
import com.teltelix.cardv.activity.VideoQualityActvity;
import com.teltelix.cardv.activity.WifiPassWordActivity;
import com.teltelix.cardv.activity.WifiSelectActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.Status;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.VersionInfo;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.view.SwitchView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * One onClick handles every clickable row and button that init registers with this fragment, and
 * chooses the action by view id. The switches use their own listeners instead.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Cursor bounds read in the SSID dialog's afterTextChanged. They mark which character to
     * delete when the name grows too long.
     */
    private int editStart;
    private int editEnd;
    private TextView mTv_sensitivity; // 定格敏感度
    private TextView mTv_cyclic_time; // 循环录影
    private TextView mTv_capture_size; // 拍照分辨率
    private TextView mTv_wifi_name; // WIFI名称
    private TextView mTv_wifi_password; // WIFI密码
    private LinearLayout mWifi_name_line;
    private TextView tv_shipinzl;// 视频质量
    private TextView tv_rongliang;// 选择卡容量
    private ImageView mImg_return;
    private TextView tv_help;

    /**
     * Holds the settings parsed from the queryCurrent reply. It is created lazily in
     * queryCurrentStatus and reused on each later query, so values not present in a reply keep
     * their earlier numbers.
     */
    private Status mCurrentStatus;

    /**
     * Reset to false in onResume before each status query. The query callback sets it to true once
     * a non-empty reply has been parsed, even if parsing stopped early on an exception.
     */
    private boolean mGetStatus = false;
    private SwitchView audioSwitchView;
    private CustomerDialog wifiDialog;
    private TextView park_detectionView;
    private Button mbtn_tuchu;
    private Button mbtn_jiechubButton;
    private SwitchView recordSwitchView;
    /**
     * Created in init. systemReset uses it to post a delayed status refresh, and its handleMessage
     * reacts to messages whose data carries an "uploadFileResult" flag.
     */
    private Handler delayHandler;
    private NetworkInfo mNetworkInfo;

    private ProgressDialog mProgressDialog;
    private SwitchView motionSwitchView;
    private SwitchView downSwitchView;

    /**
     * SharedPreferences key for the download switch. When nothing is stored, init treats the value
     * as true.
     */
    public static final String DOWNLOAD_BIG_FILE = "download_big_file";

    /**
     * Listens for the "recordState" broadcast and redraws the record switch from
     * DeviceSingleton.isRecording. It does not read the intent's extras.
     */
    private BroadcastReceiver recordStateReceiver;
    private IntentFilter mIntentFilter;
    /**
     * The text as it was passed to beforeTextChanged in the SSID dialog. afterTextChanged checks
     * its length.
     */
    private CharSequence textCharSequence;
    final private int charMaxNum = 32;
    /**
     * The last SSID read by getConnectWifiSsid. reconnectWifi sends it to WifiSelectActivity, so
     * it holds the name shown when the rename dialog was opened, not the new name.
     */
    private String wifiNameString;

    /**
     * Sorts Wi-Fi broadcasts by action. Adapter state changes go to handleWifiStateChanged, and
     * network state changes store their NetworkInfo in mNetworkInfo.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Builds mIntentFilter again, with the three Wi-Fi actions, each time a broadcast
            // arrives.
            mIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // WIFI_STATE_UNKNOWN is the fallback when the broadcast carries no state extra.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                handleWifiStateChanged(wifiState);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CarDvApplication.instance.setDefaultLanguage();
        View view = inflater.inflate(R.layout.fragment_settings, container,
                false);
        init(view);

        // The location permissions in PERMISSIONS_REQ are requested here. Without them getWIFISSID
        // may not get the real network name on newer Android releases.
        if (!CarDvApplication.getInstance().checkPressions(PERMISSIONS_REQ)) {
            CarDvApplication.getInstance().requestPressions(getActivity(), PERMISSIONS_REQ, "请开启权限用来获取Wifi名称");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        CarDvApplication.instance.setDefaultLanguage();

        // The SSID label is refreshed on every resume, because the phone may have joined another
        // network while the fragment was hidden.
        mTv_wifi_name.setText(getConnectWifiSsid());
        mGetStatus = false;
        // A full status query runs on each resume. This puts changes made in the sub-screens
        // (cyclic time, picture size, G-sensor) back into DeviceSingleton and redraws the motion
        // and audio switches.
        queryCurrentStatus(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 初始化控件
     *
     * @param view
     */
    public void init(View view) {
        // Each row is given this fragment as its click listener, which makes onClick the single
        // dispatcher for them.
        tv_rongliang = (TextView) view.findViewById(R.id.tv_rongliang);
        tv_rongliang.setOnClickListener(this);
        tv_shipinzl = (TextView) view.findViewById(R.id.tv_shipinzl);
        tv_shipinzl.setOnClickListener(this);
        mTv_cyclic_time = (TextView) view.findViewById(R.id.cyclic_time);
        mTv_cyclic_time.setOnClickListener(this);
        mTv_capture_size = (TextView) view.findViewById(R.id.capture_pic_size);
        mTv_capture_size.setOnClickListener(this);
        mTv_sensitivity = (TextView) view.findViewById(R.id.mv_gensor);
        mTv_sensitivity.setOnClickListener(this);
        mTv_wifi_name = (TextView) view.findViewById(R.id.wifi_name);
        mWifi_name_line = (LinearLayout) view.findViewById(R.id.wifi_name_line);
        mWifi_name_line.setOnClickListener(this);
        mTv_wifi_password = (TextView) view.findViewById(R.id.wifi_password);
        mTv_wifi_password.setOnClickListener(this);
        tv_help = (TextView) view.findViewById(R.id.tv_help);
        tv_help.setOnClickListener(this);

        // Called only after tv_help is assigned two lines up, because the version callback writes
        // the device version into that TextView.
        queryDeviceVersion();

        mImg_return = (ImageView) view.findViewById(R.id.ibtn_return);

        // One non-cancelable dialog is shared by every device command here. Callbacks call hide
        // rather than dismiss so the same instance can be shown again.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
        mProgressDialog.setCancelable(false);

        mImg_return.setOnClickListener(this);

        // Each toggle calls updateMovieAudio with 1 for on and 0 for off. That method stops
        // recording first and flips the switch back if the device rejects the change.
        audioSwitchView = (SwitchView) view.findViewById(R.id.check_audio);
        audioSwitchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(View v) {
                updateMovieAudio(1);
            }

            @Override
            public void toggleToOff(View v) {
                updateMovieAudio(0);
            }
        });

        recordSwitchView = (SwitchView) view.findViewById(R.id.record_switch);

        // switch state 4 is on, 1 is off
        boolean open = DeviceSingleton.getSingleton().recordSwitchOn;
        // The initial position comes from the cached DeviceSingleton.recordSwitchOn flag, not from
        // a device query. recordStateReceiver and the toggle callbacks later keep it in step.
        recordSwitchView.toggleSwitch(open ? SwitchView.STATE_SWITCH_ON : SwitchView.STATE_SWITCH_OFF);

        recordSwitchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View v) {
                mProgressDialog.show();
                // recordSwitchOn is updated before the device answers. A failed reply flips the
                // switch back and restores this flag.
                DeviceSingleton.getSingleton().recordSwitchOn = true;
                // The reply counts as success when the parsed result is "0" or "Goon". Any other
                // result flips the switch back, clears the cached flag and shows the failure
                // toast.
                NetworkGet.begainRecording(new com.teltelix.cardv.myinterface.Success() {
                    @Override
                    public void run(String result) {
                        XmlParserModel model = new XmlParserModel(result);
                        if (model.resultString.equals("0") || model.resultString.equals("Goon")) {
                            recordSwitchView.toggleSwitch(SwitchView.STATE_SWITCH_ON);
                        } else {
                            recordSwitchView.toggleSwitch(SwitchView.STATE_SWITCH_OFF);
                            DeviceSingleton.getSingleton().recordSwitchOn = false;
                            showErrorMsg();
                        }
                        mProgressDialog.hide();
                    }
                });
            }

            @Override
            public void toggleToOff(View v) {
                // Mirrors toggleToOn. For example, if stopRecording answers with anything other
                // than "0" or "Goon", the switch returns to on and recordSwitchOn is set back to
                // true.
                mProgressDialog.show();
                DeviceSingleton.getSingleton().recordSwitchOn = false;
                NetworkGet.stopRecording(new com.teltelix.cardv.myinterface.Success() {
                    @Override
                    public void run(String result) {
                        XmlParserModel model = new XmlParserModel(result);
                        if (model.resultString.equals("0") || model.resultString.equals("Goon")) {
                            recordSwitchView.toggleSwitch(SwitchView.STATE_SWITCH_OFF);
                        } else {
                            recordSwitchView.toggleSwitch(SwitchView.STATE_SWITCH_ON);
                            DeviceSingleton.getSingleton().recordSwitchOn = true;

                            showErrorMsg();
                        }
                        mProgressDialog.hide();
                    }
                });
            }
        });

        motionSwitchView = (SwitchView) view.findViewById(R.id
                .motion_detection);
        // Sends 1 or 0 to updateMotionDetection. That method skips the request when the value
        // already matches DeviceSingleton.motion_detection.
        motionSwitchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(View v) {
                updateMotionDetection(1);
            }

            @Override
            public void toggleToOff(View v) {
                updateMotionDetection(0);
            }
        });

        park_detectionView = (TextView) view.findViewById(R.id.park_detection);
        park_detectionView.setOnClickListener(this);

        // The parking detection row is shown only when DeviceSingleton.park_detection is zero or
        // more, so a negative value hides it.
        if (DeviceSingleton.getSingleton().park_detection >= 0) {
            park_detectionView.setVisibility(View.VISIBLE);
        } else {
            park_detectionView.setVisibility(View.GONE);
        }


        downSwitchView = (SwitchView) view.findViewById(R.id.check_download);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to true, so on a first install the switch starts on before the user has chosen
        // anything.
        boolean downloadBigFile = sharedPreferences.getBoolean(DOWNLOAD_BIG_FILE, true);
        downSwitchView.toggleSwitch(downloadBigFile ? SwitchView.STATE_SWITCH_ON : SwitchView.STATE_SWITCH_OFF);
        downSwitchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(View v) {
                // The switch is set explicitly before the preference is written, so the drawn
                // state and the stored flag agree.
                downSwitchView.toggleSwitch(SwitchView.STATE_SWITCH_ON);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(DOWNLOAD_BIG_FILE, true);
                // commit writes synchronously. The new value is stored before the listener
                // returns.
                editor.commit();

            }

            @Override
            public void toggleToOff(View v) {
                downSwitchView.toggleSwitch(SwitchView.STATE_SWITCH_OFF);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(DOWNLOAD_BIG_FILE, false);
                editor.commit();
            }
        });

        mbtn_tuchu = (Button) view.findViewById(R.id.btn_tuchu);
        mbtn_tuchu.setOnClickListener(this);

        mbtn_jiechubButton = (Button) view.findViewById(R.id.btn_jiechu);
        mbtn_jiechubButton.setOnClickListener(this);

        // The unbind button is hidden for the version that VersionInfo reports as ZTCarDVVersion.
        if (VersionInfo.singleVersion().getCurrentVersion() == VersionInfo.ZTCarDVVersion) {
            mbtn_jiechubButton.setVisibility(View.GONE);
        }

        recordStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isRecording = DeviceSingleton.getSingleton().isRecording;
                recordSwitchView.toggleSwitch(isRecording ? SwitchView.STATE_SWITCH_ON : SwitchView.STATE_SWITCH_OFF);
            }
        };
        // The receiver is registered on the host activity with the "recordState" action, and the
        // broadcasts arrive there.
        registerReceiver();

        // When a message's data carries uploadFileResult true, the handler sends the
        // firmwareUpdate command. The parsed status of the reply is compared but the result is not
        // used.
        delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                boolean done = data.getBoolean("uploadFileResult");
                if (done) {
                    NetworkGet.netword(getActivity(), Const.firmwareUpdate, new Success() {
                        @Override
                        public void run(String response) {
                            XmlParserModel parserModel = new XmlParserModel(response);
                            parserModel.getStatus().equals("0");
                        }
                    });
                }
            }
        };
    }


    @Override
    public void onClick(View view) {
        Intent i;

        switch (view.getId()) {
            case R.id.ibtn_return:
                // getActivity can be null once the fragment is detached. The null check keeps the
                // return button from failing in that case.
                MainSlidingDrawerActivity activity = (MainSlidingDrawerActivity) getActivity();
                if (activity != null)
                    activity.showLeftRightSlidingMenu();
                break;
            case R.id.cyclic_time: // 切换循环录影界面
                startActivity(new Intent(getActivity(), CyclicTimeActivity.class));
                break;
            case R.id.capture_pic_size: // 切换拍照分辨率界面
                startActivity(new Intent(getActivity(), CapturePicSizeActivity.class));
                break;
            case R.id.mv_gensor: // 切换碰撞敏感度界面
                Intent intent = new Intent(getActivity(), GSensorActivity.class);
                startActivity(intent);
                break;
            case R.id.park_detection:
                Intent intent1 = new Intent(getActivity(), GSensorActivity.class);
                intent1.putExtra("parkDetection", true);
                startActivity(intent1);
                break;
            case R.id.tv_rongliang://跳转至存储容量界面
                // Photo and video counts default to 0 when the activity has no ResGroupFragment.
                // StorageCapacityActivity then receives zeros.
                ResGroupFragment resGroupFragment = ((MainSlidingDrawerActivity) getActivity()).getResGroupFragment();
                int photo_num = 0;
                int video_num = 0;
                if (resGroupFragment != null) {
                    photo_num = resGroupFragment.getPhotoSize();
                    video_num = resGroupFragment.getVideoSize();
                }

                i = new Intent(getActivity(), StorageCapacityActivity.class);
                i.putExtra("photo_num", photo_num);
                i.putExtra("video_num", video_num);

                startActivity(i);
                break;
            case R.id.tv_shipinzl://跳转至视频质量界面
                startActivity(new Intent(getActivity(), VideoQualityActvity.class));
                break;
            case R.id.wifi_name_line:
                // The value typed in the dialog reaches updateSSID through onConform. The positive
                // and negative button listeners passed below have empty bodies.
                wifiDialog = new CustomerDialog(getActivity(),
                        new CustomerDialog.CustomDialogListener() {
                            @Override
                            public void onConform(String value) {
                                updateSSID(value);
                            }
                        });
                wifiDialog = wifiDialog
                        .builder()
                        .setTitle(getResources().getString(R.string.wifi_name))
                        .setEditText(getConnectWifiSsid())
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.conform),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                        .setTextListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                textCharSequence = s;
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Enforces the name limit one keystroke at a time. For example,
                                // with 26 characters and the cursor at 26, delete(25, 26) removes
                                // the character just typed and leaves 25. setText then moves the
                                // caret, so the selection is set back to the end.
                                editStart = wifiDialog.getEditText().getSelectionStart();
                                editEnd = wifiDialog.getEditText().getSelectionEnd();
                                if (textCharSequence.length() > 25) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.wifi_name_alert), Toast.LENGTH_SHORT).show();
                                    s.delete(editStart - 1, editEnd);
                                    wifiDialog.getEditText().setText(s);
                                    wifiDialog.getEditText().setSelection(wifiDialog.getEditText().getText().length());
                                }
                            }
                        });
                wifiDialog.show();
                break;
            case R.id.wifi_password: // 切换WIFI密码界面
                Intent wifiPwdIntent = new Intent(getActivity(), WifiPassWordActivity.class);
                Bundle requestId = new Bundle();
                // WifiPassWordActivity gets the current SSID under wifiNameKey, the same key
                // reconnectWifi uses.
                requestId.putString("wifiNameKey", getConnectWifiSsid());
                wifiPwdIntent.putExtras(requestId);
                startActivity(wifiPwdIntent);
                break;
            case R.id.tv_help: // 切换关于我们界面

                i = new Intent(getActivity(), AboutUsActivity.class);

                startActivity(i);
                break;
            case R.id.btn_tuchu:
                systemResetClick();
                break;
            case R.id.btn_jiechu:
                unBind();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation first. Only the positive button goes on to queryUnbind, and cancel
     * just closes the dialog.
     */
    private void unBind() {
        new CustomerDialog(getActivity()).builder()
                .setTitle(getResources().getString(R.string.tip))
                .setMsg(getResources().getString(R.string.query_jiechu))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.conform),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                queryUnbind();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
    }

    private void queryUnbind() {
        // The ignore-disconnect flag is set before the download service is cancelled and the
        // screen is left, so the coming loss of the device socket is not handled as an unexpected
        // drop.
        CarDvApplication.getInstance().setIgnoreDisconnectSocket(true);
        CarDvApplication.getInstance().cancleDownloadService();

        startActivity(new Intent(getActivity(), FeatureSelectActivity.class));

        Toast.makeText(getActivity(), getResources().getString(R.string.jiechu_success), Toast.LENGTH_SHORT).show();
    }

    private void registerReceiver() {
        // The action string must match the one used by whatever sends the record-state broadcast.
        // Otherwise the record switch is not redrawn.
        IntentFilter intentFilter = new IntentFilter("recordState");
        getActivity().registerReceiver(recordStateReceiver, intentFilter);
    }

    private void queryDeviceVersion() {
        // Looks through the deviceVersion XML reply for a String element and shows its text after
        // the device_version label with a full-width colon. If several String elements appear, the
        // last one wins.
        NetworkGet.netword(getActivity(), Const.deviceVersion, new Success() {
            @Override
            public void run(String result) {
                // An empty reply leaves tv_help unchanged.
                if (!TextUtils.isEmpty(result)) {
                    InputStream inStream = new ByteArrayInputStream(result.getBytes());
                    // 生成对应的pull解析器
                    XmlPullParser parser = Xml.newPullParser();
                    String name;
                    try {
                        // 给解析器进行设置
                        parser.setInput(inStream, "UTF-8");
                        // 当不是文档末尾就直接解析数据
                        int event = parser.getEventType();
                        while (event != XmlPullParser.END_DOCUMENT) {
                            switch (event) {
                                case XmlPullParser.START_DOCUMENT:// XML开始
                                    break;
                                case XmlPullParser.START_TAG:// XML元素的开始
                                    name = parser.getName();// 取出当前元素标签
                                    if ("String".equals(name)) {
                                        // nextText moves the parser to the element's end tag, so
                                        // the following parser.next continues after the element
                                        // without reading it twice.
                                        String version = parser.nextText();
                                        tv_help.setText(getResources().getString(R.string.device_version) + "：" + version);
                                    }
                                    break;
                                case XmlPullParser.END_TAG:// XML元素的结束
                                    break;
                            }
                            event = parser.next();// 转向下一行数据
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void queryCurrentStatus(final Context context) {
        // The Status object is created only once and reused for later queries.
        if (mCurrentStatus == null) {
            mCurrentStatus = new Status();
        }

        // The reply is a flat list of Cmd and Status elements. Each Status is read according to
        // the most recent Cmd text. For example, Cmd 2002 followed by Status 3 stores movie_size 3
        // in both mCurrentStatus and DeviceSingleton.
        NetworkGet.netword(context, Const.queryCurrent, new Success() {
            @Override
            public void run(String result) {
                if (!TextUtils.isEmpty(result)) {
                    InputStream inStream = new ByteArrayInputStream(result.getBytes());
                    // 生成对应的pull解析器
                    XmlPullParser parser = Xml.newPullParser();
                    String name;
                    // cmd starts as null, so a Status element that appears before any Cmd matches
                    // no branch and is skipped.
                    String cmd = null;
                    DeviceSingleton deviceSingleton = DeviceSingleton.getSingleton();
                    try {
                        // 给解析器进行设置
                        parser.setInput(inStream, "UTF-8");
                        // 当不是文档末尾就直接解析数据

                        int event = parser.getEventType();
                        while (event != XmlPullParser.END_DOCUMENT) {


                            switch (event) {
                                case XmlPullParser.START_DOCUMENT:// XML开始
                                    break;
                                case XmlPullParser.START_TAG:// XML元素的开始
                                    name = parser.getName();// 取出当前元素标签
                                    if ("Cmd".equals(name)) {
                                        cmd = parser.nextText();// 取出其值
                                    } else if (("Status").equals(name)) {
                                        // the command is cleared only after 1002, 2002, 2003, 2007 and 2011
                                        if ("1002".equals(cmd)) {
                                            // Integer.parseInt throws on text that is not a
                                            // number. The catch below then ends parsing, and later
                                            // commands in the same reply are not applied.
                                            mCurrentStatus.capture_size = Integer.parseInt(parser
                                                    .nextText());
                                            deviceSingleton.capture_size = mCurrentStatus.capture_size;
                                            cmd = "";
                                        } else if ("2016".equals(cmd)) {
                                            String nextText1 = parser.nextText();
                                            Log.i("nextText", nextText1);
                                            // Status text "1" means recording. Any other text
                                            // passes false to setRecording.
                                            DeviceSingleton.getSingleton().setRecording(nextText1.equals("1"));
                                        } else if ("2002".equals(cmd)) {
                                            mCurrentStatus.movie_size = Integer.parseInt(parser
                                                    .nextText());

                                            deviceSingleton.movie_size = mCurrentStatus.movie_size;
                                            cmd = "";
                                        } else if ("2003".equals(cmd)) {
                                            mCurrentStatus.cyclic_time = Integer.parseInt(parser
                                                    .nextText());
                                            deviceSingleton.cricle_time = mCurrentStatus.cyclic_time;
                                            cmd = "";
                                        } else if ("2006".equals(cmd)) {
                                            // Motion detection is written to DeviceSingleton and
                                            // to the switch, but not to mCurrentStatus.
                                            // updateMotionDetection compares against this cached
                                            // value.
                                            deviceSingleton.motion_detection = Integer.parseInt(parser
                                                    .nextText());
                                            motionSwitchView.toggleSwitch(deviceSingleton
                                                    .motion_detection == 1 ? SwitchView.STATE_SWITCH_ON
                                                    : SwitchView.STATE_SWITCH_OFF);
                                        } else if ("2007".equals(cmd)) {
                                            mCurrentStatus.movie_audio = Integer.parseInt(parser
                                                    .nextText());
                                            // Only the value 1 turns the audio switch on. 0 or any
                                            // other number shows it as off.
                                            audioSwitchView.toggleSwitch(mCurrentStatus.movie_audio == 1 ? SwitchView.STATE_SWITCH_ON
                                                    : SwitchView.STATE_SWITCH_OFF);
                                            cmd = "";
                                        } else if ("2011".equals(cmd)) {
                                            mCurrentStatus.movie_gsensor = Integer.parseInt(parser
                                                    .nextText());
                                            deviceSingleton.movie_gsensor = mCurrentStatus.movie_gsensor;
                                            cmd = "";
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG:// XML元素的结束
                                    break;
                            }
                            event = parser.next();// 转向下一行数据
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set only for a non-empty reply. An empty one leaves mGetStatus false.
                    mGetStatus = true;
                }
            }
        });
    }

    /**
     * 更新G-Sensor灵敏度
     *
     * @param gsensor
     */
    public void updateGSensor(int gsensor) {
        // The sensitivity number is appended to the movieGSensor command. The reply is parsed as
        // JSON, and only when that parse succeeds is the raw reply shown in a long toast ending in
        // "===".
        NetworkGet.netword(getActivity(), Const.movieGSensor + gsensor, new Success() {
            @Override
            public void run(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Toast.makeText(getActivity(), result + "===", Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void updateMotionDetection(final int detect) {
        // No request is sent when the requested value already equals the cached
        // DeviceSingleton.motion_detection.
        if (detect == DeviceSingleton.getSingleton().motion_detection) return;
        mProgressDialog.show();
        // Recording is stopped before the setting is sent. The change counts only if the reply
        // parses as a result and DeviceSingleton.isRecording is false by then. Otherwise the
        // switch flips back, for example to off after a failed request to turn it on.
        NetworkGet.stopRecording(new Success() {
            @Override
            public void run(String result) {
                NetworkGet.netword(getActivity(), Const.motionDetection + detect, new Success() {
                    @Override
                    public void run(String result) {
                        mProgressDialog.hide();
                        XmlParserModel model = new XmlParserModel(result);
                        if (!model.isResult() || DeviceSingleton.getSingleton().isRecording) {
                            motionSwitchView.toggleSwitch(detect == 1 ? SwitchView.STATE_SWITCH_OFF : SwitchView.STATE_SWITCH_ON);
                            showErrorMsg();
                        } else {
                            // Only on success is the new value cached and recording restarted
                            // through autoStartRecording.
                            DeviceSingleton.getSingleton().motion_detection = detect;
                            motionSwitchView.toggleSwitch(detect == 1 ? SwitchView.STATE_SWITCH_ON : SwitchView.STATE_SWITCH_OFF);
                            CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
                        }
                    }
                });
            }
        });
    }

    private void updateMovieAudio(final int audio) {
        mProgressDialog.show();
        // Follows the same stop, send and check order as updateMotionDetection. The audio value is
        // not saved in mCurrentStatus or DeviceSingleton, so it is known again only after the next
        // status query.
        NetworkGet.stopRecording(new Success() {
            @Override
            public void run(String result) {
                NetworkGet.netword(getActivity(), Const.movieAudio + audio,
                        new Success() {
                            @Override
                            public void run(String result) {
                                mProgressDialog.hide();
                                XmlParserModel model = new XmlParserModel(result);
                                if (!model.isResult() || DeviceSingleton.getSingleton().isRecording) {
                                    audioSwitchView.toggleSwitch(audio == 1 ? SwitchView.STATE_SWITCH_OFF : SwitchView.STATE_SWITCH_ON);
                                    showErrorMsg();
                                } else {
                                    audioSwitchView.toggleSwitch(audio == 1 ? SwitchView.STATE_SWITCH_ON : SwitchView.STATE_SWITCH_OFF);
                                    CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
                                }
                            }
                        });
            }
        });
    }


    private void showErrorMsg() {
        Toast.makeText(getActivity(), getResources().getString(R.string.modify_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checked and requested in onCreateView. The platform requires location access before it
     * reports the connected SSID, which getWIFISSID reads.
     */
    private static String[] PERMISSIONS_REQ = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    private static final int REQUEST_CODE_PERMISSION = 0x02;

    /**
     * Only the positive button of the confirmation dialog goes on to systemReset.
     */
    private void systemResetClick() {

        new CustomerDialog(getActivity()).builder()
                .setTitle(getResources().getString(R.string.tip))
                .setMsg(getResources().getString(R.string.system_rest_alert))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.conform),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                systemReset();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
    }

    private void systemReset() {
        mProgressDialog.show();

        // The reset command is sent only after the stopRecording callback runs. If the device
        // still reports recording, an operation_sep toast is shown and nothing else happens.
        NetworkGet.stopRecording(new Success() {
            @Override
            public void run(String result) {
                NetworkGet.netword(getActivity(), Const.systemReset, new Success() {
                    @Override
                    public void run(String result) {
                        mProgressDialog.hide();
                        if (DeviceSingleton.getSingleton().isRecording) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.operation_sep), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        XmlParserModel model = new XmlParserModel(result);
                        // When the reply does not parse as a result, the only visible effect is
                        // that the dialog is hidden.
                        if (model.isResult()) {
                            // The status query waits 1000 ms, which gives the device time to apply
                            // its defaults before the switches and labels are read back.
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryCurrentStatus(getActivity());
                                }
                            }, 1000);
                            Toast.makeText(getActivity(), getResources().getString(R.string.system_reset_success), Toast.LENGTH_SHORT).show();
                            CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
                        }
                    }
                });
            }
        });

    }

    private void updateSSID(final String ssid) {
        mProgressDialog.show();
        NetworkGet.stopRecording(new Success() {
            @Override
            public void run(String result) {
                // The new name is not sent while DeviceSingleton still reports recording after the
                // stop request.
                if (DeviceSingleton.getSingleton().isRecording) {
                    mProgressDialog.hide();
                    Toast.makeText(getActivity(), getResources().getString(R.string.operation_sep), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The SSID text is appended unchanged to the setSSID command.
                NetworkGet.netword(getActivity(), Const.setSSID + ssid, new Success() {
                    @Override
                    public void run(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            InputStream inStream = new ByteArrayInputStream(result.getBytes());
                            // 生成对应的pull解析器
                            XmlPullParser parser = Xml.newPullParser();
                            String name;
                            // Starts empty, so a reply without a Status element fails the
                            // Const.Success check below.
                            String nextText = "";
                            try {
                                // 给解析器进行设置
                                parser.setInput(inStream, "UTF-8");
                                // 当不是文档末尾就直接解析数据

                                int event = parser.getEventType();
                                while (event != XmlPullParser.END_DOCUMENT) {

                                    switch (event) {
                                        case XmlPullParser.START_DOCUMENT:// XML开始
                                            break;
                                        case XmlPullParser.START_TAG:// XML元素的开始
                                            name = parser.getName();// 取出当前元素标签
                                            if (("Status").equals(name)) {
                                                nextText = parser.nextText();// 取出其值
                                            }
                                            break;
                                        case XmlPullParser.END_TAG:// XML元素的结束
                                            break;
                                    }
                                    event = parser.next();// 转向下一行数据
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only a Status equal to Const.Success leads to the reconnect. With
                            // any other status, or an empty reply, the dialog is hidden and the
                            // failure shown.
                            if (Const.Success.equals(nextText)) {
                                // The dialog stays visible here. reconnectWifi hides it when its
                                // own reply arrives.
                                reconnectWifi(getActivity());
                                return;
                            }
                        }
                        mProgressDialog.hide();
                        showErrorMsg();
                    }
                });
            }
        });
    }

    private String getConnectWifiSsid() {
        // The result is also stored in wifiNameString, so later steps can reuse the SSID read at
        // this moment.
        wifiNameString = getWIFISSID(getActivity());
        return wifiNameString;
    }

    public String getWIFISSID(Activity ctx) {
        // Only API 27 enters this branch. There the name comes from the active network's extra
        // info with quotes removed, and "unknown id" is returned when no connected network has
        // extra info.
        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT < 28) {

            if (Build.VERSION.SDK_INT == 27) {
                ConnectivityManager connManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                if (mWifi != null && mWifi.isConnected() && mWifi.getExtraInfo() != null) {
                    return mWifi.getExtraInfo().replace("\"", "");
                }
            }

            return "unknown id";
        }
        // On other API levels the name comes from WifiManager.getConnectionInfo.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        // Below API 19 the SSID is returned as reported, quotes included. From API 19 on the
        // quotes are removed, so "MyCam" in quotes becomes MyCam.
        if (Build.VERSION.SDK_INT < 19) {
            return wi.getSSID();
        } else {
            return wi.getSSID().replace("\"", "");
        }
    }

    private void reconnectWifi(final Context context) {
        // A failed reply only hides the dialog. On success the ignore-disconnect flag is set
        // first, because the device drops the link while it restarts its Wi-Fi. The user is then
        // sent to Wi-Fi selection, either in the app when canConnectWifiByApk allows it or through
        // the application's selectWifiActivity.
        NetworkGet.netword(context, Const.reconnectWifi, new Success() {
            @Override
            public void run(String result) {


                XmlParserModel parserModel = new XmlParserModel(result);
                mProgressDialog.hide();
                if (parserModel.isResult()) {
                    CarDvApplication.getInstance().setIgnoreDisconnectSocket(true);
                    Toast.makeText(getActivity(), R.string.wifi_connect_again, Toast.LENGTH_SHORT).show();
                    if (CarDvApplication.instance.canConnectWifiByApk()) {
                        Intent intent = new Intent();
                        // wifiNameString still holds the SSID read when the rename dialog opened,
                        // so WifiSelectActivity receives the old name.
                        intent.putExtra("wifiNameKey", wifiNameString);
                        intent.setClass(getActivity(), WifiSelectActivity.class);
                        startActivity(intent);
                    } else {
                        CarDvApplication.instance.selectWifiActivity();
                    }
                }
            }
        });
    }

    private void handleWifiStateChanged(int state) {

    }

    public void testUploadFile() {
    }
}
