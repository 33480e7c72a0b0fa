package com.elmetia.video.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTPreferences;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTMaskableImageView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Static entry points over PromoteHelper, plus tryout flags kept in shared preferences.
 */
public class PromoteHelperFactory
{

    /**
     * Get the current (default) promotion signature
     *
     * @param context
     * @return current signature
     */
    public static PromoteHelper getCurrent(Context context)
    {
        return PromoteHelper.getDefault(context);
    }

    /**
     * Get the signature via the name of signature
     *
     * @param context
     * @param signatureName
     * @return get the signature by the name of signature,null when the signature is not found
     */
    public static PromoteHelper getSignature(Context context, String signatureName)
    {
        return PromoteHelper.findByName(context, signatureName);
    }

    /**
     * Get all signatures
     *
     * @param context
     * @return the list of all configured signatures
     */
    public static List<PromoteHelper> getSignatures(Context context)
    {
        return PromoteHelper.getSignatures(context);
    }

    /**
     * Observe the tryout notification of a signature and remember the tryout
     *
     * @param context
     * @param signaturemodelname the signature name
     */

    public static void observeTryout(final Context context, final String signaturemodelname)
    {
        // Each call adds another observer for the same name. Later ones find the flag already set
        // and write nothing.
        NotificationCenter.addObserver(new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                if (data != null && data instanceof Notification) {
                    Notification notification = (Notification) data;
                    if (notification.matchesName("kt_video_signature_tryout_" + signaturemodelname)) {
                        SharedPreferences sharedPreferences = KTPreferences.getPreferences(context);
                        // The flag is written once, and only if a model was stored for this name
                        // and its stored value is not "default".
                        if (sharedPreferences.contains("kt_video_signature_model_" + signaturemodelname) && (!sharedPreferences.contains("kt_video_signature_tryout_" + signaturemodelname)) && (!sharedPreferences.getString("kt_video_signature_model_" + signaturemodelname, "").equals("default"))) {
                            SharedPreferences.Editor editor = KTPreferences.getEditor(context);
                            editor.putBoolean("kt_video_signature_tryout_" + signaturemodelname, true);
                            KTPreferences.commit(editor);
                        }
                    }
                }
            }
        }, "kt_video_signature_tryout_" + signaturemodelname);
    }

    /**
     * Is this tryout function has or has not tryout
     *
     * @param context
     * @return the signature tryout has or has not tryout
     */
    public static boolean isTryout(Context context, String modelName)
    {
        // False when no tryout was ever recorded.
        SharedPreferences sharedPreferences = KTPreferences.getPreferences(context);
        boolean istryout = false;
        if (sharedPreferences.contains("kt_video_signature_tryout_" + modelName)) {
            istryout = sharedPreferences.getBoolean("kt_video_signature_tryout_" + modelName, false);
        }
        return istryout;
    }

    /**
     * A null user leaves the image unchanged. An empty headUrl shows the default head icon;
     * otherwise the avatar loads through the thumbnail cache.
     */
    public static void loadPortrait(Context context, User user, KTMaskableImageView portraitImage, Bitmap bitmap)
    {
        if (user != null) {
            if (TextUtils.isEmpty(user.headUrl)) {
                portraitImage.setImageResource(R.drawable.lanvotec_default_icon_head);
            } else {
                ImageLoader loader = new ImageLoader(portraitImage, BitmapCacheManager.getThumbnailCache());
                PageUtils.loadAvatarSized(user.headUrl, loader, portraitImage, false, CoreDefaults.avatarSize);
            }
            // Applied in both branches, after the image is set or requested.
            int radius2 = 10;
            portraitImage.setImageBitmapWithRadius(bitmap, radius2);
        }
    }
}
