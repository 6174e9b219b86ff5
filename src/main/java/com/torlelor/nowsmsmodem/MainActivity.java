/*
 * Drives the main screen of an SMS/MMS modem app. It shows service status, the WiFi IP, message
 * counters and connection settings, and lets the user start or stop WebServerService and edit the
 * settings. Settings and counters live in one private SharedPreferences file, read through the
 * getters below and written by onClickSettings; the static getters reach that file through
 * appContext, which onCreate sets. The screen switches between a view mode (TextViews) and an edit
 * mode (EditTexts plus the mode radio group), and the stored cloud and remote server values choose
 * one of three modes: cloud, remote direct or local WiFi. statusReceiver is registered only
 * between onResume and onPause.
 */
package com.torlelor.nowsmsmodem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private Boolean flag = false;
    /**
     * Holds the WebServerService intent. onCreate, onClick and StartServiceAtBootReceiver assign
     * it, and onClickSettings passes it to stopService when settings are saved.
     */
    static Intent serviceIntent;
    static TextView statusText;
    TextView ipAddressText;
    private TextView deviceNameText;
    private EditText deviceNameEdit;
    private TextView ipPortText;
    private EditText ipPortEdit;
    TextView smsCountText;
    TextView mmsCountText;
    TextView smsRecvCountText;
    TextView mmsRecvCountText;
    TextView mmsNotifyCountText;
    Button serviceButton;
    private Button settingsButton;
    private Button settingsCancelButton;
    /**
     * Set in onCreate; the keep-screen-on methods act on it, so they only work after onCreate has
     * run.
     */
    private static Window window; // The current window

    private final String logTag = this.getClass().getSimpleName();

    private static Context appContext; // Used to read SharedPreferences from static methods.

    private RadioButton localModeRadio;
    private RadioButton remoteModeRadio;
    private RadioButton cloudModeRadio;
    private RadioGroup modeRadioGroup;
    TextView modeText;
    private TextView serverText;
    private EditText serverEdit;
    private TextView cloudServerText;
    EditText cloudServerEdit;
    private TextView serverSecretText;
    private EditText serverSecretEdit;
    TextView extraStatusText;
    TableRow ipPortRow;
    TableRow serverRow;
    TableRow cloudServerRow;
    TableRow serverSecretRow;

    private TableRow extraRow1;
    private TableRow extraRow2;
    private TableRow extraRow3;
    private TableRow extraRow4;
    private TableRow extraRow5;
    private TableRow extraRow6;
    private TableRow extraRow7;

    /**
     * Any exception, for example from a window that is not yet set, is caught and printed instead
     * of being thrown to the caller.
     */
    public void enableKeepScreenOn(){ // Set screen to stay on while plugged in to charger.
        try {
            Log.i("Debug", "set screen on");
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Passing a null receiver makes registerReceiver return the sticky ACTION_BATTERY_CHANGED
     * intent without registering anything. Only USB and AC count as charging; any other plug type,
     * or -1 when the extra is missing, gives false.
     */
    public boolean isCharging(Context myContext) { // Check if charging via USB or AC charger
        Intent intent = myContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC;
    }

    /**
     * The * quantifier lets the empty string pass, and onClickSettings relies on that to treat an
     * empty name as a reset. Any character outside ASCII letters and digits fails, e.g.
     * "my-phone".
     */
    public boolean isValidDeviceName(String text){
        // Only return true if the regex passes.
        return text.matches("^[a-zA-Z0-9]*$");
    }

    public void disableKeepScreenOn(){ // Allow screen to turn off again after being disconnected from power.
        try {
            Log.i("Debug", "clear screen on");
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Defaults to true when KeepScreenOn has never been written; this class only reads the key.
     */
    public Boolean isKeepScreenOn(){
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getBoolean("KeepScreenOn", true);
    }

    /**
     * Changes the window flag only when it disagrees with the wanted state: on when the preference
     * is set and the device is charging, off otherwise. Example: preference true, unplugged, flag
     * set → the second branch clears it; preference true, charging, flag already set → neither
     * branch runs. The mask test checks the single FLAG_KEEP_SCREEN_ON bit among the window's
     * other flags.
     */
    public void updateKeepScreenOn(){
        try {
            if (isKeepScreenOn() && isCharging(this.getApplicationContext()) && ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)) {
                enableKeepScreenOn();
            } else if ((!isKeepScreenOn() || !isCharging(this.getApplicationContext())) && ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)) {
                disableKeepScreenOn();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * An empty string means no remote server, and the mode logic then falls through to cloud or
     * local. It needs appContext, so it must not run before onCreate sets it.
     */
    public static String getRemoteServer() {
        return appContext.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("RemoteServer", "");
    }

    public static String getCloudServer() {
        return appContext.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("CloudServer", "");
    }

    /**
     * Holds the last non-empty cloud server saved. It is kept when CloudServer is removed, so the
     * edit field can be refilled after a switch to another mode.
     */
    public static String getCloudServerLast() {
        return appContext.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("CloudServerLast", "");
    }

    /**
     * Defaults to false when the key is missing; this class reads Active but never writes it.
     */
    public Boolean isActive() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getBoolean("Active",false);
    }

    /**
     * Defaults to true, so the first launch of the activity starts the service in onCreate.
     */
    public Boolean isAutoStart() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getBoolean("AutoStart",true);
    }

    /**
     * commit() writes synchronously before returning; the argument is handed back unchanged.
     */
    public Boolean setAutoStart(Boolean stat) {
        this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).edit().putBoolean("AutoStart",stat).commit();
        return stat;
    }

    /**
     * Uses the SIM line number, and falls back to the device id when that number is null or empty.
     * The result is the default device name and also decides whether a typed name is stored.
     */
    public String getPhoneNumberOrId(){
        TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumberOrId = tManager.getLine1Number();
        if(phoneNumberOrId == null || phoneNumberOrId.equals("")){
            return tManager.getDeviceId();
        } else {
            return phoneNumberOrId;
        }
    }

    /**
     * The fallback argument is evaluated on every call, even when DeviceName is stored, because
     * Java evaluates arguments before the call.
     */
    public String getDeviceName() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("DeviceName", getPhoneNumberOrId());
    }

    /**
     * The port is kept as a string. The default 8990 is never stored, because onClickSettings
     * removes the key when 8990 or an empty value is entered.
     */
    public String getIpPort() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("IPPort", "8990");
    }

    public String getSmsReceiveIp() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("SMSReceiveIP", "");
    }

    /**
     * True only for "Yes" in any letter case; a missing key ("") or any other value gives false.
     */
    public Boolean isMmsReceive() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("MMSReceive", "").equalsIgnoreCase("Yes");
    }

    public String getRemoteServerSecret() { return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getString("RemoteServerSecret", ""); }

    /**
     * All five counters default to 0 and are only read in this class, for display in onCreate and
     * onResume.
     */
    public int getSmsCounter() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getInt("SMSCounter",0);
    }

    public int getMmsCounter() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getInt("MMSCounter",0);
    }

    public int getSmsRecvCounter() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getInt("SMSRecvCounter",0);
    }

    public int getMmsRecvCounter() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getInt("MMSRecvCounter",0);
    }

    public int getMmsNotifyCounter() {
        return this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getInt("MMSNotifyCounter",0);
    }

    /**
     * Hides the toggle button at once and posts ShowToggleButtonTask to run 5000 ms later. When
     * inactive, it sets AutoStart so that later onCreate calls start the service too, and then
     * starts the service. When active, it only shows a confirmation dialog, and
     * StopServiceListener receives the Yes answer.
     */
    public void onClick(View v)
    {
        serviceButton.setVisibility(View.GONE);
        new Handler().postDelayed(new ShowToggleButtonTask(this), 5000);
        if (!isActive()) {
            setAutoStart(true);
            serviceIntent = new Intent(this, WebServerService.class);
            startService(serviceIntent);
        } else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(Html.fromHtml("<font color='#215B87'>Stop Service?</font>"));
            alert.setMessage("Are you sure you want to stop the TorleLor Modem service?");
            alert.setPositiveButton("Yes", new StopServiceListener(this));
            alert.setNegativeButton("No", new DismissListener(this));
            alert.show();
        }
    }

    /**
     * Works only on API 19 (KitKat) and above. If the app is not the default, it opens the system
     * prompt. The second check reads the default again right after startActivity returns, before
     * the user has answered, so the button is hidden here only when the app was already default;
     * onResume checks again once the prompt closes.
     */
    @SuppressLint("NewApi")
    public void onClickSetDefaultSmsApp(View v)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String myPackageName = this.getPackageName();
            String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            if (!myPackageName.equals(defaultPackageName)) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                startActivity(intent);
            }
            // Do not show "Set Default SMS App" button if already default.
            if (myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                // Hide setdefaultsmsapp Button
                Button setDefaultSmsApp = (Button) findViewById(R.id.setdefaultsmsapp);
                setDefaultSmsApp.setVisibility(View.GONE);
            }
        }
    }

    private static final String[] carrierColumns = { "type", "mmsc", "mmsproxy", "mmsport" };

    /**
     * Serves as both the Settings and the Save button, chosen by whether deviceNameEdit is hidden.
     * The first press swaps the read-only views for edit fields. The second press validates,
     * saves, switches back and restarts the service. Both paths end by working out the mode rows
     * from the stored servers, so after a save the display shows what was actually stored, not
     * just what was selected.
     */
    public void onClickSettings(View v)
    {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
        if (deviceNameEdit.getVisibility() == View.GONE)
        {
            deviceNameEdit.setVisibility(View.VISIBLE);
            deviceNameText.setVisibility(View.GONE);
            ipPortEdit.setVisibility(View.VISIBLE);
            ipPortText.setVisibility(View.GONE);
            cloudServerEdit.setVisibility(View.VISIBLE);
            cloudServerText.setVisibility(View.GONE);
            serverEdit.setVisibility(View.VISIBLE);
            serverText.setVisibility(View.GONE);
            serverSecretEdit.setVisibility(View.VISIBLE);
            serverSecretText.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            modeRadioGroup.setVisibility(View.VISIBLE);
            settingsButton.setText("Save");
            settingsCancelButton.setVisibility(View.VISIBLE);
            // The seven extra rows are hidden while editing and shown again on save or cancel.
            extraRow1.setVisibility(View.GONE);
            extraRow2.setVisibility(View.GONE);
            extraRow3.setVisibility(View.GONE);
            extraRow4.setVisibility(View.GONE);
            extraRow5.setVisibility(View.GONE);
            extraRow6.setVisibility(View.GONE);
            extraRow7.setVisibility(View.GONE);
        } else
        {
            String strDeviceName = deviceNameEdit.getText().toString();
            // An invalid name ends the save before anything is written, and the screen stays in
            // edit mode.
            if (!isValidDeviceName(strDeviceName)) {
                Toast.makeText(this, "Device name may only contain letters and numbers (A-Z 0-9 only)", Toast.LENGTH_LONG).show();
                return;
            }
            String phoneNumberOrId = getPhoneNumberOrId();
            // An empty name, or one equal to the phone number or id, removes the key, so
            // getDeviceName falls back to the current number or id. Example: entering "" stores
            // nothing, and both fields then show getPhoneNumberOrId().
            if (strDeviceName.equals("") || strDeviceName.equals(phoneNumberOrId)) {
                prefs.edit().remove("DeviceName").commit();
                strDeviceName = phoneNumberOrId;
                deviceNameEdit.setText(strDeviceName);
            } else {
                prefs.edit().putString("DeviceName", strDeviceName).commit();
            }
            deviceNameText.setText(strDeviceName);
            String strIpPort = ipPortEdit.getText().toString();
            // The port follows the same rule: "" or "8990" removes IPPort and shows 8990, and any
            // other text, e.g. "9000", is stored as typed.
            if (strIpPort.equals("") || strIpPort.equals("8990"))
            {
                prefs.edit().remove("IPPort").commit();
                strIpPort = "8990";
                ipPortEdit.setText(strIpPort);
            } else
            {
                prefs.edit().putString("IPPort", strIpPort).commit();
            }
            String strServer = serverEdit.getText().toString();
            // The remote server is kept only when remote direct is selected. In the other modes it
            // is cleared, which makes getRemoteServer return empty and takes the display out of
            // remote mode.
            if (!remoteModeRadio.isChecked())
                strServer = "";
            if (strServer.equals(""))
            {
                prefs.edit().remove("RemoteServer").commit();
            } else
            {
                prefs.edit().putString("RemoteServer", strServer).commit();
            }
            serverText.setText(strServer);
            // Upper-cased here as well as by the AllCaps filter from onCreate, so comparisons with
            // the stored values use the same case.
            String strCloudServer = cloudServerEdit.getText().toString().toUpperCase();
            if(cloudModeRadio.isChecked()){ // Forget the stored cloud connection when a different cloud server is entered.
                // Example: stored "ABC", entered "XYZ" → CloudServerIRC is removed. When no cloud
                // server is stored, the next check compares the entry with CloudServerLast
                // instead, so entering the previous server again keeps CloudServerIRC and a new
                // one clears it.
                if (!getCloudServer().equals("") && !strCloudServer.equals(getCloudServer()))
                {
                    prefs.edit().remove("CloudServerIRC").commit();
                }
                if (getCloudServer().equals("") && !strCloudServer.equals(getCloudServerLast()))
                {
                    prefs.edit().remove("CloudServerIRC").commit();
                }
            }
            // Leaving cloud mode clears CloudServer, but CloudServerLast is not touched.
            if (!cloudModeRadio.isChecked())
                strCloudServer = "";
            if (strCloudServer.equals(""))
            {
                prefs.edit().remove("CloudServer").commit();
            } else
            {
                // CloudServerLast is written together with CloudServer and is never removed here,
                // so it survives a switch to another mode and onCreate can refill the edit field
                // from it.
                prefs.edit().putString("CloudServer", strCloudServer).commit();
                prefs.edit().putString("CloudServerLast", strCloudServer).commit();
            }
            cloudServerText.setText(strCloudServer);
            cloudServerEdit.setText(strCloudServer);

            String strServerSecret = serverSecretEdit.getText().toString();
            // The secret is kept in remote direct and cloud modes and cleared in local WiFi mode.
            if (!remoteModeRadio.isChecked() && !cloudModeRadio.isChecked())
                strServerSecret = "";
            if (strServerSecret.equals(""))
            {
                prefs.edit().remove("RemoteServerSecret").commit();
            } else
            {
                prefs.edit().putString("RemoteServerSecret", strServerSecret).commit();
            }
            // The display always shows a fixed mask, even when the stored secret is empty.
            serverSecretText.setText("********");

            // Reset RemoteServerIRC whenever settings are saved.
            prefs.edit().remove("RemoteServerIRC").commit();

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(ipPortEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(serverEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(serverSecretEdit.getWindowToken(), 0);
            deviceNameEdit.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.VISIBLE);
            ipPortEdit.setVisibility(View.GONE);
            ipPortText.setVisibility(View.VISIBLE);
            serverEdit.setVisibility(View.GONE);
            serverText.setVisibility(View.VISIBLE);
            cloudServerEdit.setVisibility(View.GONE);
            cloudServerText.setVisibility(View.VISIBLE);
            serverSecretEdit.setVisibility(View.GONE);
            serverSecretText.setVisibility(View.VISIBLE);
            modeText.setVisibility(View.VISIBLE);
            modeRadioGroup.setVisibility(View.GONE);
            settingsButton.setText("Settings");
            settingsCancelButton.setVisibility(View.GONE);
            extraRow1.setVisibility(View.VISIBLE);
            extraRow2.setVisibility(View.VISIBLE);
            extraRow3.setVisibility(View.VISIBLE);
            extraRow4.setVisibility(View.VISIBLE);
            extraRow5.setVisibility(View.VISIBLE);
            extraRow6.setVisibility(View.VISIBLE);
            extraRow7.setVisibility(View.VISIBLE);

            // Restart Service.
            stopService(serviceIntent);
            // The restart is staged: the stop above happens at once, and StartServiceTask is
            // posted 5000 ms later. The toggle button is hidden, and ShowToggleButtonLater is
            // posted with the same delay.
            new Handler().postDelayed(new StartServiceTask(this), 5000);
            serviceButton.setVisibility(View.GONE);
            new Handler().postDelayed(new ShowToggleButtonLater(this), 5000);
        }
        // Runs on both the edit and the save path.
        extraStatusText.setText("");
        // The mode comes from the stored values, cloud first: a stored cloud server wins even if a
        // remote server is also stored, and local WiFi is shown only when both are empty.
        // setChecked fires the mode listeners from onCreate whenever the checked state changes.
        if (!getCloudServer().equals("")) {
            cloudServerRow.setVisibility(View.VISIBLE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.VISIBLE); // Cloud
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote via Cloud");
            cloudModeRadio.setChecked(true);
        } else if (!getRemoteServer().equals("")) {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.VISIBLE);
            serverSecretRow.setVisibility(View.VISIBLE); // Remote
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote Direct");
            remoteModeRadio.setChecked(true);
        } else {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.GONE); // Local
            ipPortRow.setVisibility(View.VISIBLE);
            modeText.setText("Local WiFi");
            localModeRadio.setChecked(true);
        }
    }

    /**
     * Leaves edit mode without writing anything. The edit fields keep whatever was typed, while
     * the read-only views and the selected radio are restored from the stored preferences.
     */
    public void onClickSettingsCancel(View v)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ipPortEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(serverEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(serverSecretEdit.getWindowToken(), 0);
        deviceNameEdit.setVisibility(View.GONE);
        deviceNameText.setVisibility(View.VISIBLE);
        ipPortEdit.setVisibility(View.GONE);
        ipPortText.setVisibility(View.VISIBLE);
        serverEdit.setVisibility(View.GONE);
        serverText.setVisibility(View.VISIBLE);
        cloudServerEdit.setVisibility(View.GONE);
        cloudServerText.setVisibility(View.VISIBLE);
        serverSecretEdit.setVisibility(View.GONE);
        serverSecretText.setVisibility(View.VISIBLE);
        modeText.setVisibility(View.VISIBLE);
        modeRadioGroup.setVisibility(View.GONE);
        settingsButton.setText("Settings");
        settingsCancelButton.setVisibility(View.GONE);
        extraRow1.setVisibility(View.VISIBLE);
        extraRow2.setVisibility(View.VISIBLE);
        extraRow3.setVisibility(View.VISIBLE);
        extraRow4.setVisibility(View.VISIBLE);
        extraRow5.setVisibility(View.VISIBLE);
        extraRow6.setVisibility(View.VISIBLE);
        extraRow7.setVisibility(View.VISIBLE);
        if (!getCloudServer().equals("")) {
            cloudServerRow.setVisibility(View.VISIBLE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.VISIBLE); // Cloud
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote via Cloud");
            cloudModeRadio.setChecked(true);
        } else if (!getRemoteServer().equals("")) {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.VISIBLE);
            serverSecretRow.setVisibility(View.VISIBLE); // Remote
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote Direct");
            remoteModeRadio.setChecked(true);
        } else {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.GONE); // Local
            ipPortRow.setVisibility(View.VISIBLE);
            modeText.setText("Local WiFi");
            localModeRadio.setChecked(true);
        }
    }

    /**
     * Built with this activity as its argument. It is registered in onResume and unregistered in
     * onPause, so it receives only while the activity is resumed.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver(this);

    /**
     * appContext and window are set first because the static getters and the keep-screen-on
     * methods depend on them. The service is started before super.onCreate when AutoStart is on.
     * The method then binds the views, fills them from the preferences, and chooses the mode
     * display.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Must be set before any call to the static server getters below.
        appContext = this.getBaseContext();
        window = this.getWindow(); // Used to set screen to not turn off while plugged in to charger.

        if (isAutoStart()) { // Start the service automatically if auto start is enabled.
            serviceIntent = new Intent(this, WebServerService.class);
            startService(serviceIntent);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusText = (TextView)findViewById(R.id.status);
        ipAddressText = (TextView)findViewById(R.id.ipaddress);
        deviceNameText = (TextView)findViewById(R.id.devicename);
        deviceNameEdit = (EditText)findViewById(R.id.devicenameedit);
        ipPortText = (TextView)findViewById(R.id.ipport);
        ipPortEdit = (EditText)findViewById(R.id.ipportedit);
        smsCountText = (TextView)findViewById(R.id.smscount);
        mmsCountText = (TextView)findViewById(R.id.mmscount);
        smsRecvCountText  = (TextView)findViewById(R.id.smsrecvcount);
        mmsRecvCountText = (TextView)findViewById(R.id.mmsrecvcount);
        mmsNotifyCountText = (TextView)findViewById(R.id.mmsnotifycount);
        serviceButton = (Button)findViewById(R.id.servicebutton);
        settingsButton = (Button)findViewById(R.id.settings);
        settingsCancelButton = (Button)findViewById(R.id.settingscancel);
        localModeRadio = (RadioButton)findViewById(R.id.radioModeLocal);
        remoteModeRadio = (RadioButton)findViewById(R.id.radioModeRemote);
        cloudModeRadio = (RadioButton)findViewById(R.id.radioModeCloud);
        modeRadioGroup = (RadioGroup)findViewById(R.id.radioMode);
        modeText = (TextView)findViewById(R.id.mode);
        serverEdit = (EditText)findViewById(R.id.serveredit);
        serverText = (TextView)findViewById(R.id.server);
        cloudServerEdit = (EditText)findViewById(R.id.cloudserveredit);
        cloudServerText = (TextView)findViewById(R.id.cloudserver);
        serverSecretEdit = (EditText)findViewById(R.id.serversecretedit);
        serverSecretText = (TextView)findViewById(R.id.serversecret);
        ipPortRow = (TableRow)findViewById(R.id.tableRowIpPort);
        serverRow = (TableRow)findViewById(R.id.tableRowServer);
        serverSecretRow = (TableRow)findViewById(R.id.tableRowServerSecret);
        cloudServerRow = (TableRow)findViewById(R.id.tableRowCloudServer);

        extraRow1 = (TableRow)findViewById(R.id.tableRow1);
        extraRow2 = (TableRow)findViewById(R.id.tableRow2);
        extraRow3 = (TableRow)findViewById(R.id.tableRow3);
        extraRow4 = (TableRow)findViewById(R.id.tableRow4);
        extraRow5 = (TableRow)findViewById(R.id.tableRow5);
        extraRow6 = (TableRow)findViewById(R.id.tableRow6);
        extraRow7 = (TableRow)findViewById(R.id.tableRow7);

        extraStatusText = (TextView)findViewById(R.id.extrastatustext);
        // Upper-cases cloud server text as it is typed.
        cloudServerEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // The listeners are attached before the radios are set below, so the first setChecked in
        // this method can trigger them.
        localModeRadio.setOnCheckedChangeListener(new LocalWifiListener(this));
        remoteModeRadio.setOnCheckedChangeListener(new RemoteDirectListener(this));
        cloudModeRadio.setOnCheckedChangeListener(new CloudListener(this));

        // The status text depends on the Active preference, ModemConnector.sessionActive and
        // whether any server is stored. Example: Active true, no session, cloud server set →
        // "Connecting..."; Active false → "NOT Active" whatever the rest.
        if (!isActive()) {
            serviceButton.setText("Start");
            statusText.setText("NOT Active");
        } else {
            serviceButton.setText("Stop");
            // Connected is shown while a remote or cloud session is being served.
            if (ModemConnector.sessionActive) {
                statusText.setText("Connected");
            } else if(getRemoteServer().equals("") && getCloudServer().equals("")) {
                statusText.setText("Active");
            } else {
                statusText.setText("Connecting...");
            }
        }
        String thisDeviceName = getDeviceName();
        deviceNameText.setText(thisDeviceName);
        deviceNameEdit.setText(thisDeviceName);
        String thisIpPort = getIpPort();
        ipPortText.setText(thisIpPort);
        ipPortEdit.setText(thisIpPort);
        String thisCloudServer = getCloudServer();
        cloudServerText.setText(thisCloudServer);
        cloudServerEdit.setText(thisCloudServer);
        // With no cloud server stored, this replaces the empty text set just above with the last
        // cloud server used, so it is already filled when cloud mode is chosen.
        if (getCloudServer().equals(""))
            cloudServerEdit.setText(getCloudServerLast());
        String thisServer = getRemoteServer();
        serverText.setText(thisServer);
        serverEdit.setText(thisServer);
        String thisServerSecret = getRemoteServerSecret();
        // Only a mask is shown, while the edit field holds the real secret.
        serverSecretText.setText("********");
        serverSecretEdit.setText(thisServerSecret);
        if (!getCloudServer().equals("")) {
            cloudServerRow.setVisibility(View.VISIBLE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.VISIBLE); // Cloud
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote via Cloud");
            cloudModeRadio.setChecked(true);
        } else if (!getRemoteServer().equals("")) {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.VISIBLE);
            serverSecretRow.setVisibility(View.VISIBLE); // Remote
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote Direct");
            remoteModeRadio.setChecked(true);
        } else {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.GONE); // Local
            ipPortRow.setVisibility(View.VISIBLE);
            modeText.setText("Local WiFi");
            localModeRadio.setChecked(true);
        }
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        int ipAddress = wm.getConnectionInfo().getIpAddress();
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        ipAddressText.setText(ip.equals("0.0.0.0") ? "WiFi Not Active" : ip);
        String smsReceiveIp = getSmsReceiveIp();
        // The SMS receive count gets " (not enabled)" when no receive IP is set. The MMS receive
        // count gets it when no IP is set or MMSReceive is not "Yes". Example: IP set, MMSReceive
        // "no" → SMS shows "5" and MMS shows "3 (not enabled)".
        String smsReceiveText = smsReceiveIp.equals("") ? " (not enabled)" : "";
        String mmsReceiveText = "";
        if (smsReceiveIp.equals(""))
            mmsReceiveText = " (not enabled)";
        else if (!isMmsReceive()) {
            mmsReceiveText = " (not enabled)";
        } else {
            mmsReceiveText = "";
        }
        smsCountText.setText(Integer.toString(getSmsCounter()));
        mmsCountText.setText(Integer.toString(getMmsCounter()));
        smsRecvCountText.setText(Integer.toString(getSmsRecvCounter()) + smsReceiveText);
        mmsRecvCountText.setText(Integer.toString(getMmsRecvCounter()) + mmsReceiveText);
        mmsNotifyCountText.setText(Integer.toString(getMmsNotifyCounter()));

        // This only ever shows the button; onResume both shows and hides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Show "Set Default SMS App" button if not already default.
            String myPackageName = this.getPackageName();
            if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                Button setDefaultSmsApp = (Button) findViewById(R.id.setdefaultsmsapp);
                setDefaultSmsApp.setVisibility(View.VISIBLE);
            }
        }

        // Keep screen on while charging, if enabled.
        updateKeepScreenOn();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(statusReceiver);
    }

    /**
     * Refreshes the state that can change while the activity is in the background: default-SMS
     * status, keep-screen-on, counters, mode rows and status text. Unlike onCreate and the
     * settings handlers, it does not set the mode radios.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume()
    {
        super.onResume();
        // Only broadcasts whose action is "com.torlelor.nowsmsmodem" reach statusReceiver.
        registerReceiver(statusReceiver, new IntentFilter("com.torlelor.nowsmsmodem"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String myPackageName = this.getPackageName();
            Button setDefaultSmsApp = (Button) findViewById(R.id.setdefaultsmsapp);
            if (myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                setDefaultSmsApp.setVisibility(View.GONE);
            } else {
                setDefaultSmsApp.setVisibility(View.VISIBLE);
            }
        }

        // Turn off KeepScreenOn if not plugged in to charger.
        updateKeepScreenOn();

        String smsReceiveIp = getSmsReceiveIp();
        String smsReceiveText = smsReceiveIp.equals("") ? " (not enabled)" : "";
        String mmsReceiveText = "";
        if (smsReceiveIp.equals(""))
            mmsReceiveText = " (not enabled)";
        else if (!isMmsReceive()) {
            mmsReceiveText = " (not enabled)";
        } else {
            mmsReceiveText = "";
        }

        smsCountText.setText(Integer.toString(getSmsCounter()));
        mmsCountText.setText(Integer.toString(getMmsCounter()));
        smsRecvCountText.setText(Integer.toString(getSmsRecvCounter()) + smsReceiveText);
        mmsRecvCountText.setText(Integer.toString(getMmsRecvCounter()) + mmsReceiveText);
        mmsNotifyCountText.setText(Integer.toString(getMmsNotifyCounter()));

        if (!getCloudServer().equals("")) {
            cloudServerRow.setVisibility(View.VISIBLE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.VISIBLE); // Cloud
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote via Cloud");
        } else if (!getRemoteServer().equals("")) {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.VISIBLE);
            serverSecretRow.setVisibility(View.VISIBLE); // Remote
            ipPortRow.setVisibility(View.GONE);
            modeText.setText("Remote Direct");
        } else {
            cloudServerRow.setVisibility(View.GONE);
            serverRow.setVisibility(View.GONE);
            serverSecretRow.setVisibility(View.GONE); // Local
            ipPortRow.setVisibility(View.VISIBLE);
            modeText.setText("Local WiFi");
        }
        if (!isActive()) {
            serviceButton.setText("Start");
            statusText.setText("NOT Active");
        } else {
            serviceButton.setText("Stop");
            if (ModemConnector.sessionActive) {
                statusText.setText("Connected");
            } else if(getRemoteServer().equals("") && getCloudServer().equals("")) {
                statusText.setText("Active");
            } else {
                statusText.setText("Connecting...");
            }
        }
        extraStatusText.setText("");

    }

}
