/*
 * Builds timed overlay "signatures" from zip packages stored as raw resources, each package
 * holding an XML settings file and up to four PNG images. A static list, filled from the module
 * names in a config resource, caches one instance per name, and getDefault keeps its second entry.
 * The constructor inflates the overlay layout and unzips the package into bitmaps, colors, a
 * display time and per-module timings. start() builds five layers on that layout, posts a show
 * message per layer at its play time, and after the display time calls hide(), which starts each
 * layer's hide animation at its hide time. stop() drops pending messages and resets the layers;
 * recycle() also frees the bitmaps and removes the instance from the static cache.
 */
package com.elmetia.video.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanvotec.config.Identifiable;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTMaskableImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * getId returns signatureName, so the package name is also this object's identity for Identifiable
 * callers.
 */
public class PromoteHelper implements Identifiable
{
    /**
     * Display and play all the animations of the layers
     */
    Handler playHandler;
    /**
     * Hide all layer after the specified display time
     */
    Handler displayHandler;
    /**
     * Used both as the raw resource name of the zip package and as the id returned by getId.
     */
    public String signatureName;
    /**
     * Stays null when no raw resource has this name or the name is "default"; start() then does
     * nothing and stop() skips the view clearing.
     */
    public View layoutView;

    /**
     * Decoded from the package entries in applyResource; each stays null if its entry is missing,
     * empty or not decodable.
     */
    public Bitmap portraitBefore;
    public Bitmap portraitMask;
    public Bitmap nicknameBackground;
    public Bitmap bubbleBackground;

    /**
     * Both colors come from root attributes of the settings XML through Color.parseColor, so
     * values such as "#FF0000" are expected.
     */
    public int nicknameColor;
    public int bubbleColor;
    /**
     * Delay in milliseconds from start() until hide() begins, read with Integer.parseInt from the
     * "displaytime" attribute.
     */
    public long displayTime;
    public User user;
    /**
     * Read only when the bubble show animation ends, so setting it before that moment is enough
     * for it to appear.
     */
    public String bubbleText;

    /**
     * These keys must match module names in the settings XML, because start() and hide() look up
     * each layer's timing by its key.
     */
    public final String avatarKey = "avatar";
    public final String nicknameKey = "nickname";
    public final String nicknameTextKey = "nicknametext";
    public final String bubbleKey = "bubble";
    public final String bubbleTextKey = "bubbletext";

    /**
     * Shared by all callers; getSignatures rebuilds it only when it is null or empty.
     */
    public static List<PromoteHelper> signatures = null;
    public static PromoteHelper defaultSignature = null;

    /**
     * LinkedHashMap keeps the modules in XML order; a repeated module name overwrites the earlier
     * timing.
     */
    public LinkedHashMap<String, SignatureLayer.LayerTiming> timings = new LinkedHashMap<>();
    /**
     * Filled by buildLayers on each start(); put replaces the layer under the same key, so the map
     * holds at most five entries.
     */
    Map<String, SignatureLayer> layers = new HashMap<String, SignatureLayer>();

    /**
     * Checked by the nickname and bubble animation listeners so that text is not filled in after
     * stop() or recycle() set it.
     */
    public boolean cancelled = false;


    /**
     * Get the default promotion signature, the second one of the configured signatures
     *
     * @param context
     * @return the default signature, or null when fewer than two signatures exist
     */

    public static PromoteHelper getDefault(Context context)
    {
        // Lazy: when fewer than two signatures exist the field stays null and every call rebuilds
        // the list again.
        if (defaultSignature == null) {
            List<PromoteHelper> signatures = getSignatures(context);
            if (signatures.size() > 1) {
                // Index 1 is the second configured name, e.g. with names [a, b, c] the default is
                // the signature for b.
                defaultSignature = signatures.get(1);
            }
        }
        return defaultSignature;
    }

    public static PromoteHelper findByName(Context context, String name)
    {
        // The config resource is read and parsed on each call, even when the signatures are
        // already cached.
        List<String> names = PromoteHelper.readModuleNames(context);
        if (names.contains(name)) {
            PromoteHelper currentModule;
            List<PromoteHelper> modules = getSignatures(context);
            for (PromoteHelper module : modules) {
                // Returns the first cached match; if this name's signature was recycled while
                // others remain cached, the cache is not rebuilt and the method returns null.
                if (module.getSignatureName().equals(name)) {
                    currentModule = module;
                    return currentModule;
                }
            }
        }
        return null;
    }

    public static List<PromoteHelper> getSignatures(Context context)
    {
        // Rebuilt when null or empty, which also happens after every cached signature has been
        // recycled.
        if (signatures == null || (signatures != null && signatures.size() == 0)) {
            signatures = new ArrayList<>();
            List<String> names = readModuleNames(context);
            for (int i = 0; i < names.size(); i++) {
                // Each constructor opens and unzips its whole package, so building the list costs
                // one package load per name and needs an Activity context.
                signatures.add(new PromoteHelper(context, names.get(i)));
            }
        }
        return signatures;
    }


    /**
     * Get the promotion signature view,this view may show nick name,portrait,bubble
     *
     * @return the view
     */
    public View getView()
    {
        // Null when the package resource was not found or the name is "default".
        return layoutView;
    }

    /**
     * Set the signature bubble text
     *
     * @param bubble
     */
    public void setBubbleText(String bubble)
    {
        // Stored only; the bubble listener in buildBubbleLayer reads it when the bubble animation
        // ends.
        this.bubbleText = bubble;
    }

    /**
     * Set user information of promote user
     *
     * @param user
     */
    public void setUser(Context context, User user)
    {
        // The context argument is not used; the user is read when buildLayers runs and when the
        // nickname animation ends.
        this.user = user;
    }


    public PromoteHelper(Context context, String signatureName)
    {
        this.signatureName = signatureName;
        // getIdentifier returns 0 when no raw resource has this name.
        int id = context.getResources().getIdentifier(signatureName, "raw", context.getPackageName());
        // Reduces to id > 0 and a name other than "default": the isEmpty check only runs when the
        // name equals "default", so it is false there.
        if (id > 0 && (!signatureName.equals("default") || TextUtils.isEmpty(signatureName))) {
            // The cast makes an Activity context a precondition; any other Context throws
            // ClassCastException here.
            Activity activity = (Activity) context;
            // Inflated without a parent, so the caller must add getView() to its own hierarchy.
            layoutView = activity.getLayoutInflater().inflate(R.layout.kt_video_signature_layout, null);
            loadPackage(context, this.signatureName);
        }
    }

    public String getSignatureName()
    {
        return signatureName;
    }

    public void loadPackage(Context context, String pkgName)
    {
        // Looked up again by name; the constructor calls this only after checking that the id is
        // positive.
        int id = context.getResources().getIdentifier(pkgName, "raw", context.getPackageName());
        InputStream fis = context.getResources().openRawResource(id);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        try {
            ZipEntry ze;
            // Each entry is read fully into memory; read returns -1 at the end of the current
            // entry, not of the whole zip.
            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = zis.read(buffer)) != -1) {
                    bais.write(buffer, 0, count);
                }
                // Entries are dispatched by name in whatever order the zip stores them.
                applyResource(context, ze.getName(), bais.toByteArray());
            }
        } catch (Exception e) {
        } finally {
            // Any exception during reading ends the loop silently, so a damaged zip leaves only
            // the entries read before it loaded.
            try {
                zis.close();
            } catch (Exception e) {
            }
        }
    }

    public void applyResource(Context context, String name, byte[] data)
    {
        // Names are matched exactly, so an entry stored inside a folder in the zip is ignored
        // because its name includes the path.
        if (name.equals("kt_video_signature.xml")) {
            parseSettings(data);
        } else if (name.equals("kt_video_signature_portrait_before.png")) {
            portraitBefore = decodeBitmap(data);
        } else if (name.equals("kt_video_signature_portrait_mask.png")) {
            portraitMask = decodeBitmap(data);
        } else if (name.equals("kt_video_signature_nickname_background.png")) {
            nicknameBackground = decodeBitmap(data);
        } else if (name.equals("kt_video_signature_bubble_background.png")) {
            bubbleBackground = decodeBitmap(data);
        }
    }


    /**
     * Root attributes are read before the modules; if one is missing, the exception is swallowed
     * and the fields after it keep their defaults, with no timings added.
     */
    public void parseSettings(byte[] data)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document dom = db.parse(bais);
            Element configDocumentRoot = dom.getDocumentElement();
            NamedNodeMap attrs = configDocumentRoot.getAttributes();
            nicknameColor = Color.parseColor(attrs.getNamedItem("nicknamecolor").getNodeValue());
            bubbleColor = Color.parseColor(attrs.getNamedItem("bubblecolor").getNodeValue());
            // E.g. displaytime="3000" gives 3000 ms; a value such as "3.5" fails parseInt and
            // stops the parse before any module is read.
            displayTime = Integer.parseInt(attrs.getNamedItem("displaytime").getNodeValue());
            /*found modules*/
            NodeList modules = configDocumentRoot.getElementsByTagName("module");
            // getElementsByTagName finds "module" elements at any depth, in document order.
            for (int i = 0; i < modules.getLength(); i++) {
                /*name,playtime,hidetime*/
                Element e = (Element) modules.item(i);
                NamedNodeMap moduleAttrs = e.getAttributes();
                // A module lacking name, playtime or hidetime throws and ends the loop, so the
                // modules after it get no timing.
                String name = moduleAttrs.getNamedItem("name").getNodeValue();
                String playtime = moduleAttrs.getNamedItem("playtime").getNodeValue();
                String hidetime = moduleAttrs.getNamedItem("hidetime").getNodeValue();
                SignatureLayer.LayerTiming timing = new SignatureLayer.LayerTiming();
                timing.playTime = Integer.parseInt(playtime);
                timing.hideTime = Integer.parseInt(hidetime);
                timings.put(name, timing);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns null for empty data and, through BitmapFactory, for data it cannot decode.
     */
    public Bitmap decodeBitmap(byte[] data)
    {
        Bitmap bitmap = null;
        if (data.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }


    /**
     * Safe to call before start(): both handlers are then null and layers is empty.
     */
    public void stop(boolean cancelled)
    {
        this.cancelled = cancelled;
        if (playHandler != null) {
            // Every message on these handlers uses what 0, so this drops all pending show messages
            // and the pending hide trigger.
            playHandler.removeMessages(0);
            playHandler = null;
        }
        if (displayHandler != null) {
            displayHandler.removeMessages(0);
            displayHandler = null;
        }
        // Resets every layer from the last start(), hiding its view and clearing its animations.
        for (String key : layers.keySet()) {
            SignatureLayer layer = layers.get(key);
            layer.reset();
        }

        // Only the image views are cleared; the bitmap fields are kept so a later start() can set
        // them again.
        if (this.layoutView != null) {
            KTMaskableImageView portrait = (KTMaskableImageView) this.layoutView.findViewById(R.id.signature_portrait);
            portrait.setImageBitmap(null);

            ImageView portrait_before = (ImageView) this.layoutView.findViewById(R.id.signature_portrait_before);
            portrait_before.setImageBitmap(null);

            ImageView nickname_ground = (ImageView) this.layoutView.findViewById(R.id.signature_nickname_ground);
            nickname_ground.setImageBitmap(null);

            ImageView bubbleGround = (ImageView) this.layoutView.findViewById(R.id.signature_bubble_ground);
            bubbleGround.setImageBitmap(null);
        }

    }

    /**
     * Stops the signature as stop() does and recycles its bitmaps. It leaves the cached
     * signatures, so the next lookup builds a new one instead of reusing it.
     */
    public void recycle(boolean cancelled)
    {
        // Stops first so that no view still shows a bitmap when it is recycled below.
        stop(cancelled);
        Bitmap[] bitmaps = new Bitmap[]{portraitBefore, portraitMask, nicknameBackground, bubbleBackground};
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        portraitBefore = null;
        portraitMask = null;
        nicknameBackground = null;
        bubbleBackground = null;
        // remove uses equals, which this class leaves as identity, so only this exact instance
        // leaves the cache.
        if (signatures != null) {
            signatures.remove(this);
        }
        // Clearing the default lets getDefault pick the second cached entry again on its next
        // call.
        if (defaultSignature == this) {
            defaultSignature = null;
        }
    }

    /**
     * Needs a non-null layoutView and a timing for every one of the five layer keys; a missing key
     * makes timings.get return null and the loop throw.
     */
    public void start(final Context context)
    {
        if (this.layoutView != null) {
            // Cleared so that the listeners set during this run fill in the nickname and bubble
            // text again after an earlier stop(true).
            cancelled = false;
            buildLayers(context);
            // The main looper is used because show() touches views, whatever thread calls
            // start(). One playHandler carries a message per layer.
            playHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    ((SignatureLayer) msg.obj).show();
                    // Returning false lets Handler fall through to its own handleMessage, which
                    // does nothing here.
                    return false;
                }
            });
            // Delays are measured from this call: with avatar playtime 0 and nickname playtime
            // 300, the avatar shows at once and the nickname 300 ms later.
            for (String key : layers.keySet()) {
                final SignatureLayer layer = layers.get(key);
                int playtime = timings.get(key).playTime;
                playHandler.sendMessageDelayed(playHandler.obtainMessage(0, layer), playtime);
            }

            // The hide trigger is relative to start(), not to the last show, so the display time
            // should cover the longest play time.
            displayHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    hide();
                    return false;
                }
            });
            // E.g. displaytime 5000 with an avatar hidetime of 200 starts the avatar hide
            // animation 5200 ms after start().
            displayHandler.sendEmptyMessageDelayed(0, displayTime);
        }
    }

    /**
     * Each layer gets its own handler, so hide times are measured from this call; it can also be
     * called directly to end the display early.
     */
    public void hide()
    {
        for (String key : layers.keySet()) {
            final SignatureLayer layer = layers.get(key);
            int hidetime = timings.get(key).hideTime;
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    layer.hideView();
                    return false;
                }
            });
            handler.sendEmptyMessageDelayed(0, hidetime);
        }
    }

    public Bitmap getPortraitBefore()
    {
        return portraitBefore;
    }

    public Bitmap getPortraitMask()
    {
        return portraitMask;
    }

    public Bitmap getNicknameBackground()
    {
        return nicknameBackground;
    }


    /**
     * Built in this fixed order; each call replaces the layers stored under the same keys during
     * the previous start().
     */
    public void buildLayers(Context context)
    {
        buildAvatarLayer(context);
        buildNicknameLayer(context);
        buildBubbleLayer(context);
    }

    public void buildAvatarLayer(Context context)
    {

        final KTMaskableImageView portrait = (KTMaskableImageView) this.layoutView.findViewById(R.id.signature_portrait);
        final ImageView portraitBefore = (ImageView) this.layoutView.findViewById(R.id.signature_portrait_before);
        final View portraitLayout = this.layoutView.findViewById(R.id.signature_portrait_layout);
        // The avatar layer also clears the portrait image and its kt_tag tag on reset, beyond the
        // base reset.
        SignatureLayer avatarLayer = new SignatureLayer(avatarKey, this, portraitLayout)
        {
            @Override
            void reset()
            {
                super.reset();
                portrait.setImageBitmap(null);
                portrait.setTag(R.id.kt_tag, null);
            }
        };
        avatarLayer.bind(this);
        // With no user set, the portrait falls back to the logged-in user from LoginManager.
        if (this.user != null) {
            // Passes the mask bitmap through loadPortrait, which applies it to the portrait with a
            // radius of 10 after starting the avatar load.
            PromoteHelperFactory.loadPortrait(context, this.user, portrait, portraitMask);
        } else {
            PromoteHelperFactory.loadPortrait(context, LoginManager.getLoginUser(), portrait, portraitMask);
        }
        // The local ImageView shadows the field, so this.portraitBefore is the decoded bitmap from
        // the package.
        portraitBefore.setImageBitmap(this.portraitBefore);
        Animation animationPortrait1 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_avatar);
        Animation animationPortrait2 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        // The set holds a single animation; true makes its children share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animationPortrait1);
        avatarLayer.setAnimations(animationSet, animationPortrait2);
        layers.put(avatarLayer.key, avatarLayer);
    }

    public void buildNicknameLayer(Context context)
    {
        final KTEmojiText nicknameText = (KTEmojiText) this.layoutView.findViewById(R.id.signature_nickname_text);
        final ImageView nickname_ground = (ImageView) this.layoutView.findViewById(R.id.signature_nickname_ground);
        final View nicknameLayout = this.layoutView.findViewById(R.id.signature_nickname_layout);
        SignatureLayer nicknameLayer = new SignatureLayer(nicknameKey, this, nicknameLayout);
        nickname_ground.setImageBitmap(this.nicknameBackground);
        nicknameLayer.bind(this);
        Animation animationNicknameGround1 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_nickname);
        Animation animationNicknameGround2 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        // The nickname text is filled only when the background show animation ends, so text
        // appears after its background has arrived.
        animationNicknameGround1.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Unlike the avatar, there is no fallback to the logged-in user: with no user set,
                // the nickname text stays empty.
                if (user != null && !cancelled) {
                    nicknameText.setTextColor(nicknameColor);
                    nicknameText.setImageText(user.nickname);
                }

            }
        });
        nicknameLayer.setAnimations(animationNicknameGround1, animationNicknameGround2);
        layers.put(nicknameLayer.key, nicknameLayer);

        // Reset also clears the nickname text so a stopped run leaves no old name behind.
        SignatureLayer nicknameTextLayer = new SignatureLayer(nicknameTextKey, this, nicknameText)
        {
            @Override
            void reset()
            {
                super.reset();
                nicknameText.setImageText("");
            }
        };
        nicknameTextLayer.bind(this);
        Animation animationNickname1 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_text);
        Animation animationNickname2 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        nicknameTextLayer.setAnimations(animationNickname1, animationNickname2);
        layers.put(nicknameTextLayer.key, nicknameTextLayer);


    }

    public void buildBubbleLayer(Context context)
    {
        final KTEmojiText bubbleTextView = (KTEmojiText) this.layoutView.findViewById(R.id.signature_bubble_text);
        final ImageView bubbleGround = (ImageView) this.layoutView.findViewById(R.id.signature_bubble_ground);
        final View bubbleLayout = this.layoutView.findViewById(R.id.signature_bubble_layout);

        SignatureLayer bubbleLayer = new SignatureLayer(bubbleKey, this, bubbleLayout)
        {
            @Override
            void reset()
            {
                super.reset();
                bubbleTextView.setImageText("");
            }
        };
        bubbleLayer.bind(this);
        bubbleGround.setImageBitmap(this.bubbleBackground);
        Animation animationVideo1 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_bubble);
        Animation animationVideo2 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        // Like the nickname, the bubble text is applied when the bubble background animation ends.
        animationVideo1.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                //apply the bubble text color
                bubbleTextView.setTextColor(bubbleColor);
                // Empty, null or cancelled bubble text clears the view, so a stop during the
                // animation leaves no text behind.
                if (bubbleText == null || bubbleText.equals("") || cancelled) {
                    bubbleTextView.setImageText("");
                } else {
                    if (!cancelled) {
                        bubbleTextView.setImageText(bubbleText);
                    }
                }
            }
        });
        bubbleLayer.setAnimations(animationVideo1, animationVideo2);
        layers.put(bubbleLayer.key, bubbleLayer);

        // This layer keeps the base reset; the bubble layer's reset clears the same text view.
        SignatureLayer bubbletextLayer = new SignatureLayer(bubbleTextKey, this, bubbleTextView);
        bubbletextLayer.bind(this);
        Animation animationVideo3 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_text);
        Animation animationVideo4 = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        bubbletextLayer.setAnimations(animationVideo3, animationVideo4);
        layers.put(bubbletextLayer.key, bubbletextLayer);
    }

    /**
     * Reads the whole config resource into memory; an IOException is printed and the bytes read so
     * far are still parsed.
     */
    public static List<String> readModuleNames(Context context)
    {
        List<String> names = new ArrayList<>();
        InputStream is = context.getResources().openRawResource(R.raw.kt_video_signature_config);
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = 0;
        try {
            while ((count = is.read(buffer)) != -1) {
                bais.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = bais.toByteArray();
        // Names are appended to the list given, so a parse failure still returns the names found
        // before it.
        parseModuleNames(context, data, names);
        return names;
    }

    /**
     * The context argument is not used; duplicate names are kept, each producing its own signature
     * in getSignatures.
     */
    public static void parseModuleNames(Context context, byte[] data, List<String> names)
    {

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document dom = db.parse(bais);
            Element configDocumentRoot = dom.getDocumentElement();
            /*found modules*/
            NodeList modules = configDocumentRoot.getElementsByTagName("module");
            for (int i = 0; i < modules.getLength(); i++) {
                /*name,playtime,hidetime*/
                Element e = (Element) modules.item(i);
                NamedNodeMap moduleAttrs = e.getAttributes();
                // A module without a name attribute throws here and ends the loop, losing every
                // later name.
                String name = moduleAttrs.getNamedItem("name").getNodeValue();
                names.add(name);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getId()
    {
        // Same value as getSignatureName.
        return signatureName;
    }

    //Animation layer,the object of this type mean a part ground/portrait/bubble ground/bubble text/nickname ground/nickname text of animation
    static class SignatureLayer
    {
        //the key value,it should be the same as the module name in the signature config
        String key;
        /**
         * The view whose visibility and animations this layer drives; its key picks the timing in
         * start() and hide().
         */
        View view;
        Animation showAnimation;
        Animation hideAnimation;


        /**
         * Only key and view are stored; the module argument is not kept.
         */
        public SignatureLayer(String key, PromoteHelper module, View v)
        {
            this.key = key;
            this.view = v;
        }

        void setAnimations(Animation showAnimation, Animation hideAnimation)
        {
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
        }

        void bind(PromoteHelper module)
        {

        }

        /**
         * Shows the view before animating, since reset() leaves it GONE.
         */
        void show()
        {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(showAnimation);
        }

        void hideView()
        {
            // The listener is set on each call; after the hide animation ends the view goes GONE
            // and stays hidden until the next show.
            hideAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            view.startAnimation(hideAnimation);
        }

        /**
         * Resets both animations and clears the view's one, then hides it, so a later start()
         * begins from a hidden view.
         */
        void reset()
        {
            showAnimation.reset();
            hideAnimation.reset();
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }


        /**
         * Both values are millisecond delays: playTime from start(), hideTime from the moment
         * hide() runs.
         */
        static class LayerTiming
        {
            int playTime;
            int hideTime;

        }
    }
}
