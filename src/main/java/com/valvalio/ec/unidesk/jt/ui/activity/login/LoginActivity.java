/*
 * Runs the login screen: the user picks a province and city region, then signs in either by phone
 * number plus SMS code (loginMode 1) or by staff id plus password (loginMode 0), and the staff-id
 * route may also ask for an SMS code. Every network call goes through ApiClient with the shared
 * LoginHandler and a request code, and the handler's switch on msg.what carries the flow forward,
 * copying the returned staff, region and code fields into the application object. Each successful
 * route ends in loginRequest, whose reply stores the Uname, saves or clears the remembered login
 * through handlePreference and opens the desktop activity. On start, initData reads the saved
 * preferences and, when they are complete, refills the form and sends an automatic check whose
 * reply arrives as CODE_AUTO_LOGIN_STAFFID_NEED_CAPTCHA. Several error branches call loginError,
 * which wipes the saved data only while an automatic login is in progress.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.StyleModel;
import com.valvalio.ec.unidesk.jt.models.desktop.CaptchaResult;
import com.valvalio.ec.unidesk.jt.models.desktop.CommonRegion;
import com.valvalio.ec.unidesk.jt.models.desktop.UserArea;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivityNew;
import com.valvalio.ec.unidesk.jt.ui.adapter.wheel.WheelAdapter;
import com.valvalio.ec.unidesk.jt.ui.wheel.OnWheelChangedListener;
import com.valvalio.ec.unidesk.jt.ui.wheel.OnWheelClickedListener;
import com.valvalio.ec.unidesk.jt.ui.wheel.WheelView;
import com.valvalio.ec.unidesk.jt.ui.widget.region.LocationSelectorDialogBuilder;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.LoginPreference;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.web.ECInterface;
import com.valvalio.ec.unidesk.jt.web.ECPlugin;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity2 implements
        LocationSelectorDialogBuilder.OnSaveLocationLister, ECInterface {

    /**
     * View fields filled once in initView; initData, the click handlers and LoginHandler all read
     * them, so initView must run before any of them.
     */
    private TextView textRegion;
    private ImageView imageChooseBox;
    private EditText editUsername;
    private EditText editPassword;
    private EditText editCaptcha;
    private Button buttonSendCaptcha;
    private LinearLayout layoutCaptcha;
    private LinearLayout layoutPassword;
    private ImageView switchImage;
    /**
     * Created on the first startCountDownTimer call and reused after that, so only one countdown
     * drives the send button.
     */
    private CountDownTimer countDownTimer;
    /**
     * State of the remember-login box: handlePreference writes all saved login keys when true and
     * removes them when false, and initData restores it from the "checkPassword" key.
     */
    private boolean isChecked = true;
    /**
     * Region last applied by showRegion, the city if one was given, else the province;
     * handlePreference stores its commonRegionId, so it must be set before a login succeeds.
     */
    private CommonRegion commonRegion;
    /**
     * True only when initData found a complete saved login; while set, buttonLogin skips all form
     * checks, the remember box cannot be toggled and loginError clears the saved data.
     */
    private boolean needAutoLogin = false;
    /**
     * 验证码登录和用户名密码登录 (1: 手机验证码, 0: 用户名密码)
     */
    private long loginMode = 1L;

    /**
     * 0: 未校验, 1: 需要验证码, 2: 不需要验证码
     */
    private long loginMode_need_code = 0L;

    /**
     * 发送验证码
     */
    public static final int CODE_LOGIN_SEND_CAPTCHA = 1001;
    /**
     * 用户名密码登录
     */
    public static final int CODE_LOGIN_BY_STAFFID = 1002;
    /**
     * 获取鉴权信息
     */
    public static final int CODE_LOGIN_GET_UNAME = 1003;
    /**
     * Request code for the page-configuration query; its reply decides which desktop style and
     * activity to open.
     */
    public static final int CODE_LOGIN_GET_ALL_POSTS = 1004;
    /**
     * 验证码登录
     */
    public static final int CODE_LOGIN_BY_PHONE = 1005;

    /**
     * Request code for the first staff-id check (loginIgnoreSmsValid with "Y" and the password);
     * the JSON reply's resultCode "0" or "1" sets loginMode_need_code to 2 or 1.
     */
    public static final int CODE_LOGIN_STAFFID_NEED_CAPTCHA = 2001;

    /**
     * Request code for sending the staff id and password once no SMS code is needed; a reply with
     * resultCode 0 fills the account fields and goes on to loginRequest.
     */
    public static final int CODE_LOGIN_NO_CODE_VERIFY = 2002;

    /**
     * Request code for the automatic check sent from initData; it differs from
     * CODE_LOGIN_STAFFID_NEED_CAPTCHA so its reply can skip the form and go straight to
     * loginRequest.
     */
    public final static int CODE_AUTO_LOGIN_STAFFID_NEED_CAPTCHA = 2003;

    /**
     * Binds the layout views and adds a watcher to the user name box.
     */
    @Override
    public void initView() {
        setContentView(R.layout.login);
        textRegion = (TextView) findViewById(R.id.textRegion);
        imageChooseBox = (ImageView) findViewById(R.id.imageChooseBox);
        editUsername = (EditText) findViewById(R.id.editUsername);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editCaptcha = (EditText) findViewById(R.id.editCaptcha);
        buttonSendCaptcha = (Button) findViewById(R.id.buttonSendCaptcha);
        layoutCaptcha = (LinearLayout) findViewById(R.id.layoutCaptcha);
        layoutPassword = (LinearLayout) findViewById(R.id.layoutPassword);
        switchImage = (ImageView) findViewById(R.id.switchImage);
        editUsername.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // In staff-id mode the need-code answer belongs to the user name that was checked,
                // so any edit resets loginMode_need_code to 0 and hides the code row; the next
                // login tap then checks again.
                if (loginMode == 0L) {
                    loginMode_need_code = 0L;
                    layoutCaptcha.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Sets up the handler and then either prepares a fresh form or restores a saved login and
     * starts an automatic check; it uses views found in initView.
     */
    @Override
    public void initData() {
        handler = new LoginHandler();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // When opened from either settings screen, the saved login is ignored; loginMode still
        // holds its initial 1 here, so modeChange shows an empty phone-number form.
        if (bundle != null) {
            String from = bundle.getString("from");
            if (from != null
                    && (from.equals("SettingsActivity") || from
                    .equals("SettingsActivity2"))) {
                modeChange();
                return;
            }
        }
        // Reads back the keys that handlePreference writes after a successful login with the
        // remember box checked.
        isChecked = SystemPreference.getBoolean(ctx, "checkPassword");
        String staffId = SystemPreference.getString(ctx, "staffId");
        String username = SystemPreference.getString(ctx, "username");
        long detailAreaCode = SystemPreference.getLong(ctx, "commonAreacode");
        loginMode = SystemPreference.getLong(ctx, "loginMode");
        String phoneNumber = SystemPreference.getString(ctx, "phoneNumber");
        long commonRegionId = SystemPreference.getLong(ctx, "commonRegionId");
        String staffNumber = SystemPreference.getString(ctx, "staffNumber");
        String regionName = SystemPreference.getString(ctx,
                "commonRegionName");
        String salesCode = SystemPreference.getString(ctx, "commonSalesCode");
        String orgId = SystemPreference.getString(ctx, "commonOrgId");
        if (!isChecked)
            needAutoLogin = false;
        else {
            // The saved data counts as complete only if the region id and area code are non-zero
            // and staffId and username are non-empty, and, in phone mode, a phone number was saved
            // too.
            boolean savedDataComplete = true;
            if (commonRegionId == 0L || StringUtils.isEmpty(staffId)
                    || StringUtils.isEmpty(username) || detailAreaCode == 0L) {
                savedDataComplete = false;
            } else if (1L == loginMode) {
                if (StringUtils.isEmpty(phoneNumber))
                    savedDataComplete = false;
            }
            // The saved city and its parent province must both still exist in the local region
            // table; showRegion then restores the region text, commonRegion and
            // application.areaCode, and only then can auto-login be enabled.
            CommonRegion cityRegion = DBManager.getInstance()
                    .queryRegionByRegionId(commonRegionId);
            if (cityRegion == null) {
                needAutoLogin = false;
            } else {
                CommonRegion provinceRegion = DBManager.getInstance()
                        .queryRegionByRegionId(cityRegion.upRegionId);
                if (provinceRegion == null) {
                    needAutoLogin = false;
                } else {
                    showRegion(provinceRegion, cityRegion);
                    needAutoLogin = savedDataComplete;
                }
            }
            // A missing staffNumber also blocks auto-login, because loginRequest sends it to
            // getUname.
            if (StringUtils.isEmpty(staffNumber))
                needAutoLogin = false;
        }
        // Refills the form in the saved mode and copies the saved values into the application
        // object, which the handler and loginRequest read.
        if (needAutoLogin) {
            imageChooseBox.setBackgroundResource(R.drawable.select);
            if (1L == loginMode) {
                editUsername.setText(phoneNumber);
                editUsername.setHint("请输入手机号码");
                switchImage.setImageBitmap(BitmapFactory.decodeResource(
                        application.getResources(), R.drawable.phone));
            } else {
                switchImage.setImageBitmap(BitmapFactory.decodeResource(
                        application.getResources(), R.drawable.number));
                editUsername.setHint("请输入用户名");
                editUsername.setText(staffId);
            }
            application.staffId = staffId;
            application.userName = username;
            // Both area fields take the saved detail area code, which replaces the region id that
            // showRegion just put into areaCode.
            application.areaCode = String.valueOf(detailAreaCode);
            application.detailAreaCode = String.valueOf(detailAreaCode);
            application.staffNumber = staffNumber;
            application.regionName = regionName;
            application.salesCode = salesCode;
            application.orgId = orgId;
            // The automatic check sends "N" and no password, unlike the manual one in buttonLogin;
            // its reply is handled under CODE_AUTO_LOGIN_STAFFID_NEED_CAPTCHA.
            CommonUtil.showCommonProgressDialog(ctx, handler, "验证中...", true);
            ApiClient.loginIgnoreSmsValid(handler,
                    CODE_AUTO_LOGIN_STAFFID_NEED_CAPTCHA, application.staffId,
                    application.detailAreaCode, application.imei, "N");
        } else {
            // Without a usable saved login the screen always opens in phone-code mode with empty
            // fields.
            loginMode = 1L;
            modeChange();
        }
    }

    /**
     * Listener method left empty; region picking in this class goes through showAreaDialog and
     * showRegion.
     */
    @Override
    public void onSaveLocation(String location, String provinceId,
                               String cityId) {
    }

    /*************************************************
     * 事件驱动
     *************************************************/
    public void showRegionList(View view) {
        // Opens the two-wheel province and city picker.
        showAreaDialog();
    }

    /**
     * Toggles the remember box and its icon; nothing changes while needAutoLogin is true, so the
     * box stays selected during an automatic login.
     */
    public void layoutAutoLogin(View view) {
        if (!needAutoLogin) {
            isChecked = !isChecked;
            if (isChecked)
                imageChooseBox.setBackgroundResource(R.drawable.select);
            else
                imageChooseBox.setBackgroundResource(R.drawable.unselect);
        }
    }

    /**
     * Called through handleAutoLogin once a Uname has been obtained. Password values are removed
     * in every branch and never written.
     */
    private void handlePreference() {
        if (isChecked) {
            SystemPreference.setBoolean(ctx, "checkPassword", isChecked);
            // commonRegion must have been set by showRegion before this runs.
            SystemPreference.setLong(ctx, "commonRegionId",
                    commonRegion.commonRegionId);
            SystemPreference.setString(ctx, "staffId", application.staffId);
            SystemPreference.setLong(ctx, "loginMode", loginMode);
            SystemPreference.setString(ctx, "username", application.userName);
            SystemPreference.setString(ctx, "staffNumber",
                    application.staffNumber);
            // An empty detail code is stored as 0, which initData treats as incomplete; any other
            // value is parsed with Integer.parseInt, so it must be numeric text.
            if (StringUtils.isEmpty(application.detailAreaCode))
                SystemPreference.setLong(ctx, "commonAreacode", 0L);
            else
                SystemPreference.setLong(ctx, "commonAreacode", Integer.parseInt(application.detailAreaCode));
            // Phone mode keeps the typed phone number so initData can put it back into the user
            // name box next time.
            if (1L == loginMode) {
                SystemPreference.setString(ctx, "phoneNumber", editUsername
                        .getText().toString());
                SystemPreference.remove(ctx, "password");
            } else {
                SystemPreference.remove(ctx, "phoneNumber");
                SystemPreference.remove(ctx, "password");
            }
            SystemPreference.setString(ctx, "commonRegionName",
                    application.regionName);
            SystemPreference.setString(ctx, "commonSalesCode",
                    application.salesCode);
            SystemPreference.setString(ctx, "commonOrgId", application.orgId);
        } else {
            // With the box cleared, every key read by initData is removed, so the next start shows
            // a fresh phone-mode form.
            SystemPreference.remove(ctx, "checkPassword");
            SystemPreference.remove(ctx, "commonRegionId");
            SystemPreference.remove(ctx, "staffId");
            SystemPreference.remove(ctx, "password");
            SystemPreference.remove(ctx, "commonAreacode");
            SystemPreference.remove(ctx, "username");
            SystemPreference.remove(ctx, "phoneNumber");
            SystemPreference.remove(ctx, "loginMode");
            SystemPreference.remove(ctx, "staffNumber");
            SystemPreference.remove(ctx, "commonRegionName");
            SystemPreference.remove(ctx, "commonSalesCode");
            SystemPreference.remove(ctx, "commonOrgId");
        }
    }

    public void scanner(View view) {
        // Opens the QR code scanner screen.
        CommonUtil.jumpToPage(this, CaptureActivity.class, null, false, 0,
                false);
    }

    /**
     * Manual login: checks the region and then the fields of the current mode, in that order,
     * showing the first missing one. During an automatic login the checks are skipped and
     * loginRequest runs with the restored application values.
     */
    public void buttonLogin(View view) {
        if (!needAutoLogin) {
            if (StringUtils.isEmpty(StringUtils.getText(textRegion))) {
                CommonUtil.showMessage(ctx, "请选择地区");
            } else if (1L == loginMode) {
                if (StringUtils.isEmpty(StringUtils.getText(editUsername))) {
                    CommonUtil.showMessage(ctx, "请输入手机号码");
                } else if (StringUtils.isEmpty(StringUtils.getText(editCaptcha))) {
                    CommonUtil.showMessage(ctx, "请输入验证码");
                } else {
                    CommonUtil.showCommonProgressDialog(ctx, handler, "登录中...",
                            true);
                    // The code login sends application.staffId, set by a successful
                    // CODE_LOGIN_SEND_CAPTCHA reply, not the typed phone number, so a code has to
                    // be requested first.
                    ApiClient
                            .loginByVerCode(
                                    handler,
                                    CODE_LOGIN_BY_PHONE,
                                    application.staffId,
                                    application.areaCode,
                                    StringUtils.getText(editCaptcha),
                                    application.imei);
                }
            } else {
                if (StringUtils.isEmpty(StringUtils.getText(editUsername))) {
                    CommonUtil.showMessage(ctx, "请输入工号");
                } else if (StringUtils.isEmpty(editPassword.getText()
                        .toString())) {
                    CommonUtil.showMessage(ctx, "请输入密码");
                } else {

                    // loginMode_need_code drives staff-id login: 0 asks the server whether a code
                    // is needed, 1 verifies the typed code, 2 sends the credentials directly.
                    // Example: first tap with 0, reply resultCode "0", the handler sets 2 and
                    // sends the credentials itself; a later tap with 2 resends them from here.
                    if (loginMode_need_code == 0L) {
                        CommonUtil.showCommonProgressDialog(ctx, handler,
                                "登录中...", true);
                        ApiClient.loginIgnoreSmsValid(handler,
                                CODE_LOGIN_STAFFID_NEED_CAPTCHA,
                                StringUtils.getText(editUsername),
                                application.areaCode, application.imei, "Y",
                                StringUtils.getText(editPassword));
                    } else if (loginMode_need_code == 1L) {
                        if (StringUtils.isEmpty(StringUtils
                                .getText(editCaptcha))) {
                            CommonUtil.showMessage(ctx, "请输入验证码");
                        } else {
                            CommonUtil.showCommonProgressDialog(ctx, handler,
                                    "登录中...", true);
                            ApiClient.loginByVerCode(handler,
                                    CODE_LOGIN_BY_PHONE, application.staffId,
                                    application.areaCode,
                                    StringUtils.getText(editCaptcha),
                                    application.imei);
                        }
                    } else if (loginMode_need_code == 2L) {
                        CommonUtil.showCommonProgressDialog(ctx, handler,
                                "登录中...", true);
                        ApiClient.sendLoginVeriCodeByStaff(handler,
                                CODE_LOGIN_NO_CODE_VERIFY,
                                StringUtils.getText(editUsername),
                                StringUtils.getText(editPassword),
                                application.areaCode, application.imei);
                        // staffId takes the typed user name right away; a successful
                        // CODE_LOGIN_NO_CODE_VERIFY reply then overwrites it with the server's
                        // staffId.
                        application.staffId = StringUtils
                                .getText(editUsername);
                    }
                }
            }
        } else {
            loginRequest();
        }
    }

    /**
     * Requests an SMS code for the current mode: staff-id mode sends user name and password, phone
     * mode sends the phone number, both with the current areaCode. The reply arrives as
     * CODE_LOGIN_SEND_CAPTCHA.
     */
    public void buttonSendCaptcha(View view) {
        String areaCode = StringUtils.getText(textRegion);
        String phoneNumber = StringUtils.getText(editUsername);
        String password = StringUtils.getText(editPassword);
        if (StringUtils.isEmpty(areaCode)) {
            CommonUtil.showMessage(ctx, "请选择地区");
        }
        // Any code typed earlier is cleared, since a new one is being asked for.
        editCaptcha.setText("");

        if (loginMode == 0L) {
            if (StringUtils.isEmpty(phoneNumber)) {
                CommonUtil.showMessage(ctx, "请输入用户名");
            } else if (StringUtils.isEmpty(password)) {
                CommonUtil.showMessage(ctx, "请输入 密码");
            } else {
                ApiClient.sendLoginVeriCodeByStaff(handler,
                        CODE_LOGIN_SEND_CAPTCHA, phoneNumber, password,
                        application.areaCode, application.imei);
            }
        } else if (loginMode == 1L) {
            if (StringUtils.isEmpty(phoneNumber)) {
                CommonUtil.showMessage(ctx, "请输入手机号码");
            } else {
                ApiClient.sendLoginVeriCode(handler, CODE_LOGIN_SEND_CAPTCHA,
                        phoneNumber, application.areaCode);
            }
        }
    }

    /**
     * Locks the send button for 60 seconds, updating its label once a second; the timer is built
     * on first use.
     */
    private void startCountDownTimer() {
        buttonSendCaptcha.setClickable(false);
        buttonSendCaptcha
                .setBackgroundResource(R.drawable.shape_send_vertify_down);

        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Shows the whole seconds left, e.g. 45000 ms remaining gives "已发送(45)".
                    buttonSendCaptcha.setText("已发送("
                            + millisUntilFinished / 1000 + ")");
                }

                // After the countdown the button is clickable again, with its original text, white
                // text colour and normal background.
                public void onFinish() {
                    buttonSendCaptcha.setClickable(true);
                    buttonSendCaptcha.setText("发送验证码");
                    buttonSendCaptcha.setTextColor(Color.parseColor("#ffffff"));
                    buttonSendCaptcha
                            .setBackgroundResource(R.drawable.shape_send_vertify);

                }
            };
        }
        // Cancel before start so a second successful send restarts the countdown from 60 seconds.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    // =====================================自定义方法=======================================================
    private void showAreaDialog() {
        // Builds the region picker as a sheet dialog: a province wheel and a city wheel, each half
        // the screen width minus 5.
        View areaView = LayoutInflater.from(this)
                .inflate(R.layout.area_layout, null);
        final Dialog dialog = CommonUtil.showSheetDialog(this, areaView);
        areaView.setMinimumWidth(screenWidth);

        final WheelView wheelProvince = (WheelView) areaView
                .findViewById(R.id.wheelProvince);
        final WheelView wheelCity = (WheelView) areaView
                .findViewById(R.id.wheelCity);
        wheelProvince.setMinimumWidth(screenWidth / 2 - 5);
        wheelCity.setMinimumWidth(screenWidth / 2 - 5);

        // Provinces are the children of region id 8100000 in the local table; the wheel items are
        // in the order the query returns.
        final List<CommonRegion> provinceList = DBManager.getInstance()
                .queryRegionByUpRegionId(8100000L);
        final WheelAdapter provinceWheelAdapter = new WheelAdapter(this,
                provinceList);
        wheelProvince.setViewAdapter(provinceWheelAdapter);
        // Tapping an item scrolls the wheel to it; the change listener below then reacts.
        wheelProvince.addClickingListener(new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheelProvince.setCurrentItem(itemIndex, true);
            }
        });
        // On each province change the adapter gets the new index and the city wheel is rebuilt for
        // that province.
        wheelProvince.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                provinceWheelAdapter.updateItems(wheelProvince
                        .getCurrentItem());
                updateWheel(wheelCity,
                        provinceList.get(wheelProvince.getCurrentItem()));
            }
        });

        // The city wheel starts with the first province's cities, so the province list must not be
        // empty.
        updateWheel(wheelCity, provinceList.get(0));
        wheelCity.addClickingListener(new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheelCity.setCurrentItem(itemIndex, true);
            }
        });
        // Passes the new city index to the city adapter; the adapter is read from the wheel each
        // time because updateWheel replaces it.
        wheelCity.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                WheelAdapter adapter = (WheelAdapter) wheelCity
                        .getViewAdapter();
                adapter.updateItems(wheelCity.getCurrentItem());
            }
        });

        // Confirm reads the selected item of each wheel through its adapter and applies both
        // through showRegion.
        Button confirm = (Button) areaView.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WheelAdapter provinceAdapter = (WheelAdapter) wheelProvince
                        .getViewAdapter();
                CommonRegion provinceRegion = provinceAdapter.getData(wheelProvince
                        .getCurrentItem());
                WheelAdapter cityAdapter = (WheelAdapter) wheelCity
                        .getViewAdapter();
                CommonRegion cityRegion = cityAdapter.getData(wheelCity
                        .getCurrentItem());
                showRegion(provinceRegion, cityRegion);
                dialog.dismiss();
            }
        });
        Button cancel = (Button) areaView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills the city wheel with the given province at index 0 followed by its child regions, then
     * selects index 0. Example: a province with three cities gives four items, and confirming
     * index 0 applies the province itself as the city.
     */
    private void updateWheel(WheelView wheelView, CommonRegion commonRegion) {
        List<CommonRegion> regionList = new ArrayList<CommonRegion>();
        regionList.addAll(DBManager.getInstance().queryRegionByUpRegionId(
                commonRegion.commonRegionId));
        regionList.add(0, commonRegion);
        wheelView.setViewAdapter(new WheelAdapter(this, regionList));
        wheelView.setCurrentItem(0, true);
    }

    /**
     * Applies a picked region: the text becomes "province-city" and commonRegion ends up as the
     * city if given, else the province; after the two null checks commonRegion must be non-null.
     */
    private void showRegion(CommonRegion provinceRegion,
                            CommonRegion cityRegion) {
        StringBuffer regionBuffer = new StringBuffer();
        if (provinceRegion != null) {
            commonRegion = provinceRegion;
            regionBuffer.append(provinceRegion.regionName);
        }
        if (cityRegion != null) {
            commonRegion = cityRegion;
            regionBuffer.append("-");
            regionBuffer.append(cityRegion.regionName);
        }
        // In staff-id mode a change of region drops the earlier need-code answer (back to 0, code
        // row hidden), since that check was made with the previous areaCode.
        if (!String.valueOf(commonRegion.commonRegionId).equals(application.areaCode)
                && loginMode == 0L) {
            loginMode_need_code = 0L;
            layoutCaptcha.setVisibility(View.GONE);
        }
        // application.areaCode becomes the region id; login and code requests send this value.
        application.areaCode = String.valueOf(commonRegion.commonRegionId);

        textRegion.setText(regionBuffer.toString());
    }

    /**
     * 请求获取鉴权信息
     */
    public void loginRequest() {
        CommonUtil.showCommonProgressDialog(ctx, handler, "登录中...", true);
        ApiClient.getUname(handler, CODE_LOGIN_GET_UNAME,
                application.staffNumber, application.userName,
                application.detailAreaCode,
                getString(R.string.UNIDESK_ACTION_GET_UNAME));
    }

    /**
     * Stores the staff id in LoginPreference and then saves or clears the remembered login as the
     * remember box says.
     */
    private void handleAutoLogin() {
        LoginPreference.saveLoginStaffId(ctx, application.staffId);
        handlePreference();
    }

    /*************************************************
     * Handler
     *************************************************/
    public class LoginHandler extends Handler {
        /**
         * Handles every ApiClient reply for this screen on the handler's thread; the progress
         * dialog is closed first for each message, so branches that send another request open it
         * again.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CommonUtil.closeCommonProgressDialog();
            switch (msg.what) {
                // The server message is always shown; only resultCode 0 starts the countdown and
                // copies the account fields. An area code that is not exactly 7 characters is kept
                // out of both detailAreaCode and areaCode, which keep their earlier values.
                case CODE_LOGIN_SEND_CAPTCHA:
                    CaptchaResult captchaResult = (CaptchaResult) msg.obj;
                    CommonUtil.showMessage(ctx, captchaResult.resultMsg);
                    if (captchaResult.resultCode == 0) {
                        startCountDownTimer();
                        application.staffId = captchaResult.staffId;
                        application.userName = captchaResult.userName;
                        if (captchaResult.areaCode.length() != 7) {
                            CommonUtil.showMessage(ctx, "地区码获取异常");
                        } else {
                            application.detailAreaCode = captchaResult.areaCode;
                        }
                        application.staffNumber = captchaResult.staffNumber;
                        application.regionName = captchaResult.regionName;
                        application.salesCode = captchaResult.salesCode;
                        application.orgId = captchaResult.orgId;
                        if (captchaResult.areaCode.length() != 7)
                            CommonUtil.showMessage(ctx, "地区码获取异常");
                        else
                            application.areaCode = captchaResult.areaCode;
                    }
                    break;
                // resultCode 1 is the only failure value; any other code goes on to loginRequest.
                case CODE_LOGIN_BY_PHONE:
                    CaptchaResult phoneLoginResult = (CaptchaResult) msg.obj;
                    if (phoneLoginResult.resultCode == 1) {
                        CommonUtil.showMessage(ctx, phoneLoginResult.resultMsg);
                    } else {
                        loginRequest();
                    }
                    break;
                // On success the account fields are copied as for a sent code, with the same
                // 7-character rule for the area codes, then loginRequest runs.
                case CODE_LOGIN_BY_STAFFID:
                    CaptchaResult staffidLoginResult = (CaptchaResult) msg.obj;
                    if (staffidLoginResult.resultCode == 1) {
                        CommonUtil.showMessage(ctx, staffidLoginResult.resultMsg);
                    } else {
                        application.staffId = staffidLoginResult.staffId;
                        application.userName = staffidLoginResult.userName;
                        if (staffidLoginResult.areaCode.length() != 7)
                            CommonUtil.showMessage(ctx, "地区码获取异常");
                        else
                            application.detailAreaCode = staffidLoginResult.areaCode;
                        application.staffNumber = staffidLoginResult.staffNumber;
                        application.regionName = staffidLoginResult.regionName;
                        application.salesCode = staffidLoginResult.salesCode;
                        application.orgId = staffidLoginResult.orgId;
                        if (staffidLoginResult.areaCode.length() != 7)
                            CommonUtil.showMessage(ctx, "地区码获取异常");
                        else
                            application.areaCode = staffidLoginResult.areaCode;
                        loginRequest();
                    }
                    break;
                // arg1 of -1 means the request failed and obj holds the error text; otherwise obj
                // is a UnameResult, and an empty Uname counts as failure too.
                case CODE_LOGIN_GET_UNAME:
                    if (msg.arg1 == -1) {
                        CommonUtil.showMessage(ctx, msg.obj.toString());
                        loginError();
                    } else {
                        UnameResult unameResult = (UnameResult) msg.obj;
                        if (unameResult == null
                                || StringUtils.isEmpty(unameResult.Uname)) {
                            CommonUtil.showMessage(ctx, "获取鉴权信息失败");
                            loginError();
                        } else {
                            // Success records when the Uname was obtained, saves the staff id and
                            // area code pair, and clears the area-changed flag.
                            application.unameTime = DateUtil.getCurDate();
                            application.Uname = unameResult.Uname;
                            DBManager.getInstance().saveUserArea(
                                    new UserArea(application.staffId,
                                            application.areaCode));
                            application.isChangedArea = false;

                            // The style is fixed at 2 here, so the save step runs and the switch
                            // opens UniDeskActivity2New.
                            int styleCode = 2;// 风格样式
                            // Preferences are saved before the jump, so the next start sees this
                            // login.
                            handleAutoLogin();

                            if (styleCode > 0) {
                                application.styleCode = styleCode;
                                switch (styleCode) {
                                    case 1:
                                        CommonUtil.jumpToPage(LoginActivity.this,
                                                UniDeskActivityNew.class,
                                                null, false, 0, true);
                                        break;
                                    case 2:
                                        CommonUtil.jumpToPage(LoginActivity.this,
                                                UniDeskActivity2New.class,
                                                null, false, 0, true);
                                        break;
                                    default:
                                        CommonUtil.jumpToPage(LoginActivity.this,
                                                UniDeskActivityNew.class,
                                                null, false, 0, true);
                                }

                            } else {
                                CommonUtil.showCommonProgressDialog(
                                        LoginActivity.this, handler, "加载风格配置",
                                        true);
                                ApiClient.getAllPosts(
                                        handler,
                                        CODE_LOGIN_GET_ALL_POSTS,
                                        application.staffNumber,
                                        application.areaCode,
                                        "android",
                                        getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
                            }
                        }
                    }
                    break;
                // arg1 0 marks a received reply; any other value shows obj's text and runs
                // loginError.
                case CODE_LOGIN_GET_ALL_POSTS:
                    if (msg.arg1 == 0) {
                        GetAllPostsResult allPosts = (GetAllPostsResult) msg.obj;
                        if (allPosts == null || !allPosts.sucess) {
                            if (allPosts != null && allPosts.resultState != null) {
                                CommonUtil.showMessage(LoginActivity.this,
                                        allPosts.resultState.errorMessage);
                                loginError();
                            }
                        } else {
                            // With no page configuration the current styleCode is saved for the
                            // staff id and UniDeskActivityNew opens.
                            if (allPosts.resultObj == null
                                    || allPosts.resultObj.size() < 1) {
                                DBManager.getInstance(

                                ).saveUserStyle(
                                        new StyleModel(
                                                application.staffId,
                                                "",
                                                application.styleCode, false));

                                CommonUtil.jumpToPage(LoginActivity.this,
                                        UniDeskActivityNew.class, null, false,
                                        0, true);
                            } else {
                                // Only the first PageContent counts: styleType "1" or "2" sets the
                                // style, any other value keeps the current one; style 2 opens
                                // UniDeskActivity2New and every other value UniDeskActivityNew.
                                PageContent pContent = allPosts.resultObj
                                        .get(0);
                                if (!StringUtils.isEmpty(pContent.styleType)) {
                                    if ("1".equals(pContent.styleType)) {
                                        application.styleCode = 1;
                                    } else if ("2".equals(pContent.styleType)) {
                                        application.styleCode = 2;
                                    }
                                }
                                DBManager.getInstance(

                                ).saveUserStyle(
                                        new StyleModel(
                                                application.staffId,
                                                "",
                                                application.styleCode, false));

                                handleAutoLogin();

                                switch (application.styleCode) {
                                    case 1:
                                        CommonUtil.jumpToPage(LoginActivity.this,
                                                UniDeskActivityNew.class,
                                                null, false, 0, true);
                                        break;
                                    case 2:
                                        CommonUtil.jumpToPage(LoginActivity.this,
                                                UniDeskActivity2New.class,
                                                null, false, 0, true);
                                        break;
                                    default:
                                        CommonUtil.jumpToPage(LoginActivity.this,
                                                UniDeskActivityNew.class,
                                                null, false, 0, true);
                                }

                            }
                        }
                    } else {
                        CommonUtil.showMessage(LoginActivity.this,
                                msg.obj.toString());
                        loginError();
                    }
                    break;
                // Reply to the manual staff-id check. resultCode "0": state 2, the credentials are
                // sent at once and the code row is hidden. "1": state 1, the code row is shown and
                // the user taps login again after typing the code. Any other value shows resultMsg
                // and leaves the state unchanged.
                case CODE_LOGIN_STAFFID_NEED_CAPTCHA:
                    if (msg.arg1 == -1) {
                        CommonUtil.showMessage(LoginActivity.this,
                                msg.obj.toString());
                        loginError();
                    } else {
                        JSONObject jo = (JSONObject) msg.obj;
                        try {
                            if (jo.getString("resultCode").equals("0")) {// 不需要验证码验证
                                loginMode_need_code = 2L;
                                ApiClient.sendLoginVeriCodeByStaff(handler,
                                        CODE_LOGIN_NO_CODE_VERIFY,
                                        StringUtils.getText(editUsername),
                                        StringUtils.getText(editPassword),
                                        application.areaCode,
                                        application.imei);
                                application.staffId = StringUtils
                                        .getText(editUsername);
                                layoutCaptcha.setVisibility(View.GONE);
                            } else if (jo.getString("resultCode").equals("1")) { // 需要验证码
                                loginMode_need_code = 1L;
                                CommonUtil.showMessage(LoginActivity.this,
                                        "请输入验证码");
                                layoutCaptcha.setVisibility(View.VISIBLE);
                            } else {
                                CommonUtil.showMessage(LoginActivity.this,
                                        jo.getString("resultMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Reply to sending the credentials without a code; resultCode 0 reopens the
                // progress dialog and copies the account fields, and loginRequest runs only when
                // the area code has exactly 7 characters.
                case CODE_LOGIN_NO_CODE_VERIFY:
                    CaptchaResult captchaResult1 = (CaptchaResult) msg.obj;
                    if (captchaResult1.resultCode == 0) {
                        CommonUtil.showCommonProgressDialog(ctx, handler,
                                "登录中...", true);
                        application.staffId = captchaResult1.staffId;
                        application.userName = captchaResult1.userName;
                        if (captchaResult1.areaCode.length() != 7) {
                            CommonUtil.showMessage(ctx, "地区码获取异常");
                        } else {
                            application.detailAreaCode = captchaResult1.areaCode;
                        }
                        application.staffNumber = captchaResult1.staffNumber;
                        application.regionName = captchaResult1.regionName;
                        application.salesCode = captchaResult1.salesCode;
                        application.orgId = captchaResult1.orgId;
                        if (captchaResult1.areaCode.length() != 7)
                            CommonUtil.showMessage(ctx, "地区码获取异常");
                        else {
                            application.areaCode = captchaResult1.areaCode;
                            loginRequest();
                        }
                    } else {
                        CommonUtil.showMessage(ctx, captchaResult1.resultMsg
                                + "");
                    }
                    break;
                // Reply to the automatic check from initData. resultCode "0": state 2 and
                // loginRequest runs with the restored values. "1": auto-login and the remember box
                // are turned off, and the form is switched to the user name look with the password
                // and code rows shown.
                case CODE_AUTO_LOGIN_STAFFID_NEED_CAPTCHA:
                    if (msg.arg1 == -1) {
                        CommonUtil.showMessage(LoginActivity.this,
                                msg.obj.toString());
                        loginError();
                    } else {
                        JSONObject jo = (JSONObject) msg.obj;
                        try {
                            if (jo.getString("resultCode").equals("0")) {// 不需要验证码验证
                                loginMode_need_code = 2L;
                                loginRequest();
                            } else if (jo.getString("resultCode").equals("1")) { // 需要验证码
                                loginMode_need_code = 1L;

                                // Clearing needAutoLogin gives the login button its normal checks
                                // again and lets the remember box be toggled.
                                if (needAutoLogin) {
                                    needAutoLogin = false;
                                    isChecked = false;
                                    imageChooseBox
                                            .setBackgroundResource(R.drawable.unselect);
                                }
                                switchImage
                                        .setImageBitmap(BitmapFactory
                                                .decodeResource(
                                                        application.getResources(),
                                                        R.drawable.number));
                                editUsername.setHint("请输入用户名");
                                layoutCaptcha.setVisibility(View.GONE);
                                layoutPassword.setVisibility(View.VISIBLE);
                                CommonUtil.showMessage(LoginActivity.this,
                                        "请输入验证码");
                                layoutCaptcha.setVisibility(View.VISIBLE);
                            } else {
                                CommonUtil.showMessage(LoginActivity.this,
                                        jo.getString("resultMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // what 0 carries its error text in the message's data bundle under "errorMsg"
                // rather than in obj.
                case 0:
                    String errMsg = msg.getData().getString("errorMsg");
                    CommonUtil.showMessage(ctx, errMsg);
                    loginError();
                    break;
                // Any request code not listed above is reported as a general login failure.
                default:
                    CommonUtil.showMessage(LoginActivity.this, "登陆失败");
                    loginError();
                    break;
            }
        }
    }

    /**
     * 重置密码
     */
    public void resetPwd(View v) {
        // Passes the region text and, in staff-id mode only, the typed user name to
        // ResetPwdActivity; empty values are left out of the bundle.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(textRegion.getText())) {
            bundle.putString("areaText", textRegion.getText().toString());
        }
        if (!TextUtils.isEmpty(editUsername.getText())
                && 1L != loginMode) {
            bundle.putString("userName", editUsername.getText().toString());
        }
        CommonUtil.jumpToPage(LoginActivity.this, ResetPwdActivity.class,
                bundle, false, 0, false);
    }

    /**
     * 登录方式切换
     */
    public void modeSwitch(View v) {
        // Toggles between the two modes: 1 becomes 0, and any other value becomes 1.
        if (1L == loginMode) {
            loginMode = 0L;
        } else {
            loginMode = 1L;
        }
        modeChange();
    }

    private void modeChange() {

        // All three inputs are cleared first; in staff-id mode clearing the user name also passes
        // through the initView watcher, which resets loginMode_need_code to 0.
        editUsername.setText("");
        editCaptcha.setText("");
        editPassword.setText("");
        // Phone mode shows the code row and hides the password row; staff-id mode does the
        // reverse, with the code row shown later only if the server asks for a code.
        if (1L == loginMode) {
            switchImage.setImageBitmap(BitmapFactory.decodeResource(
                    application.getResources(), R.drawable.phone));
            editUsername.setHint("请输入手机号码");
            layoutCaptcha.setVisibility(View.VISIBLE);
            layoutPassword.setVisibility(View.GONE);

        } else {
            switchImage.setImageBitmap(BitmapFactory.decodeResource(
                    application.getResources(), R.drawable.number));
            editUsername.setHint("请输入用户名");
            layoutCaptcha.setVisibility(View.GONE);
            layoutPassword.setVisibility(View.VISIBLE);
        }

    }

    /**
     * ECInterface method with an empty body; plugin activity requests have no effect on this
     * screen.
     */
    @Override
    public void startActivityForResult(ECPlugin command, Intent intent,
                                       int requestCode) {
    }

    /**
     * 登录错误
     */
    private void loginError() {
        // Only an automatic login clears saved data on failure; a failed manual login leaves
        // stored preferences as they are.
        if (needAutoLogin)
            clearAutoLoginInfo();
    }

    /**
     * 清除自动登录信息
     */
    private void clearAutoLoginInfo() {
        // Removes the keys that initData needs for a complete login, so the next start shows a
        // fresh form; the region name, sales code and org id keys are not removed here.
        SystemPreference.remove(this, "commonRegionId");
        SystemPreference.remove(this, "commonAreacode");
        SystemPreference.remove(this, "checkPassword");
        SystemPreference.remove(this, "staffId");
        SystemPreference.remove(this, "password");
        SystemPreference.remove(this, "username");
        SystemPreference.remove(this, "phoneNumber");
        SystemPreference.remove(ctx, "loginMode");
        SystemPreference.remove(this, "staffNumber");

        // Clears the session fields that earlier replies filled, so a new manual login starts from
        // nothing.
        application.staffId = null;
        application.userName = null;
        application.userAreas = null;
        application.Uname = null;
        application.areaCode = null;
        application.detailAreaCode = null;
        application.webCookies = null;
        application.unameTime = "";
        application.staffNumber = null;
        application.regionName = null;
        application.salesCode = null;
        application.orgId = null;
        // Turning off needAutoLogin and resetting to phone mode leaves the screen as initData
        // shows it when no login is saved.
        needAutoLogin = false;
        loginMode = 1L;
        modeChange();
    }
}
