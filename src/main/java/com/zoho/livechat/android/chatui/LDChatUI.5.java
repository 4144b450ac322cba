package com.zoho.livechat.android.chatui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.zoho.livechat.android.comm.PXRAddVisitor;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.config.LDChatConfig;
import com.zoho.livechat.android.constants.SystemUtil;
import com.zoho.livechat.android.parser.DynamicVariableParser;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.utils.ImageUploadUtils;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.ManifestPermissionUtil;
import com.zoho.livechat.android.utils.ResourceUtil;
import com.zoho.wms.common.HttpDataWraper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class LDChatUI extends Fragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    private FrameLayout chatlayout;


    private LinearLayout ldstatusband;
    private TextView ldstatusbandtextview;
    private LinearLayout ldofflinelayout;
    private LinearLayout ldbtmview;
    private LinearLayout lddialoglayout;
    private Bitmap bmp=null;
    public static MyUICallbackHandler callbackhandler;

    private ImagePager myPager;
    ImageAdapter adapter;

    /**
     * A pending screenshot is shared once: the flag is cleared before sharing and the file
     * reference afterwards. If no file is set yet, the flag stays on so that a later call can
     * still share it.
     */
    public void checkandshareScreenshot(){
        try {
            if (SystemUtil.istakescreenshot) {
                if (SystemUtil.screenurl==null){
                    return;
                }
                SystemUtil.istakescreenshot = false;
                shareImage(Uri.fromFile(SystemUtil.screenurl), "image/jpg", SystemUtil.screenurl.length());
                SystemUtil.screenurl = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,
                data);

        // Request code 0 is the file chooser opened below with startActivityForResult(intent, 0).
        if(requestCode==0){
            if (resultCode == Activity.RESULT_OK) {
                Uri uri=data.getData();
                SharedPreferences preferences=DeviceConfig.getPreferences();
                SharedPreferences.Editor pEditor = preferences.edit();
                // "photopick" is set just before the chooser or camera launches and is cleared
                // here once a result arrives, so it is present only while a pick is pending.
                if(preferences.contains("photopick"))
                {
                    pEditor.remove("photopick");
                    pEditor.commit();
                }
                // For content URIs this returns the MIME type, and for file URIs the whole last
                // path segment, not just the extension.
                String fileExtension = getFileExtension(uri);
                try {
                    shareConfirmation(uri,fileExtension, getStream(uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode==1){
            if (resultCode == Activity.RESULT_OK) {
                // image clicked
                SharedPreferences preferences=DeviceConfig.getPreferences();
                SharedPreferences.Editor pEditor = preferences.edit();
                if(preferences.contains("photopick"))
                {
                    pEditor.remove("photopick");
                    pEditor.commit();
                }

                // The size limit is in bytes and defaults to 10000000; an "allowedfsize" entry in
                // the stored emprops replaces it.
                String emprops= preferences.getString("emprops", null);

                Integer allowedfsize = 10000000;

                if(emprops != null){
                    Hashtable fileprops = (Hashtable)HttpDataWraper.getObject(emprops);
                    allowedfsize = (Integer)fileprops.get("allowedfsize");
                }

                // imageuri must still hold the Uri that TakePicture set, because the camera writes
                // to that file and the result intent is not read here.
                getActivity().getContentResolver().notifyChange(imageuri, null);
                try{
                    File f = new File(imageuri.getPath());

                    // Scanning adds the new photo to the media store; the completion callback is
                    // left empty.
                    MediaScannerConnection.scanFile(getActivity(), new String[] { f.getAbsolutePath() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String s, Uri uri) {

                                }
                            });

                    String FileName= getFileName(imageuri);

                    // The name is made upload-friendly by dropping parentheses and turning spaces
                    // into underscores, e.g. "my photo (1).jpg" becomes "my_photo_1.jpg".
                    String cleanName=FileName.replaceAll("\\(", "");
                    cleanName=cleanName.replaceAll("\\)", "");
                    cleanName=cleanName.replace(" ", "_");

                    String fileExtension = getFileExtension(imageuri);

                    // checkImageDimension may return a different file, so the size check and
                    // upload below use that file rather than the raw capture.
                    f = ImageUtils.INSTANCE.checkImageDimension(f,FileName);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no pixel memory is allocated; outWidth and
                    // outHeight are then filled in for the "dimen" entry.
                    options.inJustDecodeBounds = true;
                    options.inInputShareable=false;
                    options.inPurgeable=true;
                    options.inPreferredConfig=Bitmap.Config.ALPHA_8;
                    options.inDither=true;

                    BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                    // The limit is inclusive: a file of exactly allowedfsize bytes is accepted.
                    if(f.length() <= allowedfsize){
                        Hashtable msgprops = new Hashtable();
                        msgprops.put("sender", "$"+DeviceConfig.getPreferences().getString("annonid", null));

                        msgprops.put("fileextn", fileExtension);
                        msgprops.put("fileurl", f.getAbsolutePath());
                        msgprops.put("dimen", ImageUtils.INSTANCE.getDimensions(options.outWidth, options.outHeight));
                        msgprops.put("filename", cleanName);

                        String msgContent = HttpDataWraper.getString(msgprops);

                        ContentResolver cr = getActivity().getContentResolver();

                        // The message row is stored as NOTSENT before the upload starts, and its
                        // pkid is passed to the upload so that the row can later be matched to it.
                        final String pkid = CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(),
                                getDate(), ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal(), msgContent,
                                ZohoLDContract.MSGSTATUS.NOTSENT.value(),0,0);

                        LDChatConfig.setPrevMsgType(LDChatConfig.PrevMsgType.IMAGE);

                        refreshView();

                        final File finalF = f;

                        final String filename = cleanName;

                        ((Activity) getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageUploadUtils upload = new ImageUploadUtils();

                                upload.UploadFile(getActivity(), finalF.getAbsolutePath(), filename, pkid,LDChatConfig.getChatId());
                            }
                        });

                    }else{
                        String filesize = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string","livechat_infomsg_filesizeexceed"));

                        ldstatusband.setVisibility(View.VISIBLE);
                        ldstatusbandtextview.setText(filesize);
                        ldstatusband.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"anim","slide_in_top")));

                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == 301) {
            // Reached on return with code 301; the chooser opens only if read permission is held,
            // and only on API levels above 22.
            if (Build.VERSION.SDK_INT > 22 && ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent chooseFile;
                Intent intent;
                chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFile.setType("*/*");
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                intent = Intent.createChooser(chooseFile, "Select a File to Upload");

                try{
                    SharedPreferences.Editor pEditor = DeviceConfig.getPreferences().edit();

                    pEditor.putBoolean("photopick", true);
                    pEditor.commit();

                    startActivityForResult(intent, 0);

                } catch(ActivityNotFoundException ex1){
                    Toast.makeText(getActivity(), "Please install a File Manager.",
                            Toast.LENGTH_SHORT).show();

                }
            }else{
                // When no rationale would be shown, the permission is recorded through
                // addBlockPermission.
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ManifestPermissionUtil.addBlockPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        }
        else if(requestCode==300){
            // Request code 300 needs read, write and camera permissions all granted before the
            // camera is started.
            boolean isAllGranted = Build.VERSION.SDK_INT > 22
                    && ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (isAllGranted) {
                TakePicture();
            }else{
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                    ManifestPermissionUtil.addBlockPermission(android.Manifest.permission.CAMERA);
                }
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ManifestPermissionUtil.addBlockPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ManifestPermissionUtil.addBlockPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }
    private Uri imageuri;
    /**
     * Creates an empty timestamped JPEG in the public Pictures directory and asks the camera to
     * write into it, e.g. a name like 1700000000000.jpg.
     */
    public void TakePicture(){
        try {
            Intent pictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            File tempFile = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);


            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(tempFile, fileName);
            if (!file.exists())
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // The pending-pick flag and imageuri are set even when the camera permission has to be
            // requested first.
            SharedPreferences.Editor pEditor = DeviceConfig.getPreferences().edit();

            pEditor.putBoolean("photopick", true);
            pEditor.commit();

            imageuri = Uri.fromFile(file);

            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
            // Without camera permission, a request is made with code 150 and the camera is not
            // launched here.
            if (ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 150);
                return;
            }else{
                startActivityForResult(pictureIntent, 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Content URIs are opened through the ContentResolver, other URIs as a plain file path.
     * Returns null if opening fails, so callers must cope with a null stream.
     */
    public InputStream getStream(Uri uri) throws FileNotFoundException{

        try {
            if(uri.toString().startsWith("content://")) {
             return getActivity().getContentResolver().openInputStream(uri);
            }else{
                return new FileInputStream(uri.getPath().toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the last path segment for file URIs and the provider's display name for content
     * URIs; any other scheme gives "".
     */
    public String getFileName(Uri uri) {

        String result = "";

        if (uri.getScheme().equalsIgnoreCase("file")) {
            result = uri.getLastPathSegment();
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;

    }
    public String getFileExtension(Uri uri){
        String result = "";

        if (uri.getScheme().equalsIgnoreCase("file")) {
            result = uri.getLastPathSegment();
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            String[] projection = { MediaStore.MediaColumns.MIME_TYPE };

            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;
    }
    /**
     * Copies the stream into the cache, records an ATTOTHER message and uploads the cached copy.
     * The stream is closed in the finally block whether or not the size check passes.
     */
    public void shareFile(Uri uri, String type, InputStream istream, long fsize){
        try{
            String emprops= DeviceConfig.getPreferences().getString("emprops", null);

            Integer allowedfsize = 10000000;

            if(emprops != null){
                Hashtable fileprops = (Hashtable) HttpDataWraper.getObject(emprops);
                allowedfsize = (Integer)fileprops.get("allowedfsize");
            }

            if(fsize <= allowedfsize){
                // The file is copied before the name is read, so the uploaded path is the cache
                // copy, not the source URI.
                String filepath = ImageUtils.INSTANCE.putFileinCache(istream, type,fsize);
                String fstring= getFileName(uri);

                fstring=fstring.replaceAll("\\(", "");
                fstring=fstring.replaceAll("\\)", "");
                fstring=fstring.replace(" ", "_");

                Hashtable msgprops = new Hashtable();
                msgprops.put("sender", "$"+DeviceConfig.getPreferences().getString("annonid", null));
                msgprops.put("fileextn", type);
                // The size is stored as a string holding the byte count passed in, not a size
                // measured from the cached file.
                msgprops.put("size", String.valueOf(fsize));
                msgprops.put("filename", fstring);
                msgprops.put("fileurl", filepath);

                String msgContent = HttpDataWraper.getString(msgprops);

                ContentResolver cr = getActivity().getContentResolver();

                final String pkid = CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(),
                        getDate(), ZohoLDContract.MSGTYPE.ATTOTHER.ordinal(), msgContent,
                        ZohoLDContract.MSGSTATUS.NOTSENT.value(),0,0);

                LDChatConfig.setPrevMsgType(LDChatConfig.PrevMsgType.IMAGE);
                refreshView();

                new ImageUploadUtils().UploadFile(getActivity(), filepath, fstring, pkid,
                        LDChatConfig.getChatId());

            }else{
                String filesize = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string","chat_infomsg_filesizeexceed"));

                ldstatusband.setVisibility(View.VISIBLE);
                ldstatusbandtextview.setText(filesize);
                ldstatusband.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"anim","slide_in_top")));
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                istream.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }


    /**
     * Decodes the whole image into bmp before the size check, so even an oversized image is fully
     * decoded. The rotation read from the source URI is applied when the copy is written.
     */
    public void shareImage(Uri uri, String type, long fsize){
        try{
            InputStream imagestream = getStream(uri);

            bmp= ImageUtils.INSTANCE.getBitmapFromStream(imagestream);

        String emprops= DeviceConfig.getPreferences().getString("emprops", null);

        Integer allowedfsize = 10000000;

        if(emprops != null){
            Hashtable fileprops = (Hashtable)HttpDataWraper.getObject(emprops);
            allowedfsize = (Integer)fileprops.get("allowedfsize");
        }

        if(fsize <= allowedfsize){
            int rotation =ImageUtils.getImageRotation(getActivity().getApplicationContext(), uri);

            final String filepath= ImageUtils.INSTANCE.putImageInSdcard(type, bmp, rotation);

            // The upload name comes from the newly written file, not from the source URI.
            String fstring=getFileName(Uri.fromFile(new File(filepath)));

            fstring=fstring.replaceAll("\\(", "");
            fstring=fstring.replaceAll("\\)", "");
            fstring=fstring.replace(" ", "_");

            Hashtable msgprops = new Hashtable();
            msgprops.put("sender", "$"+DeviceConfig.getPreferences().getString("annonid", null));

            msgprops.put("fileextn", type);
            msgprops.put("fileurl", filepath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inInputShareable=false;
            options.inPurgeable=true;
            options.inPreferredConfig=Bitmap.Config.ALPHA_8;
            options.inDither=true;

            BitmapFactory.decodeFile(filepath, options);

            msgprops.put("dimen", ImageUtils.INSTANCE.getDimensions(options.outWidth, options.outHeight));
            msgprops.put("filename", fstring);

            String msgContent = HttpDataWraper.getString(msgprops);

            ContentResolver cr = getActivity().getContentResolver();

            final String pkid = CursorUtility.INSTANCE.insertMessage(cr, LDChatConfig.getChatId(),
                    getDate(), ZohoLDContract.MSGTYPE.ATTIMAGE.ordinal(), msgContent,
                    ZohoLDContract.MSGSTATUS.NOTSENT.value(),0,0);

            LDChatConfig.setPrevMsgType(LDChatConfig.PrevMsgType.IMAGE);
            refreshView();

            final  String fstring1=fstring;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageUploadUtils upload = new ImageUploadUtils();
                    upload.UploadFile(getActivity(), filepath, fstring1, pkid,LDChatConfig.getChatId());
                }
            });

            // loadImageIds runs only after an image message has been added.
            loadImageIds();

        }else{
            String filesize = DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string","livechat_infomsg_filesizeexceed"));

            ldstatusband.setVisibility(View.VISIBLE);
            ldstatusbandtextview.setText(filesize);
            ldstatusband.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"anim","slide_in_top")));

        }

    }catch (Exception e){
        e.printStackTrace();
    }

    }





    @SuppressWarnings({ "unchecked" })
    private static String getWaitingString() {
        String waitingmsg="Please wait . . .";
        try {
            String emprops = DeviceConfig.getPreferences().getString("emprops", null);
            Hashtable empdatajson = (Hashtable) HttpDataWraper.getObject(emprops);

            Hashtable messagesjson = (Hashtable) empdatajson.get("messages");
            waitingmsg = (String) messagesjson.get("waitingmsg");
            waitingmsg=DynamicVariableParser.getParsedString(waitingmsg);

        } catch (Exception e) {
            e.printStackTrace();
            waitingmsg="Please wait . . .";
        }

        return waitingmsg;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The checks are ordered, so offline wins over dialog and dialog over image zoom; if none
        // is visible, no "curview" is saved.
        if(ldofflinelayout.isShown()){
            savedInstanceState.putString("curview","offline");
        }
        else if(lddialoglayout.isShown()){
            savedInstanceState.putString("curview","dialog");
        }
        else if(myPager.getVisibility()==View.VISIBLE){
            savedInstanceState.putString("curview","imagezoom");
        }

    }



    /**
     * Shows the departments as a list; picking one stores its id in LDChatConfig.deptid before the
     * visitor request is sent with it.
     */
    public void showDepartmentChooserDialog(ArrayList<Department> astr) {
        try
        {
            final DepartmentAdapter adapter= new DepartmentAdapter (getActivity(), astr);

            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

            RelativeLayout relativelayout = new RelativeLayout(getActivity());
            relativelayout.setPadding(0, 0, 0, dpToPx(10));
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            ListView lv = new ListView(getActivity());
            lv.setLayoutParams(rl);

            lv.setAdapter(adapter);

            lv.setDivider(null);

            relativelayout.addView(lv);

            TextView tv=new TextView(getActivity());
            tv.setText(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(),"string","livechat_dialog_department_header"));
            tv.setPadding(dpToPx(10),dpToPx(20),dpToPx(10),0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(20);
            builder1.setCustomTitle(tv);
            builder1.setView(relativelayout);
            final AlertDialog alert = builder1.create();


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    Object o = lv.getItemAtPosition(position);

                    Department deptitem = (Department) o;

                    String kept=deptitem.getId();
                    LDChatConfig.deptid=kept;
                    new PXRAddVisitor(callbackhandler).request(kept);
                    alert.dismiss();


                }
            });


            // Cancelling without a choice restores the chat view and deletes the transcript and
            // the messages stored for the current chat id.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ldofflinelayout.setVisibility(View.GONE);
                    chatlayout.setVisibility(View.VISIBLE);
                    ldbtmview.setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();

                    CursorUtility.INSTANCE.delete(getActivity().getContentResolver(), ZohoLDContract.ChatTranscript.contenturi, "CHATID=?",new String[]{LDChatConfig.getChatId()});
                    CursorUtility.INSTANCE.delete(getActivity().getContentResolver(), ZohoLDContract.ChatMessage.contenturi, "CHATID=?",new String[]{LDChatConfig.getChatId()});
                    refreshView();

                    // Status questions are turned off only after the stored chat rows have been
                    // removed and the view refreshed.
                    LDChatConfig.setStatusQues(false);
                }
            });

            alert.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }






}
