/*
 * Keeps the device's list of remembered accounts in one encrypted file and caches it in memory.
 * getSsoFilePath chooses a directory, and the file name is the hash of getCryptoKey().
 * encryptAccounts and decryptAccounts convert between the list and a versioned JSON document
 * encrypted with that same key, stored as a single writeUTF record. loadAccounts reads the file
 * once and keeps the result in the static accounts field. Later calls, and the add and remove
 * methods, edit that cached list before writeAccounts rewrites the whole file. Entries are kept
 * most recent first, because both add methods insert at index 0.
 */
package com.elmetia.login;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CryptoUtil;
import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyProvider;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.TaskExecutor;
import com.elmetia.core.DeviceInfo;
import com.elmetia.model.GameConfig;
import com.elmetia.model.SsoUser;
import com.elmetia.model.User;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalUserStore {

    /**
     * Filled by the first successful loadAccounts. While it is set, loadAccounts(context, false)
     * returns this same list, so callers that edit the result edit the cache.
     */
    public static ArrayList<SsoUser> accounts;

    /**
     * Result list reused by loadAccounts(context, true) once the cache exists. It is cleared and
     * refilled on each such call, so a list returned earlier changes too.
     */
    public static ArrayList<SsoUser> validAccounts;

    /**
     * Runs loadAccounts on the TaskExecutor and delivers the result as message 0, with the list
     * (possibly null) as obj. The lock here covers only scheduling; the load takes the lock again
     * on the worker thread.
     */
    public static synchronized void loadAccountsAsync(final Context context, final boolean validOnly, final Handler handler) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<SsoUser> accounts = loadAccounts(context, validOnly);
                if (handler != null) {
                    handler.obtainMessage(0, accounts).sendToTarget();
                }
            }
        });
    }

    /**
     * Returns null when the directory cannot be made, the file is missing or empty, or the first
     * load leaves no matching entries. While the cache is set, the file is not read again.
     */
    public static synchronized ArrayList<SsoUser> loadAccounts(Context context, boolean validOnly) {
        if (accounts == null) {
            String dir = getSsoFilePath(context);
            if (TextUtils.isEmpty(dir)) {
                return null;
            }
            long start = System.currentTimeMillis();
            File file = new File(dir + HashUtil.hash(getCryptoKey()));
            if (!file.exists() || file.length() <= 0) {
                return null;
            }
            try {
                FileInputStream fis = new FileInputStream(file);
                DataInputStream dis = new DataInputStream(fis);
                // writeAccounts stores the whole encrypted string as one writeUTF record, so a
                // single readUTF gets it back.
                String accStr = dis.readUTF();
                dis.close();
                fis.close();
                accounts = decryptAccounts(accStr);
                // filter out the accounts that fail the validity check, on a copy of the kept ones
                ArrayList<SsoUser> loaded = validOnly ? new ArrayList<SsoUser>(accounts) : accounts;
                // Only the copy is filtered, which leaves the cached list whole. An entry is kept
                // only when isDisabledExpired() returns true.
                if (validOnly) {
                    for (int i = 0; i < loaded.size(); i++) {
                        SsoUser acc = loaded.get(i);
                        if (!acc.isDisabledExpired()) {
                            loaded.remove(i);
                            // Stepping i back after a removal keeps the element that slides into
                            // slot i from being skipped. For example, removing index 1 of [a, b,
                            // c] moves c to index 1, and it is checked next.
                            i--;
                        }
                    }
                }
                KTLog.d("", "sso.load,time=" + (System.currentTimeMillis() - start));
                // An empty result becomes null on this first load, whereas the cached branch below
                // returns an empty list. hasValidAccounts checks for both.
                return loaded.isEmpty() ? null : loaded;
            } catch (Exception ex) {
                KTLog.d("", "", ex);
            }
            // Reached after an exception. It returns whatever the cache holds, which is null if
            // the failure came before decryptAccounts returned.
            return accounts;
        } else if (validOnly) {
            if (validAccounts != null) {
                validAccounts.clear();
            } else {
                validAccounts = new ArrayList<SsoUser>();
            }
            // Applies the same rule as the first-load filter: only entries with
            // isDisabledExpired() true are copied.
            for (int i = 0; i < accounts.size(); i++) {
                SsoUser acc = accounts.get(i);
                if (acc.isDisabledExpired()) {
                    validAccounts.add(acc);
                }
            }
            return validAccounts;
        } else {
            return accounts;
        }
    }

    /**
     * Stores or refreshes a full account record in the background. A null account, or one without
     * a user, is dropped at once on the calling thread.
     */
    public static synchronized void addAccount(final Context context, final SsoUser account) {
        if (account == null || account.user == null) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (isValidUser(account.user)) {
                    ArrayList<SsoUser> accounts = loadAccounts(context, false);
                    if (accounts == null) {
                        // With no stored file, a fresh list is built. It is written to disk but
                        // not placed in the cache, so the next load reads it back from the file.
                        accounts = new ArrayList<SsoUser>();
                    }
                    int index = -1;
                    int position = 0;
                    String userId = null;
                    // Stored entries are expected to carry a user with a non-null userId, because
                    // the comparison dereferences both.
                    for (SsoUser sa : accounts) {
                        userId = sa.user.userId;
                        if (userId.equals(account.user.userId)) {
                            index = position;
                            break;
                        }
                        position++;
                    }
                    // A known userId is replaced by the new record and moved to the front. For
                    // example, adding B again to [A, B, C] gives [B', A, C].
                    if (index == -1) {
                        accounts.add(0, account);
                    } else {
                        accounts.remove(index);
                        accounts.add(0, account);
                    }
                    writeAccounts(context, accounts);
                }
            }
        });
    }

    /**
     * Background variant for a bare User. A new id gets a fresh SsoUser wrapper at the front. A
     * known id keeps its existing wrapper, which takes the new user, has clearState() called and
     * moves to the front.
     */
    public static synchronized void addAccount(final Context context, final User user) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (isValidUser(user)) {
                    ArrayList<SsoUser> accounts = loadAccounts(context, false);
                    if (accounts == null) {
                        accounts = new ArrayList<SsoUser>();
                    }
                    int index = -1;
                    int position = 0;
                    String userId = null;
                    for (SsoUser sa : accounts) {
                        userId = sa.user.userId;
                        if (userId.equals(user.userId)) {
                            index = position;
                            break;
                        }
                        position++;
                    }
                    if (index == -1) {
                        SsoUser sa = new SsoUser();
                        sa.user = user;
                        accounts.add(0, sa);
                    } else {
                        SsoUser sa = accounts.remove(index);
                        sa.user = user;
                        sa.clearState();
                        accounts.add(0, sa);
                    }
                    writeAccounts(context, accounts);
                }
            }
        });
    }

    /**
     * Unlike the add methods, this runs on the calling thread. It removes the first entry with a
     * matching userId and rewrites the file. An empty or null id does nothing.
     */
    public static synchronized void removeAccount(final Context context, String userId) {
        if (!TextUtils.isEmpty(userId)) {
            ArrayList<SsoUser> accounts = loadAccounts(context, false);
            int index = -1;
            if (accounts != null && !accounts.isEmpty()) {
                int position = 0;
                for (SsoUser sa : accounts) {
                    if (userId.equals(sa.user.userId)) {
                        index = position;
                        break;
                    }
                    position++;
                }
            }
            if (index != -1) {
                SsoUser sa = accounts.remove(index);
                LocalUserStore.writeAccounts(context, accounts);
                // NotificationCenter is told about the removal, with the removed entry as the
                // notification object. Nothing is posted when the id was not found.
                Notification msg = new Notification("");
                msg.obj = sa;
                NotificationCenter.enqueueNotification(msg);
            }
        }
    }

    /**
     * A null or empty list deletes the file rather than writing an empty document. Write errors
     * are only logged, so callers cannot tell whether the file changed.
     */
    public static synchronized void writeAccounts(Context context, ArrayList<SsoUser> accounts) {
        String dir = getSsoFilePath(context);
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        String file = dir + HashUtil.hash(getCryptoKey());
        KTLog.d("", "saveAccounts:file=" + file);
        if (accounts == null || accounts.isEmpty()) {
            File acctf = new File(file);
            if (acctf.exists()) {
                if (!acctf.delete()) {
                    KTLog.d("", "Delete SSO Account Failed!");
                }
            }
        } else {
            String acctValue = encryptAccounts(accounts);
            try {
                // FileOutputStream truncates any existing file, so the whole list is replaced.
                // writeUTF accepts at most 65535 bytes of encoded text; beyond that it throws,
                // which ends in the catch below.
                FileOutputStream fos = new FileOutputStream(file);
                DataOutputStream dos = new DataOutputStream(fos);
                dos.writeUTF(acctValue);
                dos.flush();
                dos.close();
                fos.close();
            } catch (Exception ex) {
                KTLog.d("", "", ex);
            }
        }
    }

    /**
     * With test mode off, a region other than 0 and external storage available, the result is the
     * external storage root followed by /.elmetia/.sso/.international/. Region 0 uses .china/, and
     * test mode inserts test/. The trailing slash lets callers append a file name directly. Null
     * means the directory could not be created.
     */
    public static String getSsoFilePath(Context context) {
        boolean externalEnabled = SysUtils.isExternalStorageAvailabe(context);
        boolean isChinaRegion = DeviceInfo.getRegion() == 0;
        String dir = null;
        if (GameConfig.testMode) {
            dir = "/.elmetia/.sso/test/";
        } else {
            dir = "/.elmetia/.sso/";
        }
        dir += (isChinaRegion ? ".china/" : ".international/");
        if (externalEnabled) {
            dir = Environment.getExternalStorageDirectory() + dir;
        } else {
            dir = context.getFilesDir() + dir;
        }
        File dirf = new File(dir);
        boolean exist = dirf.exists();
        if (!exist) {
            boolean created = dirf.mkdirs();
            if (!created) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Accepts a user only when platformLoginCode is non-empty and loginUserId is empty. A null
     * user is rejected.
     */
    public static boolean isValidUser(User user) {
        if (user != null) {
            boolean asserted = !TextUtils.isEmpty(user.loginUserId);
            boolean authenticated = !TextUtils.isEmpty(user.platformLoginCode);
            return authenticated && !asserted;
        }
        return false;
    }

    /**
     * Serializes each entry with toJson into {"accounts": [...], "version": "1.0"} and encrypts
     * the text with getCryptoKey(). Returns null for a null or empty list, or when any step
     * throws.
     */
    public static String encryptAccounts(ArrayList<SsoUser> accounts) {
        if (accounts != null && !accounts.isEmpty()) {
            try {
                long t1 = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                JSONArray saList = new JSONArray();
                for (SsoUser sa : accounts) {
                    JSONObject saJs = sa.toJson();
                    saList.put(saJs);
                }
                root.put("accounts", saList);
                root.put("version", "1.0");
                String content = root.toString();
                KTLog.d("", "sso.serialize:time=" + (System.currentTimeMillis() - t1));
                long t2 = System.currentTimeMillis();
                String encContent = CryptoUtil.encrypt(content, getCryptoKey());
                KTLog.d("", "sso.encrypt: time =" + (System.currentTimeMillis() - t2));
                return encContent;
            } catch (Exception ex) {
                KTLog.d("", "", ex);
            }
        }
        return null;
    }

    /**
     * Reverses encryptAccounts. It returns null for empty input, for any failure, or for a version
     * other than "1.0". A missing or empty accounts array gives an empty list.
     */
    public static ArrayList<SsoUser> decryptAccounts(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                long t1 = System.currentTimeMillis();
                value = CryptoUtil.decrypt(value, getCryptoKey());
                KTLog.d("", "sso.decrypt: time =" + (System.currentTimeMillis() - t1));
                long t2 = System.currentTimeMillis();
                JSONObject response = new JSONObject(value);
                String ver = response.optString("version");
                if ("1.0".equals(ver)) {
                    JSONArray saList = response.optJSONArray("accounts");
                    ArrayList<SsoUser> accounts = new ArrayList<SsoUser>();
                    if (saList != null && saList.length() > 0) {
                        SsoUser sa = null;
                        int count = saList.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject saJs = saList.optJSONObject(i);
                            sa = new SsoUser();
                            // optJSONObject yields null for an element that is not an object, and
                            // that null is passed to fromJSON as is.
                            sa.fromJSON(saJs, null);
                            accounts.add(sa);
                        }
                    }
                    KTLog.d("", "sso.deserialize: time =" + (System.currentTimeMillis() - t2));
                    return accounts;
                }
            } catch (Exception ex) {
                KTLog.d("", "", ex);
            }
        }
        return null;
    }

    /**
     * The same key encrypts the file contents, names the file once hashed, and encrypts SsoUser's
     * stored record.
     */
    public static String getCryptoKey() {
        return KeyProvider.get("");
    }

    /**
     * True when loadAccounts(context, true) yields a non-null, non-empty list. A first call may
     * also fill the cache.
     */
    public static boolean hasValidAccounts(Context context) {
        ArrayList<SsoUser> accounts = loadAccounts(context, true);
        return accounts != null && !accounts.isEmpty();
    }
}
