package com.zoho.livechat.android.chatui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.JoinProActive;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.comm.PXRCloseChat;
import com.zoho.livechat.android.comm.PXRSendChatMessage;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.SystemUtil;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ManifestPermissionUtil;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;
import java.util.Hashtable;

/**
 * Chat screen fragment. Sends typed messages, shows the footer options dialog
 * and handles the results of permission requests.
 */
public class LDChatUI extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static MyUICallbackHandler callbackhandler;
    private ChatHistoryAdapter chadapter;
    private EditText msgtext;
    private String prmsg = "";
    private LinearLayout lddialoglayout;
    private RelativeLayout ldsendbtnlayout;
    private ListView chatlistview;
    private String curmsg = "";

    @Override
    public void onClick(View v) {
        try {
            SharedPreferences pref = DeviceConfig.getPreferences();
            if (v == ldsendbtnlayout) {
                prmsg = "";
                curmsg = msgtext.getText().toString();
                pref.getString("ustatus", "offline");
                try {
                    int msgtextlen = msgtext.getText().toString().trim().length();
                    if (msgtextlen > 0) {
                        msgtext.setText("");
                        lddialoglayout.setVisibility(View.GONE);

                        // Leaving feedback for a new message resets the chat to NOTOPEN and clears
                        // the question flag. The next check re-reads the status, so this same
                        // message then becomes the opening question of a fresh chat.
                        if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.FEEDBACK) {
                            setZeroRating();
                            LDChatConfig.setChatStatus(LDChatConfig.LDChatSTATUS.NOTOPEN);
                            LDChatConfig.resetValues();
                            LDChatConfig.setStatusQues(false);
                        }
                        if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.NOTOPEN) {
                            if (!LDChatConfig.getStatusQues()) {
                                LDChatConfig.setAddVisitStatus(true);
                                // Transcript rows left under the "resend" chat id are removed
                                // before a new transcript is inserted.
                                CursorUtility.INSTANCE.delete(getActivity().getContentResolver(), ZohoLDContract.ChatTranscript.contenturi, "CHATID=?", new String[]{"resend"});

                                // Status of the most recent chat, -1 when there is none
                                Cursor cursor = CursorUtility.INSTANCE.executeRawQuery("select * from ldchathistory order by DOC DESC limit 1");
                                // Stays -1 when ldchathistory has no rows.
                                int currentTrStatus = -1;
                                try {
                                    if (cursor.moveToNext()) {
                                        currentTrStatus = cursor.getInt(cursor.getColumnIndex("TRSTATUS"));
                                    }
                                } finally {
                                    cursor.close();
                                }
                                // -1 means there is no history at all. A previous chat that exists
                                // and is not CLOSED sends the text as a wrapped MESSAGE. Otherwise
                                // the trimmed text is stored as the QUESTION that opens a new
                                // chat.
                                if (currentTrStatus != -1 && currentTrStatus != ZohoLDContract.TRSTATUS.CLOSED.ordinal()) {
                                    SharedPreferences.Editor editor = pref.edit();
                                    // commit() writes synchronously, so "ques" holds the text
                                    // before the "callAddVisitor" callback below runs.
                                    editor.putString("ques", curmsg.trim());
                                    editor.commit();
                                    ContentResolver resolver = getActivity().getContentResolver();

                                    Hashtable<String, String> msginfo = new Hashtable<>();
                                    msginfo.put("msg", curmsg.trim());
                                    msginfo.put("sender", "$" + DeviceConfig.getProduct().trim());
                                    msginfo.put("time", String.valueOf(getDate()));
                                    String message = HttpDataWraper.getString(msginfo);

                                    CursorUtility.INSTANCE.insertTranscript(resolver, LDChatConfig.getChatId(), LDChatConfig.getChatId(), "attname", getDate(), ZohoLDContract.TRSTATUS.NOTOPEN.ordinal(), null, null);
                                    CursorUtility.INSTANCE.insertMessage(resolver, LDChatConfig.getChatId(), getDate(), ZohoLDContract.MSGTYPE.MESSAGE.ordinal(), message, ZohoLDContract.MSGSTATUS.NOTSENT.value(), 1, 1);
                                    refreshView();
                                    chatlistview.setSelection(chadapter.getCount());

                                    // Without a connection the question flag stays false and
                                    // AddVisitStatus stays true from above. The next message then
                                    // comes back through this branch.
                                    if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                                        LDChatConfig.setStatusQues(true);
                                        try {
                                            callbackhandler.doCallbackOnData("callAddVisitor");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        LDChatConfig.setAddVisitStatus(false);
                                    }
                                } else {

                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("ques", curmsg.trim());
                                    editor.commit();
                                    if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                                        try {
                                            callbackhandler.doCallbackOnData("callAddVisitor");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        LDChatConfig.setAddVisitStatus(false);
                                    }
                                    ContentResolver resolver = getActivity().getContentResolver();
                                    CursorUtility.INSTANCE.insertTranscript(resolver, LDChatConfig.getChatId(), LDChatConfig.getChatId(), "attname", getDate(), ZohoLDContract.TRSTATUS.NOTOPEN.ordinal(), null, null);
                                    CursorUtility.INSTANCE.insertMessage(resolver, LDChatConfig.getChatId(), getDate(), ZohoLDContract.MSGTYPE.QUESTION.ordinal(), curmsg.trim(), ZohoLDContract.MSGSTATUS.NOTSENT.value(), 1, 1);
                                    LDChatConfig.setPrevShownTime(getDate());
                                    LDChatConfig.chattranscount++;
                                    refreshView();
                                    chatlistview.setSelection(chadapter.getCount());
                                    // In this branch the question flag is set whether or not the
                                    // visitor was added. Later messages take the queued-message
                                    // branch.
                                    LDChatConfig.setStatusQues(true);
                                }
                            } else if (LDChatConfig.getStatusQues()) {
                                ContentResolver resolver = getActivity().getContentResolver();
                                Long msgtime = getDate();

                                Hashtable<String, String> msginfo = new Hashtable<>();
                                msginfo.put("msg", curmsg.trim());
                                msginfo.put("sender", "$" + DeviceConfig.getProduct().trim());
                                msginfo.put("time", String.valueOf(msgtime));
                                String message = HttpDataWraper.getString(msginfo);

                                CursorUtility.INSTANCE.insertMessage(resolver, LDChatConfig.getChatId(), getDate(), ZohoLDContract.MSGTYPE.MESSAGE.ordinal(), message, ZohoLDContract.MSGSTATUS.NOTSENT.value(), 1, 0);
                                refreshView();
                            }
                        } else if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.CHAT || LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.TIMER) {
                            boolean showref = false;
                            boolean chdate = false;
                            Long curtime = getDate();
                            Long lastshowntime = LDChatConfig.getPrevShownTime();
                            Long lastshownday = LDChatConfig.getPrevShownDay();
                            // Integer minutes, so 179,999 ms gives 2 and no marker, while 180,000
                            // ms gives 3 and shows one. A zero previous time always shows one.
                            if (lastshowntime == 0 || (curtime - lastshowntime) / (60 * 1000) >= 3) {
                                showref = true;
                            }
                            // Only the stored value changes here. The local lastshownday still
                            // holds 0 and is what getDateDiff compares against.
                            if (lastshownday == 0)
                                LDChatConfig.setPrevShownDay(curtime);
                            String dayname = LDChatConfig.getDateDiff(lastshownday, curtime);
                            // A non-empty day label means the message falls on a different day.
                            // The day and the time markers then both restart from now.
                            if (dayname != "")
                                chdate = true;
                            if (chdate == true) {
                                LDChatConfig.setPrevShownDay(curtime);
                                LDChatConfig.setPrevShownTime(curtime);
                            }
                            if (showref == true) {
                                LDChatConfig.setPrevShownTime(curtime);
                            }
                            // Without a connection the message is stored directly as FAILURE and
                            // no request is made.
                            if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                                Long msgtime = getDate();

                                ContentResolver cr = getActivity().getContentResolver();

                                Hashtable<String, String> msginfo = new Hashtable<>();
                                msginfo.put("msg", curmsg.trim());
                                msginfo.put("sender", "$" + DeviceConfig.getProduct().trim());
                                msginfo.put("time", String.valueOf(msgtime));
                                String message = HttpDataWraper.getString(msginfo);
                                // The row id returned here goes with the send request, so a later
                                // result can update this NOTSENT row. The last argument follows
                                // chdate, so a day change is marked on this message.
                                String msgid = CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(), msgtime, ZohoLDContract.MSGTYPE.MESSAGE.ordinal(), message, ZohoLDContract.MSGSTATUS.NOTSENT.value(), 1, chdate ? 1 : 0);
                                LDChatConfig.setPrevMsgType(LDChatConfig.PrevMsgType.VISITOR);
                                // Routing rule: JoinProActive is used only when the chat id is not
                                // "resend" and the visitor id is "resend". Every other combination
                                // goes through PXRSendChatMessage.
                                if (LDChatConfig.getChatId().equals("resend") || !LDChatConfig.getVisId().equals("resend")) {
                                    new PXRSendChatMessage(callbackhandler).process(curmsg.trim(), msgid);
                                } else {
                                    new JoinProActive(callbackhandler).request(curmsg.trim(), msgid);
                                }

                            } else {
                                Hashtable<String, String> msginfo = new Hashtable<>();
                                msginfo.put("msg", curmsg.trim());
                                msginfo.put("sender", "$" + DeviceConfig.getProduct().trim());
                                msginfo.put("time", String.valueOf(getDate()));
                                String message = HttpDataWraper.getString(msginfo);

                                ContentResolver cr = getActivity().getContentResolver();
                                CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(), getDate(), ZohoLDContract.MSGTYPE.MESSAGE.ordinal(), message, ZohoLDContract.MSGSTATUS.FAILURE.value(), 1, chdate ? 1 : 0);
                            }

                            // Updated for every CHAT or TIMER message, whether it was sent or
                            // stored as failed.
                            LDChatConfig.setPrevTime(getDate());

                        }
                        // Runs for every non-empty message, whatever the chat status.
                        refreshView();
                        chatlistview.setSelection(chadapter.getCount());
                    } else if (msgtext.getText().length() <= 0 && msgtext.hasFocus()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(msgtext.getWindowToken(), 0);
                        msgtext.setFocusable(false);
                        msgtext.setFocusableInTouchMode(true);
                    }
                    // A second tap closes an open options dialog and returns before anything is
                    // rebuilt.
                    if (lddialoglayout.getVisibility() == View.VISIBLE && !msgtext.hasFocus()) {
                        lddialoglayout.setVisibility(View.GONE);
                        return;
                    }
                    // The options dialog never opens while the chat id is "resend". After a send
                    // it opens only if the field has lost focus, because curmsg is then non-empty.
                    if (lddialoglayout.getVisibility() == View.GONE && !LDChatConfig.getChatId().equals("resend") && (!msgtext.hasFocus() || curmsg.length() <= 0)) {
                        lddialoglayout.setVisibility(View.VISIBLE);
                        LinearLayout lddiabtnlayout = (LinearLayout) lddialoglayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "lddialogbtnlayout"));
                        // Tapping the dialog backdrop dismisses it.
                        lddialoglayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lddialoglayout.setVisibility(View.GONE);
                            }
                        });

                        RelativeLayout endlayout = (RelativeLayout) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "end"));
                        if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.TIMER) {
                            endlayout.setVisibility(View.GONE);
                        } else {
                            endlayout.setVisibility(View.VISIBLE);
                        }
                        endlayout.setVisibility(View.GONE);

                        endlayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ending the chat also leaves screenshot mode and clears the
                                // stored screenshot URL.
                                if (SystemUtil.istakescreenshot == true) {
                                    ZohoLiveChat.removeAllScreenshotWindows();
                                    SystemUtil.screenurl = null;
                                    SystemUtil.istakescreenshot = false;
                                }

                                // A close request is sent only in CHAT status. In other statuses
                                // the dialog just closes.
                                if (LDChatConfig.getChatStatus() == LDChatConfig.LDChatSTATUS.CHAT)
                                    new PXRCloseChat(callbackhandler).request();
                                lddialoglayout.setVisibility(View.GONE);
                            }
                        });
                        final RelativeLayout shareic = (RelativeLayout) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "share"));
                        RelativeLayout photoic = (RelativeLayout) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "takephoto"));
                        RelativeLayout ssic = (RelativeLayout) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "takescreenshot"));
                        TextView ssictxt = (TextView) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "takescreenshottext"));
                        TextView photoictxt = (TextView) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "takephototext"));
                        TextView shareictxt = (TextView) lddiabtnlayout.findViewById(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "id", "sharefiletext"));
                        boolean visitorfileupload = false;

                        // The screenshot option needs API 14 or later and an app instance
                        // registered with LDChatConfig. Its label toggles between hide and take,
                        // depending on the current mode.
                        if (Build.VERSION.SDK_INT >= 14 && LDChatConfig.appinstance != null) {

                            if (SystemUtil.istakescreenshot) {
                                ssictxt.setText(getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_footer_button_hidescreenshot")));
                            } else {
                                ssictxt.setText(getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_footer_button_takescreenshot")));
                            }
                            photoictxt.setText(getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_footer_button_takephoto")));
                            shareictxt.setText(getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_footer_button_sharescreenshot")));

                            ssic.setVisibility(View.VISIBLE);
                        } else {
                            ssic.setVisibility(View.GONE);
                        }
                        // If "emprops" or its "icfile" entry is missing, this throws. The outer
                        // catch swallows it and leaves the dialog visible with the buttons'
                        // earlier visibility.
                        Hashtable<String, String> emprops = (Hashtable<String, String>) HttpDataWraper.getObject(pref.getString("emprops", null));
                        visitorfileupload = emprops.get("icfile").equalsIgnoreCase("true") ? true : false;
                        // File, photo and screenshot actions are offered only when visitor file
                        // upload is enabled and the chat id is not "resend".
                        if (visitorfileupload == true && !LDChatConfig.getChatId().equals("resend")) {
                            shareic.setVisibility(View.VISIBLE);
                            photoic.setVisibility(View.VISIBLE);
                            ssic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SystemUtil.istakescreenshot == true) {
                                        ZohoLiveChat.removeAllScreenshotWindows();
                                        SystemUtil.screenurl = null;
                                        SystemUtil.istakescreenshot = false;
                                    } else {
                                        // Leave the chat and relaunch the app so the user can pick a screen to capture
                                        SystemUtil.istakescreenshot = true;
                                        // The current activity is stored before finish(), so the
                                        // chat screen can be found again after the capture.
                                        ZohoLiveChat.prevactivity = LDChatUI.this.getActivity();
                                        LDChatUI.this.getActivity().finish();
                                        PackageManager pm = LDChatUI.this.getActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(LDChatUI.this.getActivity().getPackageName());
                                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                                        LDChatUI.this.startActivity(i);

                                    }
                                    lddialoglayout.setVisibility(View.GONE);
                                }
                            });

                            shareic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Runtime permission checks apply only above LOLLIPOP_MR1,
                                    // that is API 23 and later. Older versions open the picker
                                    // directly.
                                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            // A permission recorded as blocked gets an in-app
                                            // dialog under request code 301 instead of the system
                                            // prompt. Dismissing it reports a result of 0 for 301
                                            // through onActivityResult.
                                            if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                                String dialogMsg = getActivity().getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "chat_dialog_send_file"));
                                                ManifestPermissionUtil.getAlertDialog(getActivity(), 301, dialogMsg).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialogInterface) {
                                                        onActivityResult(301, 0, null);
                                                    }
                                                });
                                            } else {
                                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 301);
                                            }
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.setType("*/*");
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                                            try {
                                                SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                                                // The "photopick" flag is committed before the
                                                // chooser starts, so it is already stored when the
                                                // result comes back under request code 0.
                                                editor.putBoolean("photopick", true);
                                                editor.commit();
                                                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                            } catch (ActivityNotFoundException ex) {
                                                // Shown when no activity can handle
                                                // ACTION_GET_CONTENT.
                                                Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("*/*");
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                                        try {
                                            SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                                            editor.putBoolean("photopick", true);
                                            editor.commit();
                                            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    lddialoglayout.setVisibility(View.GONE);
                                }
                            });

                            photoic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        // Taking a photo needs camera, read and write storage
                                        // together. One missing grant sends the whole request
                                        // again.
                                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            // If any of the three is recorded as blocked, the
                                            // in-app dialog for code 300 replaces the system
                                            // prompt.
                                            if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.CAMERA) || ManifestPermissionUtil.containsBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || ManifestPermissionUtil.containsBlockPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                String dialogMsg = getActivity().getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "chat_dialog_send_photo"));
                                                ManifestPermissionUtil.getAlertDialog(getActivity(), 300, dialogMsg).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialogInterface) {
                                                        onActivityResult(300, 0, null);
                                                    }
                                                });
                                            } else {
                                                // The order camera, read, write must match the
                                                // indexes 0, 1 and 2 checked in
                                                // onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                                            }
                                        } else {
                                            TakePicture();
                                        }
                                    } else {
                                        TakePicture();
                                    }
                                    lddialoglayout.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            shareic.setVisibility(View.GONE);
                            photoic.setVisibility(View.GONE);
                            ssic.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 301 comes from the file share action and 300 from the photo action. Other codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 301) {
            // Only a granted read-storage permission in the first slot opens the file chooser.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    SharedPreferences.Editor editor = DeviceConfig.getPreferences().edit();
                    editor.putBoolean("photopick", true);
                    editor.commit();
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // When the system will not show a rationale again after a denial, the permission
                // is recorded as blocked. The next tap then uses the in-app dialog.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ManifestPermissionUtil.addBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        } else if (requestCode == 300) {
            // The photo is taken only if all three permissions come back granted, in the order
            // they were requested.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[1].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED && permissions[2].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                TakePicture();
            } else {
                // Each permission is checked on its own, so only those the system will no longer
                // prompt for are recorded as blocked.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    ManifestPermissionUtil.addBlockPermission(Manifest.permission.CAMERA);
                }
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ManifestPermissionUtil.addBlockPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ManifestPermissionUtil.addBlockPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }
}
