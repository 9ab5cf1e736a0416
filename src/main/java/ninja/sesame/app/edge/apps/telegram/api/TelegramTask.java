/*
 * Runs one request against a ClientSession as a queue of phases: connecting, authorizing the
 * session when it has no secret, refreshing the data-center list, then one API call whose reply
 * becomes the SessionResult value. execute takes phases from a deque one at a time. Each phase
 * either finishes, throws, or leaves an RpcError that the loop checks after the switch. A 303
 * error naming a target data center pushes a migration sequence onto the front of the queue and
 * retries the failed phase. Local variables carry the target id and the exported auth bytes
 * between phases. Any throwable ends the run and is stored as the result's error, and the
 * session's connection is closed when execute returns.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AppConstants;
import app.core.DebugLog;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import session.ClientSession;
import session.SessionException;
import session.SessionResult;
import crypto.CryptoUtil;

public class TelegramTask {
    /**
     * Steps that execute can run; the phases that read phaseParams list the index, type and
     * meaning each expects, and execute checks those before using them. Connect, RunAuth,
     * UpdateDCs, ExportAuth and ImportAuth take no parameters; the last two are queued only by
     * migration handling.
     */
    public enum TelegramPhase {
        Connect,
        RunAuth,
        UpdateDCs,
        ExportAuth,
        ImportAuth,

        // phase parameters:
        //  0: STRING = phoneNumber
        CheckPhone,

        // phase parameters:
        //  0: STRING = phoneNumber
        //  1: BOOL = useTelegramApp
        SendCode,

        // phase parameters:
        //  0: STRING = phoneNumber
        //  1: STRING = phoneCodeHash
        //  2: STRING = phoneCode
        SignIn,

        // phase parameters:
        //  0: INT = offset
        //  1: INT = maxId
        //  2: INT = limit
        GetDialogs,

        // phase parameters:
        //  0: Obj = fileLocation
        GetFile,

        // phase parameters:
        //  0: STRING = md5Hash
        GetContacts,
    }   // end enum: TelegramPhase
    /**
     * Ready-made phase lists for execute. Each starts with Connect then RunAuth, because a request
     * needs a socket and a session secret first. All but initPhases then run UpdateDCs before
     * their single request phase, so session.dcId and session.dataCenters are current when a
     * migrate error needs a target data center.
     */
    public static TelegramPhase initPhases[] = {
            TelegramPhase.Connect,
            TelegramPhase.RunAuth,
    };
    public static TelegramPhase checkPhonePhases[] = {
            TelegramPhase.Connect,
            TelegramPhase.RunAuth,
            TelegramPhase.UpdateDCs,
            TelegramPhase.CheckPhone,
    };
    public static TelegramPhase sendCodePhases[] = {
            TelegramPhase.Connect,

            TelegramPhase.RunAuth,
            TelegramPhase.UpdateDCs,
            TelegramPhase.SendCode,
    };
    public static TelegramPhase signInPhases[] = {
            TelegramPhase.Connect,
            TelegramPhase.RunAuth,
            TelegramPhase.UpdateDCs,
            TelegramPhase.SignIn,
    };
    public static TelegramPhase getDialogsPhases[] = {
            TelegramPhase.Connect,
            TelegramPhase.RunAuth,
            TelegramPhase.UpdateDCs,
            TelegramPhase.GetDialogs,
    };
    public static TelegramPhase getContactsPhases[] = {
            TelegramPhase.Connect,
            TelegramPhase.RunAuth,
            TelegramPhase.UpdateDCs,
            TelegramPhase.GetContacts,
    };
    public static TelegramPhase getFilePhases[] = {
            TelegramPhase.Connect,
            TelegramPhase.RunAuth,
            TelegramPhase.UpdateDCs,
            TelegramPhase.GetFile,
    };

    /**
     * Pulls the data-center number out of an error message, for example "PHONE_MIGRATE_4" gives 4
     * and "FLOOD_WAIT_30" gives -1 because no MIGRATE part matches. A null errorMessage or a digit
     * run too long for an int throws inside the try, gets logged, and also yields -1, so callers
     * only need to test for -1.
     */
    private static int parseMigrateTarget(TL.RpcError err) {
        try {
            Pattern migrateCodePattern = Pattern.compile("(FILE|PHONE|NETWORK|USER)+_MIGRATE_([0-9]+)");
            Matcher m = migrateCodePattern.matcher(err.errorMessage);
            if (m.find()) {
                return Integer.parseInt(m.group(2));
            }
        } catch(Throwable e) {
            DebugLog.logStackTrace("TG_Task", e);
        }
        return -1;
    }

    /**
     * Returns the id only for the two self-user types; any other user type, or null (instanceof is
     * false for null), gives -1, which the sign-in and import phases treat as failure.
     */
    private static int getUserId(TL.User user) {
        if (user instanceof TL.UserSelfAlt) {
            return ((TL.UserSelfAlt) user).userId;
        }
        else if (user instanceof TL.UserSelf) {
            return ((TL.UserSelf) user).userId;
        }
        return -1;
    }

    /**
     * True only when a reply exists and its body is an RpcError. Each phase tests this before its
     * null check, so a reply carrying an error is kept for migration handling rather than thrown.
     */
    private static boolean isErrorResult(PromisedResult pr) {
        return ((pr != null) && (pr.response != null) && (pr.response.body instanceof TL.RpcError));
    }

    /**
     * phaseParams is shared by every phase in the run, so a phase list should hold at most one
     * phase that reads parameters. Errors are never thrown to the caller; they come back in
     * result.error, and a phase that succeeds sets result.value.
     */
    public static SessionResult execute(ClientSession session, TelegramPhase[] phases, Object... phaseParams) {
        SessionResult result = new SessionResult();
        try {
            // The phases are copied into a deque so migration can push extra steps onto its front
            // with offerFirst without touching the caller's array. An empty array makes phase
            // null, and the switch on null throws a NullPointerException that ends up in
            // result.error.
            ArrayDeque<TelegramPhase> phaseQueue = new ArrayDeque<>(Arrays.asList(phases));
            TelegramPhase phase = phaseQueue.poll();

            boolean iterDone = false;
            TL.RpcError err = null;

            // Stays -1 until a migrate error names a target; Connect, ExportAuth and ImportAuth
            // read it on later turns of the loop.
            int migrate_targetDcId = -1;
            byte[] migrate_importBytes = null;

            // Caps the loop at 20 phases, counting migration retries. When it runs out, the loop
            // stops, any queued phases are left unrun, and the result is returned without an
            // error.
            int safetyLatch = 20;
            while (!iterDone && (safetyLatch-- > 0)) {
                switch (phase) {
                    case Connect:
                        err = null;
                        // After a migrate error, the queued Connect moves the session to the
                        // target data center before connecting, so the retried request reaches
                        // that server.
                        if (migrate_targetDcId != -1 && migrate_targetDcId != session.dcId) {
                            DataCenter dc = session.dataCenters.get(migrate_targetDcId);
                            if (dc == null) {
                                throw new SessionException("cannot migrate to %d; no known DataCenter", migrate_targetDcId);
                            }
                            session.switchDataCenter(dc);
                        }
                        // The socket is only replaced when it isn't already open to the session's
                        // current host and port. A new pump comes with each new connection, so
                        // later exchanges use it.
                        if (!TelegramConnection.isConnectedTo(session.connection, session.host, session.port)) {
                            TelegramConnection.closeQuietly(session.connection);
                            session.connection = TelegramConnection.connect(session.host, session.port);
                            session.pump = new TelegramPump();
                        }
                        break;

                    case UpdateDCs: {
                        err = null;

                        TL.HelpGetConfig getConfig = new TL.HelpGetConfig();
                        // getConfig is wrapped in InitConnection, itself wrapped in InvokeWithLayer,
                        // so the reply for the inner request must be picked out by findByRequest
                        // rather than taken from the outer exchange.
                        TL.InitConnection init = new TL.InitConnection(
                                98550,
                                AppConstants.DeviceInfo.deviceModel,
                                AppConstants.DeviceInfo.apiLevel,
                                "sesame-3.7.0",
                                AppConstants.DeviceInfo.language,
                                getConfig);
                        TL.InvokeWithLayer initOrig = new TL.InvokeWithLayer(23, init);
                        // The exchange may return several results; findByRequest picks the one
                        // answering getConfig.
                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, initOrig), getConfig);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to get Config from server")
                                    .withDetail(pr);
                        }

                        TL.DcOption[] dcOptions = null;
                        int dcId = -1;
                        // The reply may come as either config type; both give the option list and
                        // this server's data-center id. Any other body leaves dcOptions null, and
                        // the check below then throws.
                        if (pr.response.body instanceof TL.ConfigSmall) {
                            dcOptions = ((TL.ConfigSmall) pr.response.body).dcOptions;
                            dcId = ((TL.ConfigSmall) pr.response.body).thisDc;
                        }
                        else if (pr.response.body instanceof TL.Config) {
                            dcOptions = ((TL.Config) pr.response.body).dcOptions;
                            dcId = ((TL.Config) pr.response.body).thisDc;
                        }
                        // session.dcId is set before the null check, so a reply of another type
                        // leaves it at -1 when the exception is thrown.
                        session.dcId = dcId;

                        if (dcOptions == null) {
                            throw new SessionException("unable to get DataCenter options from server")
                                    .withDetail(pr);
                        }

                        Map<Integer, DataCenter> dcs = new TreeMap<>();
                        for (int i=0; i < dcOptions.length; i++) {
                            TL.DcOption o = dcOptions[i];
                            // An existing DataCenter object is reused so its stored state survives
                            // the refresh, while host and port are always taken from the new
                            // option. The entry for the session's own data center also receives
                            // the session's user id as keyId and its secret, lastUpdate and
                            // serverTime. Migration later reads keyId to tell whether a target
                            // already holds an authorization.
                            DataCenter dc = session.dataCenters.get(o.id);
                            if (dc == null) {
                                dc = new DataCenter(o.id, o.ip, o.port);
                            }
                            dc.host = o.ip;
                            dc.port = o.port;
                            if (dc.dcId == session.dcId) {
                                dc.keyId = session.userId;
                                dc.secretHash = CryptoUtil.hashSecret(dc.secret = session.secret);
                                dc.lastUpdate = session.lastUpdate;
                                dc.serverTime = session.serverTime;
                            }
                            // If two options share an id, the later one replaces the earlier one
                            // in the map.
                            dcs.put(dc.dcId, dc);
                        }
                        // The session map is replaced wholesale, so data centers missing from this
                        // config are dropped.
                        session.dataCenters.clear();
                        session.dataCenters.putAll(dcs);
                        break;
                    }   // end case: UpdateDCs

                    case RunAuth: {
                        err = null;
                        // Authorization only runs when there is no secret yet. If the resulting
                        // dcId is already known, that data center is made current.
                        if (session.secret == null) {
                            SessionAuthenticator.authorize(session);
                            if (session.dataCenters.containsKey(session.dcId)) {
                                session.useDataCenter(session.dataCenters.get(session.dcId));
                            }
                        }
                        break;
                    }   // end case: RunAuth

                    case CheckPhone: {
                        err = null;
                        if (phaseParams == null || phaseParams.length != 1 || !(phaseParams[0] instanceof String)) {
                            throw new IllegalArgumentException("expecting args=[phoneNumber], got "+Arrays.toString(phaseParams));
                        }
                        String phoneNumber = (String) phaseParams[0];

                        TL.AuthCheckPhone checkPhone = new TL.AuthCheckPhone(phoneNumber);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, checkPhone), checkPhone);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to get CheckedPhone status from server")
                                    .withDetail(pr);
                        }
                        // The cast assumes a successful reply is an AuthCheckedPhone; any other
                        // body type throws ClassCastException, which is caught below.
                        result.value = (TL.AuthCheckedPhone) pr.response.body;
                        break;
                    }   // end case: CheckPhone

                    case SendCode: {
                        err = null;
                        if (phaseParams == null || phaseParams.length != 2 ||
                                !(phaseParams[0] instanceof String) || !(phaseParams[1] instanceof Boolean)) {
                            throw new IllegalArgumentException("expecting args=[phoneNumber, useTelegramApp], got "+Arrays.toString(phaseParams));
                        }
                        String phoneNumber = (String) phaseParams[0];
                        boolean useTelegramApp = (boolean) phaseParams[1];

                        // The boolean only picks between these two code-type values sent with the
                        // request.
                        int codeType = useTelegramApp ? 5 : 0;
                        TL.AuthSendCode sendCode = new TL.AuthSendCode(phoneNumber, codeType,
                                98550, "YOUR_API_HASH",
                                AppConstants.DeviceInfo.language);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, sendCode), sendCode);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to send code to phone")
                                    .withDetail(phaseParams)
                                    .withDetail(pr);
                        }
                        result.value = (TL.AuthSentCodeBase) pr.response.body;
                        break;
                    }   // end case: SendCode

                    case SignIn: {
                        err = null;
                        if (phaseParams == null || phaseParams.length != 3 ||
                                !(phaseParams[0] instanceof String) || !(phaseParams[1] instanceof String) ||
                                !(phaseParams[2] instanceof String)) {
                            throw new IllegalArgumentException("expecting args=[phoneNumber, phoneCodeHash, phoneCode], got "+Arrays.toString(phaseParams));
                        }
                        String phoneNumber = (String) phaseParams[0];
                        String phoneCodeHash = (String) phaseParams[1];
                        String phoneCode = (String) phaseParams[2];

                        TL.AuthSignIn signIn = new TL.AuthSignIn(phoneNumber, phoneCodeHash, phoneCode);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, signIn), signIn);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to sign in")
                                    .withDetail(phaseParams)
                                    .withDetail(pr);
                        }

                        // result.value is set before the user id is checked, so a failed check
                        // leaves the user in the result next to the error. A successful sign-in
                        // stores the id on the session; migration uses it to decide whether auth
                        // must be exported.
                        TL.AuthAuthorization auth = (TL.AuthAuthorization) pr.response.body;
                        result.value = auth.user;
                        int userId = getUserId(auth.user);
                        if (userId == -1) {
                            throw new SessionException("failed to get user data from signIn")
                                    .withDetail(pr);
                        }

                        session.userId = userId;
                        break;
                    }   // end case: SignIn

                    // Runs on the current data center, which is still the old server because it is
                    // queued ahead of Connect. It exports an authorization for the migration
                    // target, keeps its bytes for ImportAuth, then moves the session to the target
                    // so the next Connect opens a socket there.
                    case ExportAuth: {
                        err = null;
                        if (migrate_targetDcId == -1) {
                            throw new SessionException("running exportAuth, but migrate_targetDcId == %d; skipping phase", migrate_targetDcId);
                        }

                        TL.AuthExportAuthorization exportAuth = new TL.AuthExportAuthorization(migrate_targetDcId);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, exportAuth), exportAuth);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to get Auth_ExportedAuthorization from server")
                                    .withDetail(pr);
                        }

                        TL.AuthExportedAuthorization exportedAuthorization = (TL.AuthExportedAuthorization) pr.response.body;
                        migrate_importBytes = exportedAuthorization.bytes;

                        if (session.dcId != migrate_targetDcId) {
                            DataCenter dc = session.dataCenters.get(migrate_targetDcId);
                            if (dc == null) {
                                throw new SessionException("cannot migrate to %d; no known DataCenter", migrate_targetDcId);
                            }
                            session.switchDataCenter(dc);
                        }
                        break;
                    }   // end case: ExportAuth

                    case ImportAuth: {
                        err = null;
                        if (migrate_targetDcId == -1 || migrate_importBytes == null) {
                            throw new SessionException("running importAuth, but migrate_importBytes == %s; skipping phase", migrate_importBytes);
                        }

                        // Presents the exported bytes on the target data center, which by now is
                        // connected and authorized through the queued Connect and RunAuth. The
                        // returned user id then replaces session.userId.
                        TL.AuthImportAuthorization importAuth = new TL.AuthImportAuthorization(session.userId, migrate_importBytes);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, importAuth), importAuth);
                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("importAuth method failed to generate user auth response")
                                    .withDetail(pr);
                        }

                        TL.AuthAuthorization importAuthAuthz = (TL.AuthAuthorization) pr.response.body;
                        int userId = getUserId(importAuthAuthz.user);
                        if (userId == -1) {
                            throw new SessionException("failed to get user data from signIn")
                                    .withDetail(pr);
                        }
                        session.userId = userId;
                        // Makes the session's current data center the active one again after
                        // import; the lookup uses the dcId set by the preceding UpdateDCs.
                        session.useDataCenter(session.dataCenters.get(session.dcId));
                        break;
                    }   // end case: ImportAuth

                    case GetDialogs: {
                        err = null;
                        if (phaseParams == null || phaseParams.length != 3 ||
                                !(phaseParams[0] instanceof Integer) || !(phaseParams[1] instanceof Integer) ||
                                !(phaseParams[2] instanceof Integer)) {
                            throw new IllegalArgumentException("expecting args=[offset, maxId, limit], got "+Arrays.toString(phaseParams));
                        }
                        int offset = (Integer) phaseParams[0];
                        int maxId = (Integer) phaseParams[1];
                        int limit = (Integer) phaseParams[2];

                        TL.MessagesGetDialogs dialogs = new TL.MessagesGetDialogs(offset, maxId, limit);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, dialogs), dialogs);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to get MessageDialogs")
                                    .withDetail(pr);
                        }

                        result.value = (TL.Dialogs) pr.response.body;
                        break;
                    }   // end case: GetDialogs

                    case GetContacts: {
                        err = null;
                        // The hash must be exactly 32 characters long; any other length is
                        // rejected before a request is sent.
                        if (phaseParams == null || phaseParams.length != 1 ||
                                !(phaseParams[0] instanceof String) ||
                                ((String)phaseParams[0]).length() != 32) {
                            throw new IllegalArgumentException("expecting args=[md5Hash (len=32)], got "+Arrays.toString(phaseParams));
                        }
                        String md5Hash = (String) phaseParams[0];

                        TL.ContactsGetContacts getContacts = new TL.ContactsGetContacts(md5Hash);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, getContacts), getContacts);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to get ContactsContacts from server")
                                    .withDetail(pr);
                        }

                        result.value = (TL.ContactsContactsBase) pr.response.body;
                        break;
                    }   // end case: GetContacts

                    case GetFile: {
                        // Unlike the other request phases, this one doesn't clear err first. The
                        // value left in it by an earlier phase is null anyway, since Connect
                        // clears it after a migrate error and a non-migrate error throws.
                        if (phaseParams == null || phaseParams.length != 1 || !(phaseParams[0] instanceof TL.FileLocation)) {
                            throw new IllegalArgumentException("expecting args=[FileLocation], got "+Arrays.toString(phaseParams));
                        }
                        TL.FileLocation fl = (TL.FileLocation) phaseParams[0];
                        // Only volumeId, localId and secret are copied from the FileLocation into
                        // the request location.
                        TL.InputFileLocation ifl = new TL.InputFileLocation(fl.volumeId, fl.localId, fl.secret);
                        TL.UploadGetFile uploadGetFile = new TL.UploadGetFile(ifl, 0, 0x00400000);

                        PromisedResult pr = TelegramPump.findByRequest(session.pump.exchange(session, uploadGetFile), uploadGetFile);

                        if (isErrorResult(pr)) {
                            err = (TL.RpcError) pr.response.body;
                            break;
                        }
                        else if ((pr == null) || (pr.response == null)) {
                            throw new SessionException("unable to get Upload_File from server")
                                    .withDetail(pr);
                        }

                        result.value = (TL.UploadFile) pr.response.body;
                        break;
                    }   // end case: GetFile
                }   // end switch (phase)

                // if an error was provided by upstream, handle it here...
                if (err != null) {
                    // Parsed for every error, but it only leads to migration when errorCode is
                    // also 303. Any other error, including a 303 without a readable target, falls
                    // through to the exception below.
                    int new_targetDcId = parseMigrateTarget(err);
                    if ((err.errorCode == 303) && (new_targetDcId != -1)) {
                        DataCenter dc = session.dataCenters.get(new_targetDcId);
                        // The target must already be in session.dataCenters, which UpdateDCs fills
                        // in; otherwise migration is impossible and the run ends.
                        if (dc == null) {
                            throw new SessionException("cannot migrate to %d; no known DataCenter", new_targetDcId);
                        }

                        // queue ExportAuth (if needed), Connect, RunAuth, UpdateDCs, ImportAuth (if needed),
                        //  then the failed phase again; then set migrate_targetDcId
                        boolean doMgAuth = (session.userId != -1) && (dc.keyId == -1);

                        // Pushes are done in reverse, since offerFirst puts each at the head. With
                        // auth needed, the queue starts ExportAuth, Connect, RunAuth, UpdateDCs,
                        // ImportAuth, then the failed phase; without it, the auth steps are left
                        // out.
                        phaseQueue.offerFirst(phase);
                        if (doMgAuth) {
                            phaseQueue.offerFirst(TelegramPhase.ImportAuth);
                        }
                        phaseQueue.offerFirst(TelegramPhase.UpdateDCs);
                        phaseQueue.offerFirst(TelegramPhase.RunAuth);
                        phaseQueue.offerFirst(TelegramPhase.Connect);
                        if (doMgAuth) {
                            phaseQueue.offerFirst(TelegramPhase.ExportAuth);
                        }

                        // Set after queuing but before the next poll, so ExportAuth and Connect
                        // already see the target. Example: error 303 "FILE_MIGRATE_2" makes the
                        // target 2.
                        migrate_targetDcId = new_targetDcId;
                    }
                    else {
                        throw new SessionException("failed phase=%s with non-migrate error: %s: %d: %s", phase, err, err.errorCode, err.errorMessage)
                                .withDetail(err)
                                .withDetail("migrate_targetDcId=" + migrate_targetDcId)
                                .withDetail("currentDc="+session.dcId+"("+session.host+":"+session.port+")");
                    }
                }   // end if (err != null)

                // A null poll means the queue is empty, which ends the loop normally with the last
                // request's value in result.
                phase = phaseQueue.poll();
                iterDone = (phase == null);
            }   // end while (!iterDone)
        }
        catch(Throwable e) {
            String msg = e.getMessage();
            // Messages containing FLOOD_WAIT are logged as one line without a stack trace; every
            // other failure logs its full trace. Both kinds end up in result.error.
            if (msg != null && msg.contains("FLOOD_WAIT")) {
                DebugLog.logError("TG_Task", msg);
            }
            else {
                DebugLog.logStackTrace("TG_Task", e);
            }
            result.error = e;
        }
        finally {
            // The connection is closed after every run, whether it succeeded or failed. The null
            // check guards against a null session, which has already failed with an exception
            // inside the try.
            if (session != null) {
                TelegramConnection.closeQuietly(session.connection);
            }
        }
        return result;
    }   // end method: execute()
}
