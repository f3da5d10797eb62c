/*
 * Client for the queueing service. Screens share one instance, which InitLib fills first from
 * shared preferences and then from the network. Each public request hands a Job to a cached thread
 * pool. The job calls Get or Send, treats any reply not starting with "OK" as an error, parses the
 * line records with Utility, updates shared fields such as branches, tickets or htQosQuestion, and
 * posts the callback to the main looper. Settings, the user and the two ticket slots are stored as
 * Base64 Java serialization, and favourites as text records. A daemon loop thread, plus
 * ForceCheckQueueStatus for push data, refreshes waiting tickets and broadcasts each change.
 */
package com.queue.queuebeelib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.queue.queuebeelib.model.BranchCategory;
import com.queue.queuebeelib.model.FeedbackQuestion;
import com.queue.queuebeelib.model.QBranch;
import com.queue.queuebeelib.model.QComment;
import com.queue.queuebeelib.model.QCountry;
import com.queue.queuebeelib.model.QGenSetting;
import com.queue.queuebeelib.model.QRecentVisit;
import com.queue.queuebeelib.model.QService;
import com.queue.queuebeelib.model.QTicket;
import com.queue.queuebeelib.model.QUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one library every screen calls: the user and settings, countries, categories and branches with
 * their status, favourites, likes, recent visits, the two ticket slots with their status loop, QR/NFC
 * codes, feedback and comments. Network calls use the URLs QWebApi builds; replies are read with the
 * model classes. Callbacks are delivered on the main thread. User, settings, favourites and tickets
 * are kept across starts in shared preferences.
 */
public class QLibrary {

    private static final String CLASS_NAME = "QLibrary";

    /**
     * Sent after every status update of a ticket, with its slot in the "ticket_index" extra.
     */
    public static final String BROADCAST_QSTATUS = "com.queuebee.qstatus";

    private static final String PREFS = "QLibrary";
    /**
     * Error texts built here start with "ER", like the server's. requestTicket's fail handler
     * drops the first two characters of whatever text it receives.
     */
    private static final String ERR_CONNECT = "ERUnable to connect to the server, please try again later.";
    private static final String MSG_SIGNIN = "Please sign in first!";
    private static final String MSG_MAXTICKET = "Sorry, you are NOT allowed to queue more than 2 branches concurrently!";
    /**
     * The queue loop sleeps 20 s between rounds. requestBranchStatus rereads cached branch status
     * once it is more than 30 s old.
     */
    private static final long LOOP_INTERVAL = 20 * 1000;
    private static final long STATUS_MAX_AGE = 30 * 1000;

    /**
     * onSuccess gets a text whose form depends on the request: the raw "OK" reply, the literal
     * "OK", or the string ProcessQRCode builds. onFailed gets the server's non-OK reply or one of
     * the error texts above.
     */
    public interface Callback {
        void onSuccess(String sResult);
        void onFailed(String sMessage);
    }

    public interface UserCallback {
        void onSuccess(QUser user);
        void onFailed(String sMessage);
    }

    public interface BranchCallback {
        void onSuccess(QBranch branch, ArrayList<QService> listService);
        void onFailed(String sMessage);
    }

    public interface BranchesCallback {
        void onSuccess(ArrayList<QBranch> branches);
        void onFailed(String sMessage);
    }

    public interface TicketCallback {
        void onSuccess(QTicket ticket);
        void onFailed(String sMessage);
    }

    /**
     * Called directly on the loop or executor thread, not posted to the main thread. count is the
     * number of tickets updated so far in this round, and ticket is the queue number just updated.
     */
    public interface TicketStatusCallback {
        void onUpdate(int count, String ticket);
    }

    public interface AllCountriesCallback {
        void onSuccess(ArrayList<QCountry> listCountry);
        void onFailed(String sMessage);
    }

    /**
     * The instance most recently constructed. The static ForceCheckQueueStatus reaches the library
     * through it and does nothing while it is null.
     */
    private static QLibrary theLibrary = null;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Post sends every callback except the status callback through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool, so concurrent requests run in parallel, each on its own worker thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The loop thread waits on this object for LOOP_INTERVAL between rounds.
     */
    private final Object loopLock = new Object();

    private QUser currentUser = null;
    private QGenSetting setting;
    /**
     * Two fixed slots, index 0 and 1. A slot is null until a ticket is kept there, and after use
     * it keeps the reset ticket rather than going back to null.
     */
    private final QTicket[] tickets = new QTicket[2];
    /**
     * LoadBranches and UpdateLocation replace these lists whole, under the instance lock, instead
     * of clearing them. A list already handed to a callback is therefore never emptied afterwards.
     */
    private ArrayList<BranchCategory> categories = new ArrayList<>();
    private ArrayList<QBranch> branches = new ArrayList<>();
    private ArrayList<QBranch> favourites = new ArrayList<>();
    private ArrayList<QRecentVisit> recentVisits = new ArrayList<>();
    /**
     * Keyed by question sequence. Sequence 0 holds header texts rather than a question.
     */
    private HashMap<Integer, FeedbackQuestion> htQosQuestion = new HashMap<>();
    /**
     * Set by the InitLib background job. It is volatile so that UI threads polling IsInited see
     * the change.
     */
    private volatile boolean bInited = false;
    /**
     * Time in milliseconds of the last status read. A value of 0 forces the next
     * requestBranchStatus to reread.
     */
    private volatile long lLastStatus = 0;
    private TicketStatusCallback statusCallback = null;
    /**
     * Non-null once the loop has started, so a later register call only swaps the callback.
     */
    private Thread loopThread = null;

    public QLibrary(Context context) {
        // Keeps the application context, so the library never holds an activity. Every new
        // instance also becomes the target of ForceCheckQueueStatus.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        theLibrary = this;
    }

    // ############################################################
    //                      Start and settings
    // ############################################################

    /**
     * Loads what was kept, points the web api at the kept country's servers and loads its branches in
     * the background; IsInited turns true when that is over, whether or not the servers answered.
     */
    public void InitLib() {
        Object obj = Load("setting");
        // A missing or unreadable setting (Load returns null) falls back to a default QGenSetting.
        setting = (obj instanceof QGenSetting) ? (QGenSetting) obj : new QGenSetting();
        obj = Load("user");
        // A stored user is restored only if it was saved as logged in. Otherwise currentUser stays
        // null.
        if (obj instanceof QUser && Boolean.TRUE.equals(((QUser) obj).isLogin())) currentUser = (QUser) obj;
        for (int i = 0; i < 2; i++) {
            obj = Load("ticket" + i);
            if (obj instanceof QTicket) tickets[i] = (QTicket) obj;
        }
        // Each line is a record written by SaveFavourites. The empty default splits into a single
        // empty row, which is skipped.
        for (String row : prefs.getString("favourites", "").split("\n")) {
            if (row.isEmpty()) continue;
            QBranch branch = new QBranch(row, "");
            branch.update(row, "");
            branch.setTagId(Utility.queryString(row, "tag"));
            branch.setFavorite(true);
            favourites.add(branch);
        }
        // Must run before any network call so that QWebApi points at the stored country's servers.
        ApplyServers();

        // Location and branch loading run off the main thread. A failure is only logged and
        // bInited is still set, so a start without network still completes.
        executor.execute(() -> {
            try {
                GetLocation();
                LoadBranches();
            } catch (Exception e) {
                Log.d(CLASS_NAME, "InitLib - " + e);
            }
            bInited = true;
        });
    }

    public boolean IsInited() {
        return bInited;
    }

    public QGenSetting GetGeneralSetting() {
        return setting;
    }

    public void SaveGeneralSetting() {
        Store("setting", setting);
    }

    public void UpdateDeviceTokenEx(String token) {
        QWebApi.UpdateDeviceToken(token);
        setting.SetDeviceToken(token);
        SaveGeneralSetting();
    }

    /**
     * True once a day, on the first call of that day, so cached pictures are refreshed daily.
     */
    public boolean IsResetPictureNeeded() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Compares calendar days as yyyyMMdd strings. Two times on the same day give equal
        // strings, and any other day differs.
        boolean bNewDay = sdf.format(setting.getLastAccess()).compareTo(sdf.format(new Date())) != 0;
        // Updates and saves the last access time on every call, so a second call on the same day
        // returns false.
        setting.setLastAccess();
        SaveGeneralSetting();
        return bNewDay;
    }

    /**
     * The device's last known location where permitted, kept in the settings; else the one kept.
     */
    public Location GetLocation() {
        try {
            // Checks the permission first because getLastKnownLocation throws SecurityException
            // without it. Any exception falls through to the stored position.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The GPS fix is preferred, with the network provider as fallback.
                if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    // Settings are rewritten only when the position actually changed, which avoids
                    // a preference write on every call.
                    if (location.getLatitude() != setting.getLastknownLocLatitude() || location.getLongitude() != setting.getLastknownLocLongitude()) {
                        setting.setLastknownLocLatitude(location.getLatitude());
                        setting.setLastknownLocLongitude(location.getLongitude());
                        SaveGeneralSetting();
                    }
                    return location;
                }
            }
        } catch (Exception e) {
            Log.d(CLASS_NAME, "GetLocation - " + e);
        }
        // Builds a Location from the stored coordinates. The provider name is only a label.
        Location location = new Location("QGenSetting");
        location.setLatitude(setting.getLastknownLocLatitude());
        location.setLongitude(setting.getLastknownLocLongitude());
        return location;
    }

    // ############################################################
    //                      Countries
    // ############################################################

    public String GetCountryCode() {
        // Upper-cased for the listing request. LoadBranches lower-cases it again for the branch
        // records.
        return setting.getLastknowncountry().toUpperCase();
    }

    public void requestavailablecountries(final AllCountriesCallback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Get(QWebApi.getallavailablecountries());
                if (!sReply.startsWith("OK")) {
                    Post(() -> callback.onFailed(sReply));
                    return;
                }
                final ArrayList<QCountry> list = new ArrayList<>();
                // Skips the status line. Each following row carries a code c and an encrypted name
                // n.
                for (String row : Rows(sReply)) {
                    QCountry country = new QCountry();
                    country.setCode(Utility.queryString(row, "c"));
                    country.setName(Utility.queryEncryptedString(row, "n"));
                    list.add(country);
                }
                Post(() -> callback.onSuccess(list));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    /**
     * Keeps the chosen country, fetches its servers and reloads its categories and branches.
     */
    public void UpdateLocation(final String sCountryCode, final Callback callback) {
        // The country is stored before the request, so it stays selected even when the server
        // lookup fails.
        setting.setLastknowncountry(sCountryCode);
        SaveGeneralSetting();
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Get(QWebApi.getcountryinfoserver(sCountryCode));
                if (sReply.startsWith("OK")) {
                    // brs and trs are the branch and transaction servers, in the host:port form
                    // that HttpsOf reads. ApplyServers must run before LoadBranches so the reload
                    // uses them.
                    setting.setLastknown_server_allbranches(Utility.queryString(sReply, "brs"));
                    setting.setLastknown_server_trans(Utility.queryString(sReply, "trs"));
                    SaveGeneralSetting();
                    ApplyServers();
                    LoadBranches();
                } else {
                    // An unknown country empties categories and branches under the same lock
                    // LoadBranches uses, so screens show nothing rather than the previous
                    // country's list.
                    synchronized (QLibrary.this) {
                        categories = new ArrayList<>();
                        branches = new ArrayList<>();
                    }
                }
                // The callback is optional here; null skips it.
                if (callback != null) Post(() -> {
                    if (sReply.startsWith("OK")) callback.onSuccess(sReply); else callback.onFailed(sReply);
                });
            }

            void fail(String sMessage) {
                if (callback != null) callback.onFailed(sMessage);
            }
        });
    }

    // ############################################################
    //                      User
    // ############################################################

    public QUser GetCurrentUser() {
        return currentUser;
    }

    public boolean IsUserLogin() {
        return currentUser != null && Boolean.TRUE.equals(currentUser.isLogin());
    }

    public void SerCurrentUser(QUser user) {
        currentUser = user;
        SaveCurrentUser();
    }

    public void SaveCurrentUser() {
        // The guest account is never stored, so after a restart currentUser is null again.
        if (currentUser != null && currentUser.getId().compareTo("dummy@acc") != 0) Store("user", currentUser);
    }

    public void loginasdummy() {
        currentUser = new QUser(context, "dummy@acc", "Guest", "dummy@acc", "", "", "", false);
    }

    /**
     * bEnc tells that sPassword is already encrypted, as kept from an earlier login.
     */
    public void login(final String sUser, final String sPassword, final boolean bEnc, final UserCallback callback) {
        // Only the XTEA-encrypted password is sent. With bEnc set, the caller passes the encrypted
        // value it stored.
        final String sEncPassword = bEnc ? sPassword : new XTEA().encryptex(sPassword);
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Get(QWebApi.getLoginApi(sUser, sEncPassword, GetAppVersion()));
                if (!sReply.startsWith("OK")) {
                    Post(() -> callback.onFailed(sReply));
                    return;
                }
                String sPlain = sPassword;
                // With an encrypted input the plain password is unknown here. It is copied from
                // the current user when the email matches, and is otherwise left empty.
                if (bEnc) sPlain = (currentUser != null && currentUser.getEmail().compareTo(sUser) == 0) ? currentUser.getPassword() : "";
                final QUser user = new QUser(context, Utility.queryEncryptedString(sReply, "n"), Utility.queryString(sReply, "l"),
                        sPlain, sEncPassword, Utility.queryEncryptedString(sReply, "h"));
                user.setLogin(true);
                // The login type carries over when the same email logs in again.
                if (currentUser != null && currentUser.getEmail().compareTo(user.getEmail()) == 0)
                    user.setLoginType(currentUser.getLoginType());
                // The user is stored before the callback is posted, so the caller sees it already
                // persisted.
                SerCurrentUser(user);
                Post(() -> callback.onSuccess(user));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    public void register(final QUser user, final UserCallback callback) {
        // No onOk action, so the registered user is handed back but not made current.
        executor.execute(new UserJob(QWebApi.getRegisterApi(user), user, callback, null));
    }

    public void forgotPassword(final String sEmail, final Callback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Get(QWebApi.getForgotPassApi(sEmail));
                Post(() -> {
                    if (sReply.startsWith("OK")) callback.onSuccess(sReply); else callback.onFailed(sReply);
                });
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    public void updateUserInfo(final QUser user, final UserCallback callback) {
        // The user becomes current and is saved only after the server accepts the update.
        executor.execute(new UserJob(QWebApi.getUpdateUserApi(user), user, callback, () -> SerCurrentUser(user)));
    }

    /**
     * The old password is checked here against the one kept; the server takes the new one.
     */
    public void changePassword(final String sOldPassword, final String sNewPassword, final UserCallback callback) {
        // The old password is checked locally by comparing encryptions. The failure is still
        // posted, so the callback arrives asynchronously on the main thread.
        if (currentUser == null || new XTEA().encryptex(sOldPassword).compareTo(currentUser.getEncPassword()) != 0) {
            Post(() -> callback.onFailed("EROld password is not correct!"));
            return;
        }
        // On OK, the stored user gets both the plain and the encrypted new password, so later bEnc
        // logins and the next check here both match.
        executor.execute(new UserJob(QWebApi.getChangePassApi(currentUser, sNewPassword), currentUser, callback, () -> {
            currentUser.setPassword(sNewPassword);
            currentUser.setEncPassword(new XTEA().encryptex(sNewPassword));
            SaveCurrentUser();
        }));
    }

    // ############################################################
    //                      Categories and branches
    // ############################################################

    public ArrayList<BranchCategory> GetAllCategories() {
        return categories;
    }

    public BranchCategory GetCategory(int nPosition) {
        // Throws IndexOutOfBoundsException outside 0..size-1, unlike GetBranchByPosition.
        return categories.get(nPosition);
    }

    /**
     * Categories other than clients (type 2) come first in the spinner; this counts them.
     */
    public int GetTotalGroupCategory() {
        // For example, categories of types 1, 1 and 2 give 2.
        int nTotal = 0;
        for (BranchCategory category : categories) {
            if (category.GetType() != 2) nTotal++;
        }
        return nTotal;
    }

    public ArrayList<QBranch> GetAllBranches() {
        return branches;
    }

    public QBranch GetBranchByPosition(int nPosition) {
        // Takes a local reference so that a concurrent LoadBranches swap cannot change the list
        // between the bounds check and get.
        ArrayList<QBranch> list = branches;
        return (nPosition >= 0 && nPosition < list.size()) ? list.get(nPosition) : null;
    }

    public QBranch GetBranchByID(int nMachineId) {
        for (QBranch branch : branches) {
            // Returns the first branch with that machine id, or null when none matches.
            if (branch.getMachineId() == nMachineId) return branch;
        }
        return null;
    }

    public void ForceRefreshStatus() {
        // Setting 0 makes the elapsed time exceed STATUS_MAX_AGE, so the next status request
        // rereads.
        lLastStatus = 0;
    }

    public void ForceReloadBranchInfo() {
        executor.execute(() -> {
            try {
                LoadBranches();
            } catch (Exception e) {
                Log.d(CLASS_NAME, "ForceReloadBranchInfo - " + e);
            }
        });
    }

    public void requestBranches(final BranchesCallback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                LoadBranches();
                // Read after LoadBranches has swapped the field, so the callback gets the same
                // list object the library holds.
                final ArrayList<QBranch> list = branches;
                Post(() -> callback.onSuccess(list));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    /**
     * Branches of the category (all for null or id 0) with their status, refreshed when older than
     * STATUS_MAX_AGE or after ForceRefreshStatus.
     */
    public void requestBranchStatus(final BranchCategory category, final BranchesCallback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                // An empty list means nothing is loaded, so a full load runs, which reads status
                // too. Otherwise only status is reread, and only when stale: a read 25 s ago is
                // kept, one 31 s ago is repeated.
                if (branches.isEmpty()) LoadBranches();
                else if (System.currentTimeMillis() - lLastStatus > STATUS_MAX_AGE) LoadStatus(branches);

                final ArrayList<QBranch> list = new ArrayList<>();
                for (QBranch branch : branches) {
                    // A null category or id 0 means all branches. Type 1 filters by industry and
                    // type 2 by client id. Any other type with a nonzero id matches nothing.
                    if (category == null || category.GetID() == 0
                            || (category.GetType() == 1 && branch.getIndustry() == category.GetID())
                            || (category.GetType() == 2 && branch.getClientId() == category.GetID()))
                        list.add(branch);
                }
                Post(() -> callback.onSuccess(list));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    /**
     * Resolves the branch's tag and node where unknown, then reads its services.
     */
    public void requestBranchInfo(final QBranch branch, final BranchCallback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                // Without a tag, the branch is resolved by itself. With a tag but no node or
                // machine id, it is resolved by tag. Either reply must be OK, or the job fails
                // before services are read.
                if (!branch.isTagIdSet()) {
                    ApplyNode(branch, Check(Get(QWebApi.getBranchTagApi(branch))));
                } else if (branch.getNode_ip().isEmpty() || !branch.isMachineIdSet()) {
                    ApplyNode(branch, Check(Get(QWebApi.getBranchNodeApi(branch.getTagId()))));
                }
                String sReply = Check(Get(QWebApi.getBranchServicesApi(branch)));
                // The branch name comes from the first (status) line of the services reply.
                branch.setName(Utility.queryEncryptedString(sReply.split("\n")[0], "n"));

                final ArrayList<QService> list = new ArrayList<>();
                for (String row : Rows(sReply)) {
                    QService service = new QService(row);
                    // The department id is the second field after splitting the row on the 0x1D
                    // control character. A row without that field throws, and the callback gets
                    // ERR_CONNECT.
                    service.setDeptId(Integer.parseInt(row.split(String.valueOf(Character.toChars(0x1D)))[1]));
                    list.add(service);
                }
                Post(() -> callback.onSuccess(branch, list));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    public void requestBranchLikedInfo(final QBranch branch, final BranchCallback callback) {
        executor.execute(new LikeJob(branch, null, callback));
    }

    public void likeBranch(final QBranch branch, final String sAction, final BranchCallback callback) {
        executor.execute(new LikeJob(branch, sAction, callback));
    }

    // ############################################################
    //                      Favourites and recent visits
    // ############################################################

    public ArrayList<QBranch> GetFavouriteList() {
        return favourites;
    }

    public boolean IsFavBranch(QBranch branch) {
        return FindFavourite(branch) != null;
    }

    public void AddFavBranch(QBranch branch) {
        // Duplicates are ignored: the same machine id, or the same tag when no id is set.
        if (IsFavBranch(branch)) return;
        branch.setFavorite(true);
        favourites.add(branch);
        SaveFavourites();
    }

    public void RemoveFavBranch(QBranch branch) {
        QBranch favourite = FindFavourite(branch);
        if (favourite == null) return;
        // Clears the flag on the branch passed in, which may be a different object from the
        // favourite that is removed.
        branch.setFavorite(false);
        favourites.remove(favourite);
        SaveFavourites();
    }

    public ArrayList<QRecentVisit> GetRecentVisitList() {
        return recentVisits;
    }

    public void ReloadRecentVisitList(final Callback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                // Any non-OK reply fails the job through Check.
                String sReply = Check(Get(QWebApi.RecentVisitList(currentUser)));
                ArrayList<QRecentVisit> list = new ArrayList<>();
                for (String row : Rows(sReply)) {
                    QRecentVisit visit = new QRecentVisit();
                    visit.setMachineId(Utility.queryInt(row, "i"));
                    visit.setTagId(Utility.queryString(row, "tag"));
                    visit.setName(Utility.queryEncryptedString(row, "n"));
                    visit.setBranchMainDeptName(Utility.queryEncryptedString(row, "dn"));
                    visit.setMyQueueNumber(Utility.queryString(row, "q"));
                    // tm is read as epoch milliseconds. A missing or non-numeric value throws, and
                    // the callback gets ERR_CONNECT.
                    visit.setIssueTime(new Date(Long.parseLong(Utility.queryString(row, "tm"))));
                    visit.setTransactionId(Utility.queryInt(row, "tr"));
                    visit.setServicename(Utility.queryEncryptedString(row, "s"));
                    list.add(visit);
                }
                // Replaced only after every row has parsed, so a failure keeps the previous list.
                recentVisits = list;
                Post(() -> callback.onSuccess("OK"));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    // ############################################################
    //                      Tickets
    // ############################################################

    public QTicket GetTicket(int nIndex) {
        // Returns null for an index outside 0..1 or for an empty slot.
        return (nIndex >= 0 && nIndex < 2) ? tickets[nIndex] : null;
    }

    public void SaveTicket(int nIndex, QTicket ticket) {
        if (nIndex < 0 || nIndex >= 2) return;
        // The ticket records its own slot, so ResetTicket can save it back without being given an
        // index.
        ticket.setArrayIndex(nIndex);
        tickets[nIndex] = ticket;
        // Persisted at once, each slot under its own key, ticket0 or ticket1.
        Store("ticket" + nIndex, ticket);
    }

    /**
     * Clears a ticket that needs no more work, such as one with no feedback to give.
     */
    public void ResetTicket(QTicket ticket) {
        ticket.Reset();
        ticket.setTicketStatus(3);
        // Saved so the cleared ticket survives a restart.
        SaveTicket(ticket.getArrayindex(), ticket);
    }

    /**
     * The first slot not holding a number still waiting for service, or -1.
     */
    public int GetFreeLot4NewTicket() {
        for (int i = 0; i < 2; i++) {
            // A slot is free when it is empty, no longer waiting, or expired. For example, slot 0
            // waiting and slot 1 expired gives 1.
            if (tickets[i] == null || !tickets[i].IsStillWaitServ() || tickets[i].IsExpired()) return i;
        }
        return -1;
    }

    public void requestTicket(final QBranch branch, final QService service, final TicketCallback callback) {
        // Login is checked on the caller's thread, but the refusal is still posted.
        if (!IsUserLogin()) {
            Post(() -> callback.onFailed(MSG_SIGNIN));
            return;
        }
        executor.execute(new Job() {
            void work() throws Exception {
                int nSlot = GetFreeLot4NewTicket();
                if (nSlot < 0) {
                    Post(() -> callback.onFailed(MSG_MAXTICKET));
                    return;
                }
                String sReply = Get(QWebApi.getTicketApi_service(currentUser, branch, service));
                final QTicket ticket = new QTicket(sReply);
                // The ticket is parsed before the OK check. A non-OK reply or an empty queue
                // number fails with the reply minus its first two characters, so "ERxyz" becomes
                // "xyz".
                if (!sReply.startsWith("OK") || ticket.getMyQueueNumber().isEmpty()) {
                    Post(() -> callback.onFailed(sReply.length() > 2 ? sReply.substring(2) : sReply));
                    return;
                }
                // Copies the branch's machine id and node address into the ticket before saving,
                // so later status polls and feedback calls can reach that machine.
                KeepTicket(nSlot, ticket, branch);
                Post(() -> callback.onSuccess(ticket));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage.substring(2));
            }
        });
    }

    public void cancelQueue(final QTicket ticket, final String sInfo, final Callback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Check(Get(QWebApi.getCancelQApi(currentUser, ticket, null, sInfo)));
                // The slot is cleared only after the server accepts the cancel.
                ResetTicket(ticket);
                Post(() -> callback.onSuccess(sReply));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    /**
     * Starts the loop that reads the status of every waiting ticket, each LOOP_INTERVAL or when
     * ForceCheckQueueStatus asks.
     */
    public void RegisterLoopCheckQueueStatus(TicketStatusCallback callback) {
        // The callback is replaced on every call, but the thread is started only once.
        statusCallback = callback;
        if (loopThread != null) return;
        loopThread = new Thread(() -> {
            while (true) {
                // Empty qdata makes every waiting ticket ask the server.
                CheckQueueStatus("");
                synchronized (loopLock) {
                    try {
                        // wait releases loopLock while sleeping. An interrupt ends the thread.
                        loopLock.wait(LOOP_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "QueueStatusLoop");
        // A daemon thread, so it never keeps the process alive.
        loopThread.setDaemon(true);
        loopThread.start();
    }

    /**
     * Checks every waiting ticket now; qdata, as a push message carries it, updates its ticket
     * without asking the server.
     */
    public static void ForceCheckQueueStatus(final String qdata) {
        final QLibrary library = theLibrary;
        if (library == null) return;
        // Runs on the executor rather than the loop thread. CheckQueueStatus is synchronized, so
        // this call and the loop never poll at the same time.
        library.executor.execute(() -> library.CheckQueueStatus(qdata == null ? "" : qdata));
    }

    /**
     * Synchronized on the instance, the same lock the branch list swaps use.
     */
    private synchronized void CheckQueueStatus(String qdata) {
        int nCount = 0;
        for (int i = 0; i < 2; i++) {
            QTicket ticket = tickets[i];
            // Skips empty slots, tickets no longer waiting, and any round with no current user.
            if (ticket == null || !ticket.IsStillWaitServ() || currentUser == null) continue;
            try {
                // Push data is tried first. Only when it does not update this ticket is the server
                // asked.
                boolean bUpdated = !qdata.isEmpty() && ticket.updateQTicket(qdata);
                if (!bUpdated) bUpdated = ticket.updateQTicket(Get(QWebApi.getMyStatus(currentUser, NodeOf(ticket), ticket)));
                // An unchanged ticket is neither saved nor broadcast.
                if (!bUpdated) continue;
                ticket.SetUpdateQSTime();
                SaveTicket(i, ticket);
                // Counts updates within this round, so when both slots change the callback sees 1
                // and then 2.
                nCount++;
                Intent intent = new Intent(BROADCAST_QSTATUS);
                intent.putExtra("ticket_index", i);
                context.sendBroadcast(intent);
                if (statusCallback != null) statusCallback.onUpdate(nCount, ticket.getMyQueueNumber());
            } catch (Exception e) {
                Log.d(CLASS_NAME, "CheckQueueStatus - " + e);
            }
        }
    }

    /**
     * A branch's tag opens that branch: the reply is the branch's node with "&machid=". A paper
     * ticket's code moves that ticket to this user: the reply is "1" and its slot.
     */
    public void ProcessQRCode(final String sQR, final Callback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                // The code is tried first as a branch tag. An OK reply with node N and id 7 yields
                // "N&machid=7".
                String sReply = Get(QWebApi.getBranchNodeApi(sQR));
                if (sReply.startsWith("OK")) {
                    Post(() -> callback.onSuccess(Utility.queryString(sReply, "node") + "&machid=" + Utility.queryString(sReply, "i")));
                    return;
                }
                // Otherwise the code is treated as a paper ticket's barcode.
                String sTicketInfo = Get(QWebApi.getTicketApi_barcode(sQR));
                if (!sTicketInfo.startsWith("OK")) {
                    Post(() -> callback.onFailed("ERUnable to process the given QR/Barcode!"));
                    return;
                }
                final int nSlot = GetFreeLot4NewTicket();
                // The slot is tested first in the message choice, so a full user who is also
                // signed out sees MSG_MAXTICKET.
                if (!IsUserLogin() || nSlot < 0) {
                    Post(() -> callback.onFailed("ER" + (nSlot < 0 ? MSG_MAXTICKET : MSG_SIGNIN)));
                    return;
                }
                QBranch branch = new QBranch();
                // The branch is built from the barcode reply, so the ticket gets that node's
                // address.
                ApplyNode(branch, sTicketInfo);
                QTicket ticket = new QTicket(Check(Get(QWebApi.getTicketApi_barcode2(branch, currentUser, sQR))));
                KeepTicket(nSlot, ticket, branch);
                // The result is "1" followed by the slot, so slot 1 gives "11".
                Post(() -> callback.onSuccess("1" + nSlot));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    // ############################################################
    //                      Feedback and comments
    // ############################################################

    public HashMap<Integer, FeedbackQuestion> getHtQosQuestion() {
        return htQosQuestion;
    }

    /**
     * Fetches the questions for a done ticket; the callback gets null when the branch asks none.
     */
    public void requestFeedbackQos(final QTicket ticket, final TicketCallback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Check(Get(QWebApi.getFeedbackApi(NodeOf(ticket), currentUser, ticket)));
                HashMap<Integer, FeedbackQuestion> questions = new HashMap<>();
                for (String row : Rows(sReply)) {
                    FeedbackQuestion question = new FeedbackQuestion(Utility.queryInt(row, "seq"));
                    // The sequence 0 row stores fields bn and tt as answers 0 and 1, under an
                    // empty question.
                    if (question.nTheSeq == 0) {
                        question._sQtn = new String[]{""};
                        question._sAns.put(0, new String[]{Utility.queryEncryptedString(row, "bn")});
                        question._sAns.put(1, new String[]{Utility.queryEncryptedString(row, "tt")});
                    } else {
                        question._nObjID = Utility.queryInt(row, "obj");
                        question._nQType = Utility.queryInt(row, "qt");
                        question._nBtnType = Utility.queryInt(row, "bt");
                        question._sQtn = new String[]{Utility.queryEncryptedString(row, "q")};
                        // na gives the number of answers, read as a0, a1 and so on. For example,
                        // na=3 reads a0 to a2.
                        for (int a = 0; a < Utility.queryInt(row, "na"); a++)
                            question._sAns.put(a, new String[]{Utility.queryEncryptedString(row, "a" + a)});
                    }
                    questions.put(question.nTheSeq, question);
                }
                // Replaced even when the callback then receives null.
                htQosQuestion = questions;
                // Fewer than two entries gives null. For example, a reply with only the sequence 0
                // row means there are no questions to ask.
                Post(() -> callback.onSuccess(questions.size() < 2 ? null : ticket));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    public void submitFeedback(final QTicket ticket, final String sFeedback, final Callback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                String sReply = Check(Get(QWebApi.getSubmitFeedbackApi(currentUser, ticket, NodeOf(ticket), sFeedback)));
                Post(() -> callback.onSuccess(sReply));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    public void SubmitComment(final QComment comment, final Callback callback) {
        executor.execute(new Job() {
            void work() throws Exception {
                // Each field is XTEA-encrypted and then form-encoded into the POST body.
                String sBody = new Uri.Builder()
                        .appendQueryParameter("n", new XTEA().encryptex(comment.getName()))
                        .appendQueryParameter("l", new XTEA().encryptex(comment.getEmail()))
                        .appendQueryParameter("h", new XTEA().encryptex(comment.getPhone()))
                        .appendQueryParameter("t", new XTEA().encryptex(comment.getTitle()))
                        .appendQueryParameter("c", new XTEA().encryptex(comment.getContent()))
                        .build().getEncodedQuery();
                // Sent to the support server directly, not through a QWebApi URL builder.
                String sUrl = QWebApi.connection_schema_https + "://" + QWebApi.server_support_ip + ":" + QWebApi.server_support_port + "/comment";
                String sReply = Check(Send(sUrl, sBody));
                Post(() -> callback.onSuccess(sReply));
            }

            void fail(String sMessage) {
                callback.onFailed(sMessage);
            }
        });
    }

    // ############################################################
    //                      Helpers
    // ############################################################

    /**
     * Background work whose failure (an exception or an error reply passed through Check) reaches
     * fail on the main thread.
     */
    private abstract class Job implements Runnable {
        abstract void work() throws Exception;

        abstract void fail(String sMessage);

        /**
         * A ReplyException carries the server's own text. Any other exception, from the network or
         * from parsing, is logged and replaced with ERR_CONNECT.
         */
        public void run() {
            try {
                work();
            } catch (ReplyException e) {
                // fail always runs on the main thread, whatever the failure.
                Post(() -> fail(e.getMessage()));
            } catch (Exception e) {
                Log.d(CLASS_NAME, e.toString());
                Post(() -> fail(ERR_CONNECT));
            }
        }
    }

    /**
     * A user request whose "OK" reply runs onOk, then hands the user back.
     */
    private class UserJob extends Job {
        private final String sUrl;
        private final QUser user;
        private final UserCallback callback;
        private final Runnable onOk;

        UserJob(String sUrl, QUser user, UserCallback callback, Runnable onOk) {
            this.sUrl = sUrl;
            this.user = user;
            this.callback = callback;
            this.onOk = onOk;
        }

        void work() throws Exception {
            // The reply is not read beyond the OK check; the user object passed in is the one
            // returned.
            Check(Get(sUrl));
            // onOk runs on the worker thread, before the callback is posted.
            if (onOk != null) onOk.run();
            Post(() -> callback.onSuccess(user));
        }

        void fail(String sMessage) {
            callback.onFailed(sMessage);
        }
    }

    /**
     * Reads (sAction null) or sets this user's like of the branch, with the branch's total.
     */
    private class LikeJob extends Job {
        private final QBranch branch;
        private final String sAction;
        private final BranchCallback callback;

        LikeJob(QBranch branch, String sAction, BranchCallback callback) {
            this.branch = branch;
            this.sAction = sAction;
            this.callback = callback;
        }

        void work() throws Exception {
            String sReply = Check(Get(sAction == null ? QWebApi.getBranchRatedInfo(currentUser, branch) : QWebApi.RatedBranch(currentUser, branch, sAction)));
            // r equal to 1 means this user likes the branch, and l is the branch's total like
            // count.
            branch.setILiked(Utility.queryInt(sReply, "r") == 1);
            branch.setTotalLiked(Utility.queryInt(sReply, "l"));
            // Like jobs always pass null for the service list.
            Post(() -> callback.onSuccess(branch, null));
        }

        void fail(String sMessage) {
            callback.onFailed(sMessage);
        }
    }

    private static class ReplyException extends Exception {
        ReplyException(String sReply) {
            super(sReply);
        }
    }

    private static String Check(String sReply) throws ReplyException {
        // For example, "OK&x=1" passes, while "ERxyz" throws with that text.
        if (!sReply.startsWith("OK")) throw new ReplyException(sReply);
        return sReply;
    }

    private void Post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static String Get(String sUrl) throws Exception {
        return Send(sUrl, null);
    }

    /**
     * GET, or POST of a form body when sBody is given; returns the reply's text.
     */
    private static String Send(String sUrl, String sBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
        try {
            // Allows 15 s to connect and 15 s per read. Exceeding either throws, which Job reports
            // as ERR_CONNECT.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (sBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(sBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // An HTTP error status of 400 or above makes getInputStream throw, so the body of that
            // error reply never reaches Check.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int n;
                while ((n = in.read(data)) > 0) buffer.write(data, 0, n);
                // Trimmed before the OK prefix test and the line split.
                return buffer.toString("UTF-8").trim();
            }
        } finally {
            // Disconnecting in finally releases the connection on every path, including a throw.
            conn.disconnect();
        }
    }

    /**
     * The records of a list reply: every line after the first.
     */
    private static ArrayList<String> Rows(String sReply) {
        ArrayList<String> rows = new ArrayList<>();
        String[] lines = sReply.split("\n");
        // Starts at 1 to skip the status line and drops blank lines. For example, "OK\na\n\nb"
        // gives [a, b].
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) rows.add(lines[i].trim());
        }
        return rows;
    }

    private int GetAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }

    /**
     * Points the web api at the kept country's branch and transaction servers; the https port is
     * the http port plus one.
     */
    private void ApplyServers() {
        QWebApi.server_allbranches_http = setting.getLastknown_server_allbranches();
        QWebApi.server_allbranches_https = HttpsOf(QWebApi.server_allbranches_http);
        QWebApi.server_trans_http = setting.getLastknown_server_trans();
        QWebApi.server_trans_https = HttpsOf(QWebApi.server_trans_http);
    }

    private static String HttpsOf(String sServer) {
        // For example, "host:8080" becomes "host:8081". A value with no number after its last
        // colon is returned unchanged.
        int nPos = sServer.lastIndexOf(':');
        try {
            return sServer.substring(0, nPos + 1) + (Integer.parseInt(sServer.substring(nPos + 1)) + 1);
        } catch (Exception e) {
            return sServer;
        }
    }

    /**
     * Reads the categories, the country's branches, their details and their status.
     */
    private void LoadBranches() throws Exception {
        String sCountry = GetCountryCode().toLowerCase();
        ArrayList<BranchCategory> listCategory = new ArrayList<>();
        // Every list reply must be OK, or the whole load fails and the old lists stay in place.
        for (String row : Rows(Check(Get(QWebApi.getCategory())))) {
            listCategory.add(new BranchCategory(Utility.queryInt(row, "i"), Utility.queryInt(row, "t"),
                    Utility.queryEncryptedString(row, "n"), Utility.queryString(row, "m")));
        }
        ArrayList<QBranch> list = new ArrayList<>();
        for (String row : Rows(Check(Get(QWebApi.getBranchListing(GetCountryCode()))))) {
            list.add(new QBranch(row, sCountry));
        }
        for (String row : Rows(Check(Get(QWebApi.getBranchListApi2())))) {
            for (QBranch branch : list) {
                // Each detail row goes to the first branch whose update accepts it. Rows no branch
                // accepts are dropped.
                if (branch.update(row, sCountry)) break;
            }
        }
        // Status is read before the swap, so screens never see the new list without status.
        LoadStatus(list);
        synchronized (this) {
            categories = listCategory;
            branches = list;
        }
    }

    private void LoadStatus(ArrayList<QBranch> list) throws Exception {
        Location location = GetLocation();
        for (String row : Rows(Check(Get(QWebApi.getBranchListStatus())))) {
            int nId = Utility.queryInt(row, "i");
            for (QBranch branch : list) {
                // No break, so every branch with that machine id gets the row, together with the
                // current location.
                if (branch.getMachineId() == nId) branch.updateStatus(row, location);
            }
        }
        // Set only after a full read, so a failed read leaves the cache stale and it is retried
        // next time.
        lLastStatus = System.currentTimeMillis();
    }

    /**
     * Fills the branch from a resolve reply: machine id, tag, node, and name and address where empty.
     */
    private static void ApplyNode(QBranch branch, String sReply) {
        // An existing machine id is kept. Tag, node and name are always overwritten, while the
        // address is filled only when empty.
        if (!branch.isMachineIdSet()) branch.setMachineId(Utility.queryInt(sReply, "i"));
        branch.setTagId(Utility.queryString(sReply, "tag"));
        branch.setNode(Utility.queryString(sReply, "node"));
        branch.setName(Utility.queryEncryptedString(sReply, "n"));
        if (branch.getAddress().isEmpty()) branch.setAddress(Utility.queryEncryptedString(sReply, "a"));
    }

    /**
     * The branch machine a ticket was issued by, as the web api needs it.
     */
    private static QBranch NodeOf(QTicket ticket) {
        // A temporary branch carrying the ticket's machine id, tag, node IP and HTTP port. The
        // HTTPS port is not copied.
        QBranch branch = new QBranch();
        branch.setMachineId(ticket.getBranchId());
        branch.setTagId(ticket.getTagId());
        branch.setNode_ip(ticket.getServerIP());
        branch.setNode_httpPort(ticket.getServerPortHttp());
        return branch;
    }

    private void KeepTicket(int nSlot, QTicket ticket, QBranch branch) {
        ticket.setBranchId(branch.getMachineId());
        ticket.setServerIP(branch.getNode_ip());
        ticket.setServerPortHttp(branch.getNode_PortHttp());
        ticket.setServerPortHttps(branch.getNode_PortHttps());
        // A tag already present in the ticket's reply wins over the branch's tag.
        if (ticket.getTagId().isEmpty()) ticket.setTagId(branch.getTagId());
        SaveTicket(nSlot, ticket);
    }

    private QBranch FindFavourite(QBranch branch) {
        for (QBranch favourite : favourites) {
            // Compares by machine id when the branch has one, otherwise by tag. A branch known
            // only by its tag therefore matches a favourite with the same tag.
            if (branch.isMachineIdSet() ? favourite.getMachineId() == branch.getMachineId()
                    : favourite.getTagId().compareTo(branch.getTagId()) == 0) return favourite;
        }
        return null;
    }

    /**
     * Favourites are kept one per line, in the record format the branch parsers read.
     */
    private void SaveFavourites() {
        StringBuilder sb = new StringBuilder();
        for (QBranch branch : favourites) {
            Location location = branch.getLocation();
            // A missing location is written as 0 for both coordinates. Text fields go through
            // ToWebData.
            sb.append("&i=").append(branch.getMachineId())
                    .append("&tag=").append(branch.getTagId())
                    .append("&n=").append(ToWebData(branch.getName()))
                    .append("&a=").append(ToWebData(branch.getAddress()))
                    .append("&d=").append(location == null ? 0 : location.getLatitude())
                    .append("&g=").append(location == null ? 0 : location.getLongitude())
                    .append("&c=").append(branch.getClientId())
                    .append("&r=").append(branch.getIndustry())
                    .append("&u=").append(ToWebData(branch.getWebsite()))
                    .append("\n");
        }
        // apply writes in the background, and the in-memory list is already current.
        prefs.edit().putString("favourites", sb.toString()).apply();
    }

    /**
     * The protocol's "_u_u" text: 4 hex digits per character, as Utility.webDataToUnicode reads it.
     */
    private static String ToWebData(String sText) {
        StringBuilder sb = new StringBuilder("_u_u");
        // For example, "Ab" gives "_u_u00410062", and an empty string gives just "_u_u".
        for (char c : sText.toCharArray()) sb.append(String.format("%04x", (int) c));
        return sb.toString();
    }

    private void Store(String sKey, Serializable obj) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
                // The whole object graph must be Serializable. Any failure is only logged, and the
                // previously stored value stays.
                out.writeObject(obj);
            }
            // NO_WRAP keeps the data on one line and must match the flag Load decodes with.
            prefs.edit().putString(sKey, Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            Log.d(CLASS_NAME, "Store " + sKey + " - " + e);
        }
    }

    private Object Load(String sKey) {
        String sData = prefs.getString(sKey, "");
        // A missing key returns null, as does any decode or class error, so callers fall back to
        // defaults.
        if (sData.isEmpty()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(sData, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            Log.d(CLASS_NAME, "Load " + sKey + " - " + e);
            return null;
        }
    }
}
