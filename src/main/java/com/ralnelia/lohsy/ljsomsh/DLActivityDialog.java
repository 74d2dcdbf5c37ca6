/*
 * Shows a dialog with a title, a remotely loaded image, a close button and an action button. Its
 * texts come either straight from the constructor or from controller values chosen by an activity
 * type. The constructors only store values, and onCreate builds the views and attaches the
 * listeners. Pressing the action button sends a share request with the app name, activity id,
 * package name, user id, role and server. It then opens the stored link in a web loader activity
 * without waiting for the request's result.
 */
package com.ralnelia.lohsy.ljsomsh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelia.lohsy.ljsomsh.facebook.Share;
import com.ralnelia.lohsy.ljsomsh.facebook.ShareTask;
import com.ralnelia.lohsy.ljsomsh.ui.BaseDialog;
import com.ralnelia.lohsy.ljsomsh.ui.PTActivity;

import java.util.HashMap;

/**
 * 专属于活动提示弹窗
 */

public class DLActivityDialog extends BaseDialog {
    private String title;
    private PTActivity activity;
    private String contentimageUrl;
    private String goBTN_title;
    private String ok_link;

    private String gameRole;
    private String serverID;
    private String activityId;
    private PTGameUser mGameUser;
    private Share mShare;
    private PTUser mUser;
    /**
     * Keys into the args map read by the map-based constructor.
     */
    public static final String ARG_AUSER = "arg.sns.user";
    public static final String ARG_AGAMEUSER = "arg.sns.gameuser";

    public static final String ARG_ASHARE = "arg.sns.share";

    /**
     * Key whose value picks which group of controller keys fills the title, image, button text,
     * link and activity id.
     */
    public static final String ARG_Activity_type = "arg.sns.ARG_Activity_type";

    public static final String Activity_type_model2 = "Activity_type_model2";
    public static final String Activity_type_model3 = "Activity_type_model3";

    public DLActivityDialog(PTActivity activity, HashMap<String, Object> args) {

        super(activity, R.style.mosdk_style_update_tipDialog);

        this.activity = activity;

        // Each value is cast to its expected type, so a value of another type throws
        // ClassCastException, and a missing key gives null from HashMap.get.
        mShare = (Share) args.get(ARG_ASHARE);
        mUser = (PTUser) args.get(ARG_AUSER);
        mGameUser = (PTGameUser) args.get(ARG_AGAMEUSER);
        final PTController controller = PTController.instance();

        String type = (String)args.get(ARG_Activity_type);

        // A null type throws NullPointerException here, because a String switch needs a non-null
        // value. A type matching neither case leaves title, image URL, button text, link and
        // activity id null.
        switch (type){
            case Activity_type_model2:{
                this.title = controller.getValue("mosdk_model_model2_title");
                this.contentimageUrl = controller.getValue("mosdk_model_model2_image");
                this.goBTN_title = controller.getValue("mosdk_model_model2_buttonword");
                this.ok_link = controller.getValue("mosdk_model_model2_link");
                this.activityId = controller.getValue("mosdk_model_model2_activityId");
            }
            break;
            case Activity_type_model3:{
                this.title = controller.getValue("mosdk_model_model3_title");
                this.contentimageUrl = controller.getValue("mosdk_model_model3_image");
                this.goBTN_title = controller.getValue("mosdk_model_model3_buttonword");
                this.ok_link = controller.getValue("mosdk_model_model3_link");
                this.activityId = controller.getValue("mosdk_model_model3_activityId");
            }
            break;
        }
        // mGameUser must be present in args, or this line throws NullPointerException; server and
        // role are later sent with the share request.
        serverID = mGameUser.getServerId();
        gameRole = mGameUser.getRoleId();
    }

    /**
     * Takes every shown value directly instead of reading controller keys; mShare, mUser and
     * mGameUser stay null with this constructor.
     */
    public DLActivityDialog(@NonNull PTActivity activity, String title,String imageUrl,String goButtonTitle,final String ok_link, String gameRole,String serverID,String activityId) {
        super(activity, R.style.mosdk_style_update_tipDialog);
        this.activity = activity;
        this.title = title;
        this.contentimageUrl = imageUrl;
        this.goBTN_title = goButtonTitle;
        this.ok_link = ok_link;

        this.gameRole = gameRole;
        this.serverID = serverID;
        this.activityId = activityId;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.mosdk_activity_form_layout);
        final Typeface typeface = FontHelper.getTypeface(activity);

        TextView titleTextView = findViewById(R.id.mosdk_id_activity_model2_title);
        titleTextView.setTypeface(typeface);
        titleTextView.setText(title);

        Button closeBtn = findViewById(R.id.mosdk_id_activity_model2_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ImageView imageView = this.findViewById(R.id.mosdk_id_activity_model2_content_imageview);
        ImageLoader imageLoader = new ImageLoader(activity);
        // The bitmap is applied only when the loader reports code 0; any other code leaves the
        // image view as the layout defines it.
        imageLoader.setImageLoadListener(new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(int code, @Nullable Bitmap bitmap) {
                if (code == 0){
                    imageView.setImageBitmap(bitmap);
                }

            }
        });

        imageLoader.load(this.contentimageUrl);

        final PTController controller = PTController.instance();


        Button goBTN = this.findViewById(R.id.mosdk_id_activity_model2_go_btn);
        goBTN.setText(this.goBTN_title);

        goBTN.setTypeface(typeface);

        goBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are read at click time, not at creation, and controller.getUser()
                // must be non-null or the click throws.
                final String appid = controller.getValue("mosdk_app_name");
                final String packagename = activity.getPackageName();
                final String uid = controller.getUser().getID();
                ShareTask task = new ShareTask(activity);
                task.setRequestCallback(new RequestCallback() {
                    @Override
                    public void onFinish(int code, Object result) {
                        PTLog.info("onRequestFinish");
                    }

                    @Override
                    public void onError(PTError ptError) {
                        PTLog.info("onRequestError" + ptError);
                    }
                });
                // The callback only logs the outcome, and the web page opens right after the
                // request starts, whether or not it succeeds.
                task.share(appid, activityId, packagename, uid, gameRole, serverID);

                openWebWithUrl(ok_link);

            }
        });
    }
    /**
     * Passes the URL to MOWebLoaderActivity under the extra key "urlforload".
     */
    private void openWebWithUrl(String url) {
        Intent intent = new Intent(activity.getApplicationContext(),MOWebLoaderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("urlforload", url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


}
