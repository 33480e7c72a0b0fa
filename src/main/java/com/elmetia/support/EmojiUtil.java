/*
 * Turns emoji characters inside text into inline image spans. sEmojies fixes the known characters
 * and, by list position, the drawable each one uses; loadEmojiBitmap resolves and caches those
 * bitmaps. replaceEmoji and replaceEmojiWithDrawables seed the shared bitmapCache with every known
 * character, plus any caller-supplied images, and pass it to applyEmojiSpans. applyEmojiSpans
 * matches the cache keys in the text, loads missing bitmaps through bitmapLoader and attaches one
 * DrawableSpan per match. The bitmap, drawable and pattern caches are static and shared by all
 * callers.
 */
package com.elmetia.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;

import com.lanvotec.util.HashUtil;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.sdk.R;
import com.elmetia.widget.DrawableSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util of emoji
 *
 */
public class EmojiUtil {
    /**
     * Keys are emoji strings, and a null value means the character is known but its bitmap is not
     * loaded yet. The key set also defines what applyEmojiSpans matches.
     */
    public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    public static HashMap<String, BitmapDrawable> drawableCache = new HashMap<String, BitmapDrawable>();

    /**
     * Emptying the map makes the next replace call reseed every key with null, so bitmaps are
     * decoded again on demand. drawableCache is not cleared here, so later spans keep reusing
     * drawables that were already built.
     */
    public static void clearBitmapCache() {
        bitmapCache.clear();
    }

    public static final String cacheKey = HashUtil.hash("rec" + System.currentTimeMillis());
    /**
     * Position in this list picks the drawable name: index i maps to "lanvotec_emoji_" plus i+1,
     * so entry 0 uses lanvotec_emoji_1. Reordering entries changes which image each emoji shows.
     */
    public static List<String> sEmojies = Arrays.asList("\ud83d\ude0a", // 0
            "\ud83d\ude18", // 1
            "\ud83d\ude33",// 2
            "\ud83d\ude21",// 3
            "\ud83d\ude12",// 4
            "\ud83d\ude2d",// 5
            "\ud83d\ude01",// 6
            "\ud83d\ude31",// 7
            "\ud83d\ude1d",// 8
            "\ud83d\ude25",// 9
            "\ud83d\ude0e",// 10
            "\ud83d\ude03",// 11
            "\ud83d\ude2a",// 12
            "\ud83d\ude0c",// 13
            "\ud83d\ude02",// 14
            "\ud83d\ude37",// 15
            "\ud83d\ude34",// 16
            "\u2764",// 17
            "\ud83d\udc94",// 18
            "\ud83d\ude4f",// 19
            "\ud83d\ude48",// 20
            "\ud83d\udc37",// 21
            "\ud83d\udc36", // 22
            "\u2600",// 23
            "\ud83c\udf3c",// 24
            "\ud83d\udca9"// 25

    );

    /**
     * loadEmojiBitmap appends to this buffer while holding the class lock, so two calls there
     * cannot interleave their names.
     */
    public static StringBuffer emojiNameBuffer;

    /**
     * Compiled match patterns, keyed by the hashCode of the emoji map passed to applyEmojiSpans. A
     * HashMap's hash mixes in values as well as keys, so storing a newly loaded bitmap changes the
     * key, and the next call compiles and stores another pattern.
     */
    public static SparseArray<Pattern> patternCache = new SparseArray<Pattern>();

    /**
     * Default loader used by both replace methods; it sends lazy loads to loadEmojiBitmap.
     */
    public static BitmapLoader bitmapLoader = new BitmapLoader() {

        @Override
        public Bitmap loadBitmap(Context context, String resourceUrl) {
            return loadEmojiBitmap(context, resourceUrl);
        }
    };

    /**
     * An unknown character gives index -1 and the name "lanvotec_emoji_0". A missing resource
     * caches null, so the lookup runs again on every later call.
     */
    public synchronized static Bitmap loadEmojiBitmap(Context context, String emojiCharacter) {
        Bitmap resultBitmap = bitmapCache.get(emojiCharacter);
        if (resultBitmap == null) {
            int resIndex = sEmojies.indexOf(emojiCharacter);
            if (emojiNameBuffer == null) {
                emojiNameBuffer = new StringBuffer(20);
                emojiNameBuffer.append("lanvotec_emoji_");
            }
            // The character at list position 25 gives index 25 and the name lanvotec_emoji_26.
            emojiNameBuffer.append(resIndex + 1);
            String emojiName = emojiNameBuffer.toString();
            // Cuts back to the 15-character "lanvotec_emoji_" prefix so the shared buffer can be
            // reused; changing the prefix means changing this length too.
            emojiNameBuffer.delete(15, emojiNameBuffer.length());

            Resources resources = context.getResources();
            // getIdentifier returns 0 when the app package has no drawable of that name, which
            // leaves resultBitmap null.
            int resId = resources.getIdentifier(emojiName, "drawable", context.getPackageName());
            if (resId != 0) {
                resultBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            }
            bitmapCache.put(emojiCharacter, resultBitmap);
        }
        return resultBitmap;
    }

    /**
     * Seeding every known character with a null bitmap makes the pattern cover all of sEmojies
     * before any image is decoded. The actual bitmaps arrive lazily when a character is found in
     * the text. Image size comes from the kt_emoji_size dimension, in pixels.
     */
    public static CharSequence replaceEmoji(Context context, CharSequence source) {
        if (bitmapCache.isEmpty()) {
            for (String key : sEmojies) {
                bitmapCache.put(key, null);
            }
        }
        int imageSize = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
        return applyEmojiSpans(context, source, bitmapCache, bitmapLoader, imageSize);
    }

    public static CharSequence replaceEmojiWithDrawables(Context context, CharSequence source, Map<String, BitmapDrawable> redeemables) {
        if (bitmapCache.isEmpty()) {
            for (String key : sEmojies) {
                bitmapCache.put(key, null);
            }
        }
        // Merges caller images into both caches under their own keys. Those keys then join the
        // match pattern, and their prepared drawables are used as they are, without new square
        // bounds. The merge stays in the static caches for later calls of either replace method.
        if (redeemables != null && !redeemables.isEmpty()) {
            if (drawableCache == null) {
                drawableCache= new HashMap<String, BitmapDrawable>();
            }
            for (String key : redeemables.keySet()) {
                bitmapCache.put(key, redeemables.get(key).getBitmap());
                drawableCache.put(key, redeemables.get(key));
            }
        }
        int imageSize = context.getResources().getDimensionPixelSize(R.dimen.kt_emoji_size);
        return applyEmojiSpans(context, source, bitmapCache, bitmapLoader, imageSize);
    }

    /**
     * Returns a SpannableString copy of source with a DrawableSpan over each match. A null source
     * is treated as empty, and a null or empty map returns the text without spans. The method is
     * synchronized on the class, the same lock loadEmojiBitmap uses, because both change the
     * static caches.
     */
    public synchronized static CharSequence applyEmojiSpans(Context context, CharSequence source, HashMap<String, Bitmap> emojies,
            BitmapLoader loader, int imageSize) {
        if (source == null) {
            source = "";
        }
        SpannableString spannableString = new SpannableString(source);
        if (emojies == null || emojies.size() <= 0) {
            return spannableString;
        }
        try {
            StringBuilder patternBuilder = new StringBuilder();

            int emojesHashCode = emojies.hashCode();
            Pattern emojisPattern = patternCache.get(emojesHashCode);
            // Joins the keys with "|" in map iteration order, giving an alternation that matches
            // any one key.
            if (emojisPattern == null) {
                Set<String> emojiesSet = emojies.keySet();
                for (String emoji : emojiesSet) {
                    if (patternBuilder.length() > 0) {
                        patternBuilder.append("|");
                    }
                    patternBuilder.append(emoji);
                }
                emojisPattern = Pattern.compile(patternBuilder.toString());
                patternCache.put(emojesHashCode, emojisPattern);
            }

            Matcher matcher = emojisPattern.matcher(spannableString);
            while (matcher.find()) {
                String key = matcher.group();
                if (matcher.start() >= 0) {
                    Bitmap bitmap = emojies.get(key);
                    // A key whose bitmap cannot be loaded stays plain text. A loaded bitmap is
                    // written back into the map so later matches skip the loader.
                    if (bitmap == null && loader != null) {
                        bitmap = loader.loadBitmap(context, key);
                        if (bitmap != null) {
                            emojies.put(key, bitmap);
                        }
                    }
                    if (bitmap == null) {
                        continue;
                    }

                    int start = matcher.start();
                    // The match is the key itself, so the key length equals the match length.
                    int end = start + key.length();

                    if(drawableCache == null) {
                        drawableCache = new HashMap<String, BitmapDrawable>();
                    }
                    // Caches drawables per key and sets square bounds of imageSize only when a
                    // drawable is first built; later matches of the same key reuse that drawable.
                    BitmapDrawable drawable = drawableCache.get(key);
                    if(drawable == null) {
                        drawable = new BitmapDrawable(context.getResources(), bitmap);
                        int realWidth =bitmap.getWidth();
                        if(realWidth < bitmap.getHeight()){
                            realWidth = bitmap.getHeight();
                        }
                        drawable.setBounds(0, 0, imageSize, imageSize);
                        drawableCache.put(key, drawable);
                    }
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the emoji out of
                    // the image span.
                    spannableString.setSpan(new DrawableSpan(drawable), matcher.start(), end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            // Any failure, including a pattern that does not compile, is printed, and the spans
            // set before it stay in the returned text.
            e.printStackTrace();/*
                                 * Ignored but print stack
                                 */
        }
        return spannableString;
    }
}
