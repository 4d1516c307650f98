/*
 * Drives two eID flows on top of ReadCardBase through one shared instance. readWebEc checks the
 * display text and builds a colon-separated request packet. On a worker thread it then resolves
 * the server host and calls performWebEc, which encrypts the packet, exchanges it with the server
 * in numbered chunks and opens a wallet app through a view intent; a main-looper Handler then
 * polls a query endpoint until a result arrives or the poll budget runs out. startEidSign follows
 * the same start path into performEidSign, which gets environment info from TeIDSignEngine,
 * exchanges it encrypted and signs the server reply. Failures go through reportFailure, which also
 * sends a report, or in a few places straight to onFailed.
 */
package com.veltefen.idocr.ecert;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import cn.eid.mobile.opensdk.openapi.TeIDSignEngine;
import cn.eid.mobile.opensdk.openapi.req.ReqParams;
import cn.eid.mobile.opensdk.openapi.resp.StringResult;
import cn.eid.mobile.opensdk.openapi.resp.TeIDResultCode;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.jni.EIDReadCardJNI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class EcReader extends ReadCardBase {
    /**
     * wallet的调起 url
     */
    public String walletReadUrl = "wallet://com.huawei.wallet/openwallet?action=com.huawei.wallet.action.geteidcode&request=";
    /**
     * Signing counterpart of walletReadUrl; launchWallet appends the msg from a successful sign
     * poll to it as is, without encoding.
     */
    public String walletSignUrl = "wallet://com.huawei.wallet/openwallet?action=com.huawei.wallet.action.eidsign&sign=";

    /**
     * Serial number of the current web EC request: a 32-character hex UUID without dashes, set in
     * performWebEc and sent as serialNumber on each poll. A new request replaces it.
     */
    public String ecUuid = "";

    public static EcReader instance;

    /**
     * Port of the result query service on the resolved server IP; only queryResult uses it.
     */
    public int port = 10999;

    /**
     * Set by getEidReqPacket and used by getSignPacket, so in a signing flow getEidReqPacket must
     * run first.
     */
    public TeIDSignEngine signEngine;

    /**
     * The packet and display text of the latest request are written on the caller's thread and
     * read by the worker thread, so a second start can replace them before the first worker reads
     * them.
     */
    public String requestPacket;

    public String displayData;

    /**
     * Holds the msg from a successful sign poll; the MESSAGE_SIGN_URL handler appends it to
     * walletSignUrl.
     */
    public String receivedData = "";
    /**
     * Flow tag sent with each ReportManager report: "3" for the web EC read and "4" for eID
     * signing. It holds whichever flow started last.
     */
    public String readType;

    /**
     * Created lazily; the second null check under the class lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static EcReader getInstance() {
        if (instance == null) {
            synchronized (EcReader.class) {
                if (instance == null) {
                    instance = new EcReader();
                }
            }
        }
        return instance;
    }

    /**
     * Local time as 14 digits, yyyyMMddHHmmss; a new formatter on each call means threads share no
     * formatter state.
     */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Pads to at least two digits: 3 gives "03", 12 gives "12", and 123 stays "123". It numbers
     * the chunk requests.
     */
    public static String formatTwoDigits(int in) {
        DecimalFormat df = new DecimalFormat("00");
        return df.format(in);
    }

    /**
     * Starts a web EC read without a request time, which in performWebEc leads to sign polling
     * before EC polling.
     */
    public void startWebEcRead(String cid, String dataTobeDisplay) {
        readWebEc(cid, dataTobeDisplay, null);
    }

    public void readWebEc(String cid, String dataTobeDisplay, String reqTime) {
        try {
            Logger.log("readWebEC  sequenceId=" + cid + "     dataToBeDisplayed=" + dataTobeDisplay, Logger.LEVEL_DEBUG);
            Logger.log("   厂商   " + Build.MANUFACTURER, Logger.LEVEL_INFO);


            // Clears the abort flag and the last result of any previous read before this read is
            // marked in progress.
            SdkConfig.readAborted = false;
            SdkConfig.lastResult = null;
            SdkConfig.readInProgress = true;
            readType = "3";
            if (SdkConfig.isReady()) {
                // The display text must be 1 to 140 characters: empty text fails with -13008 and
                // longer text with -13009, and in neither case is onStart called.
                if (TextUtils.isEmpty(dataTobeDisplay)) {
                    reportFailure(-13008);
                } else if (dataTobeDisplay.length() > 140) {
                    reportFailure(-13009);
                } else {
                    onStart();
                    Logger.log("  readWEBECImpl   读卡开始  ", Logger.LEVEL_DEBUG);
                    displayData = dataTobeDisplay;
                    requestPacket = buildRequestPacket(cid, dataTobeDisplay, reqTime);
                    // A missing session fails through onFailed directly, so unlike reportFailure
                    // no ReportManager report is sent.
                    SdkConfig.sessionId = SessionProvider.getSessionId();
                    if (TextUtils.isEmpty(SdkConfig.sessionId)) {
                        onFailed(-13002);
                        return;
                    }
                    // The DNS lookup and the blocking exchanges run on a worker thread, because
                    // Android forbids network access on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The resolved IP is cached in SdkConfig and looked up only while it
                            // is empty; a failed lookup resets it to null, so the next read tries
                            // again.
                            if (TextUtils.isEmpty(SdkConfig.resolvedIp)) {
                                try {
                                    SdkConfig.resolvedIp = InetAddress.getByName(SdkConfig.serverHost).getHostAddress();
                                    SdkConfig.errorCode = 0;
                                } catch (UnknownHostException e) {
                                    SdkConfig.errorCode = -13009;
                                    Logger.logError(e);
                                    SdkConfig.resolvedIp = null;
                                    EcReader.this.onFailed(SdkConfig.errorCode);
                                    return;
                                }
                            }
                            // The padding length is 32 minus the prefix length; for example, a
                            // 10-character prefix asks for 22 more characters.
                            String requestId = SdkConfig.sessionPrefix + HexUtils.padding(32 - SdkConfig.sessionPrefix.length());
                            performWebEc(SdkConfig.appId, SdkConfig.sessionId, requestId, requestPacket, displayData, reqTime);
                        }
                    }).start();

                }
            } else {
                reportFailure(SdkConfig.errorCode);
            }
        } catch (SecurityException securityException) {
            reportFailure(-13002);
            Logger.logError(securityException);
        } catch (Exception e2) {
            reportFailure(-53001);
            Logger.logError(e2);
        }
    }

    /**
     * Builds timestamp:id:appId:text:123, where id is cid or, when cid is empty, a random
     * 32-character hex UUID without dashes. For example, cid "abc", appId "app" and text "hi" give
     * the 14-digit timestamp followed by ":abc:app:hi:123".
     */
    public static String buildRequestPacket(String cid, String dataTobeDisplay, String reqTime) {
        return TextUtils.isEmpty(cid) ? currentTimestamp() + ":" + UUID.randomUUID().toString().replace("-", "") + ":" + SdkConfig.appId + ":" + dataTobeDisplay + ":" + 123
                : currentTimestamp() + ":" + cid + ":" + SdkConfig.appId + ":" + dataTobeDisplay + ":" + 123;
    }

    /**
     * Signs the decrypted server reply with signEngine. Any result other than RC_00 logs the
     * engine's last error and returns an empty string, which performEidSign turns into -33004.
     */
    public final String getSignPacket(String accessSignInfo) {
        String eidSignPacket = "";
        StringResult stringResult = new StringResult();
        long result = signEngine.eID_PerformSign(accessSignInfo, stringResult);
        if (TeIDResultCode.RC_00.getIndex() == result) {
            eidSignPacket = stringResult.data;
        } else {
            Logger.log("getSignPacketError" + signEngine.eID_GetLastError(), Logger.LEVEL_INFO);
        }

        return eidSignPacket;
    }

    /**
     * Same start path as readWebEc but for signing, with readType "4". The 1 to 140 character
     * limit applies to dataTobeSigned, which also becomes displayData, and the caller's
     * dataTobeDisplay goes into performEidSign's appPackage parameter.
     */
    public void startEidSign(String cid, String dataTobeSigned, String ecUUID, String oid, String dataTobeDisplay) {
        try{
            SdkConfig.readAborted = false;
            SdkConfig.lastResult = null;

            readType = "4";
            if (SdkConfig.isReady()) {
                if (TextUtils.isEmpty(dataTobeSigned)) {
                    reportFailure(-13008);
                } else if (dataTobeSigned.length() > 140) {
                    reportFailure(-13009);
                } else {
                    onStart();
                    Logger.log("  readeIDSign   读卡开始  ", Logger.LEVEL_DEBUG);
                    displayData = dataTobeSigned;
                    requestPacket = buildRequestPacket(cid, dataTobeSigned, null);
                    SdkConfig.sessionId = SessionProvider.getSessionId();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(SdkConfig.resolvedIp)) {
                                try {
                                    SdkConfig.resolvedIp = InetAddress.getByName(SdkConfig.serverHost).getHostAddress();
                                    SdkConfig.errorCode = 0;
                                } catch (Exception e) {
                                    SdkConfig.errorCode = -13009;
                                    Logger.logError(e);
                                    SdkConfig.resolvedIp = null;
                                    EcReader.this.onFailed(SdkConfig.errorCode);
                                    return;
                                }
                            }
                            String requestId = SdkConfig.sessionPrefix + HexUtils.padding(32 - SdkConfig.sessionPrefix.length());
                            performEidSign(SdkConfig.appId, SdkConfig.sessionId, requestId, requestPacket, displayData, ecUUID, oid, dataTobeDisplay);
                        }
                    }).start();

                }
            } else {
                reportFailure(SdkConfig.errorCode);
            }
        } catch (SecurityException securityException) {
            reportFailure(-13002);
            Logger.logError(securityException);
        } catch (Exception e2) {
            reportFailure(-53001);
            Logger.logError(e2);
        }
    }

    public final void performWebEc(String appId, String sessionId, String requestId, String sendPkg, String dataTobeDisplay, String reqTime) {
        try {
            Logger.log("web EC   cid=" + appId + "   reqid=" + sessionId + "   seid=" + requestId + "   dataToBeDisplayed=" + dataTobeDisplay + "    dataToSign=" + sendPkg, Logger.LEVEL_INFO);
            // checkStatus and submit both return 0 on success; any other value is reported as the
            // failure code itself.
            int idocrStatus = ReportManager.getInstance().checkStatus();
            if (idocrStatus != 0) {
                reportFailure(idocrStatus);
                return;
            }
            // The submit tag "23" marks the web EC flow; performEidSign uses "42".
            int submitRet = ReportManager.getInstance().submit(appId, sessionId, requestId, System.currentTimeMillis(), "23");
            if (submitRet != 0)
                reportFailure(submitRet);
            else {
                // Poll budgets restart with each request, so the handler allows 20 EC polls and 10
                // sign polls per request.
                ecQueryCount = 0;
                signQueryCount = 0;
                String uuid = UUID.randomUUID().toString().replace("-", "");
                ecUuid = uuid;
                String unencStr;
                Logger.log("    ecUUID+dataToSign++dataToBeDisplayed   " + uuid + ";" + sendPkg + ";" + dataTobeDisplay, Logger.LEVEL_INFO);
                Logger.log("str2HexStr   3   " + HexUtils.textToHex(uuid + ";" + sendPkg + ";" + dataTobeDisplay), Logger.LEVEL_INFO);
                // The plaintext is uuid;packet;text, and ";reqTime" is appended only when a
                // request time was given.
                if (TextUtils.isEmpty(reqTime))
                    unencStr = uuid + ";" + sendPkg + ";" + dataTobeDisplay;
                else
                    unencStr = uuid + ";" + sendPkg + ";" + dataTobeDisplay + ";" + reqTime;
                // The plaintext's hex is encrypted with mode 1 and SdkConfig.encryptKey,
                // hex-encoded again and sent in a single exchange.
                String result = EIDReadCardJNI.getInstance().encryptJNI(
                        HexUtils.textToHex(unencStr), 1, SdkConfig.encryptKey);


                Logger.log("web EC    encryptStr=" + result, Logger.LEVEL_INFO);
                String response = ReportManager.getInstance().exchange(HexUtils.encodeHex(result));

                Logger.log("web EC    result=" + response, Logger.LEVEL_INFO);

                // The reply is decrypted to bytes, turned into hex and then back into text. A
                // success reply is "000000", then a two-digit chunk count, then the total data
                // length.
                byte[] decrypted = EIDReadCardJNI.getInstance().SM4DecryptJNI(response, 0);
                Logger.log(" bbf " + decrypted.length, Logger.LEVEL_INFO);
                result = HexUtils.bytesToHex(decrypted);
                Logger.log(" readWEBECFun 业务数据解密   resultStrF  " + result, Logger.LEVEL_INFO);
                result = HexUtils.hexToText(result);

                Logger.log(" resultStrF resultStrF=" + result, Logger.LEVEL_INFO);

                int getNum;
                int dataLen;
                StringBuilder receiveData = new StringBuilder();
                // Header example: "00000003120" gives getNum 3 and dataLen 120, so chunks 01, 02
                // and 03 are fetched and must add up to 120 characters. A header shorter than 8
                // characters makes substring throw, which ends in -53001.
                if (!TextUtils.isEmpty(result) && result.startsWith("000000") && result.length() > 6) {
                    Logger.log("web EC   resultStrF= " + result, Logger.LEVEL_INFO);
                    getNum = Integer.parseInt(result.substring(6, 8));
                    dataLen = Integer.parseInt(result.substring(8));
                    Logger.log("web EC   getNum = " + getNum + "   dataLen = " + dataLen, Logger.LEVEL_INFO);
                    int i = 1;
                    while (i <= getNum) {
                        // Each chunk is requested as "FFFFFF" plus its two-digit number, such as
                        // "FFFFFF02" for the second, and its reply is decrypted as UTF-8.
                        result = ReportManager.getInstance().exchange(HexUtils.encodeHex("FFFFFF" + formatTwoDigits(i)));
                        Logger.log(" 解密完数据  1 " + result, Logger.LEVEL_INFO);
                        decrypted = EIDReadCardJNI.getInstance().SM4DecryptJNI(result, 0);
                        Logger.log(" 解密完数据  2 " + decrypted.length, Logger.LEVEL_INFO);

                        result = new String(decrypted, "UTF-8");
                        Logger.log(" 解密完数据  3 " + result, Logger.LEVEL_INFO);

                        if (TextUtils.isEmpty(result)) {
                            reportFailure(parseErrorCode(result));
                            return;
                        }
                        // A six-character reply starting with F is an error code rather than data;
                        // for example, "F35001" becomes -35001 and aborts the whole read.
                        if (result.startsWith("F") && result.length() == 6) {
                            reportFailure(parseErrorCode(result));
                            return;
                        }
                        receiveData.append(result);
                        i ++;
                    }
                } else if (!TextUtils.isEmpty(result) && result.startsWith("F")) {
                    Logger.log("web EC   错误1    ", Logger.LEVEL_INFO);
                    reportFailure(parseErrorCode(result));
                    return;
                } else if (!TextUtils.isEmpty(response) && response.startsWith("F")) {
                    Logger.log("web EC   错误1    ", Logger.LEVEL_INFO);
                    reportFailure(parseErrorCode(response));
                    return;
                } else {
                    Logger.log("web EC   错误2    ", Logger.LEVEL_INFO);
                    reportFailure(parseErrorCode(response));
                    return;
                }
                Logger.log("web EC   receiveData = " + receiveData.toString(), Logger.LEVEL_INFO);

                // Both branches require the chunks to add up to dataLen or fail with -35006. They
                // differ only in launch status: without reqTime the wallet read is followed by
                // sign polling, with reqTime by EC result polling.
                if (TextUtils.isEmpty(reqTime)) {
                    if (receiveData.length() != dataLen) {
                        Logger.log("web EC receiveData length: " + receiveData.length() + " receiveData = " + receiveData.toString() + "........dataLen:" + dataLen, Logger.LEVEL_INFO);
                        reportFailure(-35006);
                    } else {
                        //执行wallet的调用
                        Logger.log("web EC   do  wallet 1  ", Logger.LEVEL_INFO);
                        launchWallet(walletReadUrl, receiveData.toString(), 0);
                    }
                } else {
                    if (receiveData.length() != dataLen) {
                        Logger.log("web EC receiveData length: " + receiveData.length() + " receiveData = " + receiveData.toString() + "........dataLen:" + dataLen, Logger.LEVEL_INFO);
                        reportFailure(-35006);
                    } else {
                        //执行wallet的调用
                        Logger.log("web EC   do  wallet 1  url ", Logger.LEVEL_INFO);
                        launchWallet(walletReadUrl, receiveData.toString(), 1);
                    }
                }

            }
        } catch (Exception e) {
            reportFailure(-53001);
            Logger.logError(e);
        }
    }

    /**
     * Appends the data to the URL as is and opens it with a view intent; FLAG_ACTIVITY_NEW_TASK
     * lets startActivity work when SdkConfig.context is not an Activity. Status 0 starts sign
     * polling after 1 second, and any other status starts EC polling after 3 seconds.
     */
    public final void launchWallet(String wallet_url, String receiveData, int status) {
        Logger.log("pass:" + receiveData, Logger.LEVEL_INFO);
        wallet_url = wallet_url + receiveData;
        //拼装访问huaweiwallet的uri
        Uri uri = Uri.parse(wallet_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkConfig.context.startActivity(intent);
        if (status == 0)
            handler.sendEmptyMessageDelayed(MESSAGE_SIGN, 1000);
        else
            handler.sendEmptyMessageDelayed(MESSAGE_EC, 3000);
    }

    /**
     * Turns a server code into an int: "22003" and "20002" gain a leading minus, while other
     * strings have every F replaced by a minus, so "F13005" gives -13005. A string that is still
     * not a number throws NumberFormatException to the caller.
     */
    public final int parseErrorCode(String result) {
        String errorCode;
        if (result.equals("22003") || result.equals("20002")) {
            errorCode = "-" + result;
        } else {
            errorCode = result;
        }
        Logger.log(" 错误码   " + errorCode, Logger.LEVEL_INFO);
        return Integer.parseInt(errorCode.replaceAll("F", "-"));
    }

    /**
     * Handler message codes: MESSAGE_EC polls the EC result, MESSAGE_SIGN polls the sign pass, and
     * MESSAGE_SIGN_URL opens the wallet signing URL.
     */
    private final int MESSAGE_EC = 60000002;
    private final int MESSAGE_SIGN = 60000001;
    private final int MESSAGE_SIGN_URL = 0x292;

    /**
     * Counts the polls sent for the current request; queryResult increments them.
     */
    public int ecQueryCount = 0, signQueryCount = 0;

    /**
     * Bound to the main looper, so queryResult and launchWallet run on the main thread when called
     * from here.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_EC:
                    // The check comes before queryResult increments the count, so counts 0 to 19
                    // each allow one more poll, 20 in all, and the next message fails with -35005.
                    if (ecQueryCount < 20) {
                        queryResult(ecUuid, 1);
                    } else {
                        reportFailure(-35005);
                    }
                    break;
                case MESSAGE_SIGN:
                    //执行查询结果的操作
                    if (signQueryCount < 10) {
                        queryResult(ecUuid, 0);
                    } else {
                        reportFailure(-35005);
                    }
                    break;
                // Opening the sign URL with status 1 hands over to EC polling after 3 seconds.
                case MESSAGE_SIGN_URL:
                    launchWallet(walletSignUrl, receivedData, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts queryType and serialNumber as JSON to the query service. Type 0 asks for SignPass and
     * counts a sign poll, while any other type asks for EcertResult and counts an EC poll. The
     * type string "sign" or "dataquery" comes back to callback as dataType and picks its branch.
     */
    public final void queryResult(String serialNumber, int type) {
        try {
            String url = "http://" + SdkConfig.resolvedIp + ":" + port + "/idocr-dataquery/query/signpass.do";
            JSONObject object = new JSONObject();
            if (type == 0) {
                signQueryCount ++;
                object.put("queryType", "SignPass");
            } else {
                ecQueryCount ++;
                object.put("queryType", "EcertResult");
            }
            object.put("serialNumber", serialNumber);
            HttpClient.getInstance().url(url).type(type == 0 ? "sign" : "dataquery").body(object.toString()).callback(callback).execute();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Handles poll replies of the form result and msg. "Y" with an empty msg means not ready yet
     * and schedules another poll, "Y" with a msg moves the flow on, and anything else reports the
     * code in msg.
     */
    public ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess(String dataType, String data) {
            try {
                Logger.log(" type " + dataType + "     onSuccess " + data, Logger.LEVEL_INFO);
                if (TextUtils.isEmpty(data)) {
                    Logger.log("result为空:" + data, Logger.LEVEL_INFO);
                    reportFailure(-35006);
                    return;
                }

                JSONObject jsonObject = new JSONObject(data);
                // get throws when "result" is missing, so such a reply ends in -53001 through the
                // catch below.
                Logger.log("eid:" + jsonObject.get("result").toString(), Logger.LEVEL_INFO);
                if ("sign".equals(dataType)) {
                    //签名查询
                    if (jsonObject.has("result") && "Y".equals(jsonObject.get("result").toString())) {
                        // A non-empty msg is kept for the wallet signing URL, which then leads to
                        // EC polling.
                        if (TextUtils.isEmpty(jsonObject.getString("msg"))){
                            handler.sendEmptyMessageDelayed(MESSAGE_SIGN, 500);
                        } else {
                            receivedData = jsonObject.getString("msg");
                            handler.sendEmptyMessageDelayed(MESSAGE_SIGN_URL, 500);
                        }

                    } else {
                        reportFailure(parseErrorCode(jsonObject.getString("msg")));
                    }
                } else { //ec cert dataquery
                    if (jsonObject.has("result") && "Y".equals(jsonObject.get("result").toString())) {
                        if (TextUtils.isEmpty(jsonObject.getString("msg"))){
                            handler.sendEmptyMessageDelayed(MESSAGE_EC, 1000);
                        } else {
                            // A non-empty msg completes the read: the result is dispatched with
                            // the session id, and a 999 report is sent with readType.
                            ResultDispatcher.getInstance().dispatch(new VeltefenResult(SdkConfig.sessionId));
                            ReportManager.getInstance().report(999, readType);
                        }
                    } else {
                        reportFailure(parseErrorCode(jsonObject.getString("msg")));
                    }
                }

            } catch (Exception e) {
                Logger.logError(e);
                reportFailure(-53001);
            }
        }

        @Override
        public void onFail(String errorCode) {
            Logger.log("onFail  " + errorCode, Logger.LEVEL_INFO);
            reportFailure(Integer.parseInt(errorCode));
        }
    };

    /**
     * Checks ecUUID and oid, the status and the package name, then submits with tag "42". It then
     * sends an encrypted packet built around the engine's environment info, decrypts the reply and
     * signs it with the engine.
     */
    public final void performEidSign(String appId, String sessionId, String requestId, String dataToSign, String dataTobeDisplay, String ecUUID, String oid, String appPackage) {
        try {

            // ecUUID and oid must be both empty or both set. A set ecUUID must be at most 30
            // characters without ";" or "#", since ";" separates packet fields, and oid at most 18
            // characters; each violation fails with -13009.
            if (!TextUtils.isEmpty(ecUUID) && (ecUUID.length() > 30 || ecUUID.contains(";") || ecUUID.contains("#"))) {
                reportFailure(-13009);
                return;
            }
            if (!TextUtils.isEmpty(ecUUID) && TextUtils.isEmpty(oid)){
                reportFailure(-13009);
                return;
            }
            if (TextUtils.isEmpty(ecUUID) && !TextUtils.isEmpty(oid)){
                reportFailure(-13009);
                return;
            }

            if (!TextUtils.isEmpty(oid) && oid.length() > 18) {
                reportFailure(-13009);
                return;
            }
            Logger.log("eIDSign   cid=" + appId + "   reqid=" + sessionId + "   seid=" + requestId, Logger.LEVEL_INFO);

            int idocrStatus = ReportManager.getInstance().checkStatus();
            if (idocrStatus != 0) {
                reportFailure(idocrStatus);
                return;
            }
            // An empty package name fails with -13015 before anything is submitted.
            String appPkgName = SdkConfig.getAppPackage();
            Logger.log("eIDSign   appPackage " + appPkgName, Logger.LEVEL_INFO);
            if (TextUtils.isEmpty(appPkgName)) {
                Logger.log("eIDSign   appPackage 失败  ", Logger.LEVEL_INFO);
                reportFailure(-13015);
                return;
            }
            Logger.log("cid" + appId + "reqid" + sessionId + "seid" + requestId, Logger.LEVEL_INFO);
            int submitRet = ReportManager.getInstance().submit(appId, sessionId, requestId, System.currentTimeMillis(), "42");
            if (submitRet == 0) {
                // Must run before getSignPacket, because it sets signEngine.
                String eidReqPacket = getEidReqPacket();
                Logger.log("eIDSign   eIDReqPacket  " + eidReqPacket, Logger.LEVEL_INFO);
                if (TextUtils.isEmpty(eidReqPacket)) {
                    Logger.log("eIDSign   eIDReqPacket 失败  ", Logger.LEVEL_INFO);
                    reportFailure(-33003);
                    return;
                }
                // Seven ';'-separated fields: Base64 of dataToSign, dataTobeDisplay, the
                // environment packet, the app package name, appPackage, then ecUUID and oid, each
                // trimmed or "N/A" when empty. From startEidSign, dataToSign is the built request
                // packet, dataTobeDisplay is the caller's dataTobeSigned, and appPackage is the
                // caller's dataTobeDisplay.
                eidReqPacket = Base64.encodeToString(dataToSign.getBytes(), Base64.NO_WRAP) + ";" + dataTobeDisplay + ';' + eidReqPacket + ";" + appPkgName +
                        ";" + appPackage + ";" + (TextUtils.isEmpty(ecUUID) ? "N/A" : ecUUID.trim()) + ";" + (TextUtils.isEmpty(oid) ? "N/A" : oid.trim());
                String unencStr = HexUtils.textToHex(eidReqPacket);
                // Same encrypt, exchange and decrypt path as performWebEc, but with one reply and
                // no chunking.
                String encryptStr = EIDReadCardJNI.getInstance().encryptJNI(unencStr, 1, SdkConfig.encryptKey);


                Logger.log("eIDSign   encryptStr=" + encryptStr, Logger.LEVEL_INFO);
                String result = ReportManager.getInstance().exchange(HexUtils.encodeHex(encryptStr));

                Logger.log("eIDSign   result= " + result, Logger.LEVEL_INFO);

                byte[] decrypted = EIDReadCardJNI.getInstance().SM4DecryptJNI(result, 0);
                Logger.log(" eIDSign  bbf " + decrypted.length, Logger.LEVEL_INFO);
                result = HexUtils.bytesToHex(decrypted);
                Logger.log(" eIDSign 业务数据解密   resultStrF  " + result, Logger.LEVEL_INFO);
                String resultStrF = HexUtils.hexToText(result);
                Logger.log(" eIDSign  resultStrF " + resultStrF, Logger.LEVEL_INFO);
                // A six-character reply starting with F is an error code, so "F33002" gives
                // -33002; anything else is passed to getSignPacket as sign info.
                if (!TextUtils.isEmpty(resultStrF) && resultStrF.length() == 6 && resultStrF.startsWith("F")) {
                    reportFailure(Integer.parseInt(resultStrF.replace("F", "-")));
                    return;
                }

                Logger.log(" eIDSign resultStrF :" + resultStrF, Logger.LEVEL_INFO);
                String eidSignPacket = getSignPacket(resultStrF);
                Logger.log(" eIDSign  eidSignPacket " + eidSignPacket, Logger.LEVEL_INFO);
                if (TextUtils.isEmpty(eidSignPacket)) {
                    reportFailure(-33004);
                } else {
                    onSignSuccess(sessionId, eidSignPacket);
                }

            } else reportFailure(submitRet);
        } catch (Exception e) {
            reportFailure(-53001);
            Logger.logError(e);
        }
    }

    // 获取eIdReqPacket 用户ID签名
    public final String getEidReqPacket() {
        // The serviceId is a fixed literal. A result other than RC_00 returns an empty string,
        // which performEidSign turns into -33003.
        ReqParams reqParams = new ReqParams();
        reqParams.setServiceId("dsfdsfsf");
        // Replaces signEngine, which getSignPacket uses afterwards.
        signEngine = TeIDSignEngine.eID_GetInstance(SdkConfig.context);//获取标识服务的实例对象
        StringResult signResult = new StringResult();
        //调用EID_GetInfo接口获取用户所处环境待签名信息
        long result = signEngine.eID_GetInfo(reqParams, signResult);
        if (TeIDResultCode.RC_00.getIndex() != result) {
            //失败
            return "";
        } else {
            return signResult.data;// 返回ID签名包
        }
    }

    /**
     * onFailed runs first, then a report tagged with the current readType.
     */
    public final void reportFailure(int code) {
        onFailed(code);
        ReportManager.getInstance().report(code, readType);
    }

}
