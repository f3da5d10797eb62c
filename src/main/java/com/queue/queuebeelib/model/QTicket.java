/*
 * Tracks one queue ticket on the client: the parsing constructor reads a key-value server response
 * through Utility lookups, and updateQTicket merges later responses for the same queue number,
 * keeping a field wherever its key comes back empty. Statuses 0 to 2 match the constants, and 3
 * appears both as the default and as the stored status of a done ticket whose feedback was given.
 * IsCompleted, IsValid, IsStillWaitServ and IsExpired judge the ticket from that status, its id
 * fields and its age. Three clocks are kept: lCreateTime for expiry, lUpdate for the last merge,
 * and lLastGetQS for getTotalSecondSinceUpdate.
 */
package com.queue.queuebeelib.model;

import android.util.Log;

import com.queue.queuebeelib.Utility;

import java.io.Serializable;

public class QTicket implements Serializable
{

    private static final String CLASS_NAME = "QTicket";

    private long lCreateTime = System.currentTimeMillis();
    /**
     * Starts 1,000,000 ms (about 16.7 minutes) in the past, so GetLastUpdate on a default-built
     * ticket reports an old time; the parsing constructor overrides it with now.
     */
    private long lUpdate     = System.currentTimeMillis() - 1000000;
    private int arrayindex   = -1;

    /**
     * Codes compared with ticketStatus; the class also uses 3, which updateQTicket stores for a
     * done ticket once feedback was given.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_CALLING = 1;
    public static final int STATUS_DONE = 2;

    private int serverStatus = 0;
    /**
     * Defaults to 3, which IsCompleted treats as completed while IsValid and IsExpired still
     * accept it.
     */
    private int ticketStatus = 3;
    private int deptid   = 0;
    private int serviceId  = 0;
    private boolean isfeedbackgiven = false;
    private boolean statuschanged   = false;

    private int    transactionId   = 0;

    private String serverIP = "";
    private String serverPortHttp  = "";
    private String serverPortHttps = "";

    private String tagId       = "";
    private int    branchId    = 0;
    private String branchName  = "";
    private String serviceName = "";
    private String myQueueNumber = "";
    private String currentNumber = "";
    private String messageComeBack = "";
    private String messageAway  = "";
    private String messageReady = "";
    private String callingCounter = "";
    /**
     * Estimated wait in minutes, -1 when unknown; the parsing constructor turns a positive value
     * into lEstCallTime.
     */
    private int estWaitTime = -1;
    private long lIssueTime  = 0L;
    /**
     * Absolute estimated call time in epoch milliseconds, or -1 when no positive estimate exists;
     * postponeEstimatedCallTime may move it later.
     */
    private long lEstCallTime = -1L;
    private int numWaiting;
    private int numAway;
    private int numReady;
    /**
     * Read only by getTotalSecondSinceUpdate and reset only by SetUpdateQSTime, independent of
     * lUpdate.
     */
    private long lLastGetQS = System.currentTimeMillis();

    /**
     * Leaves lIssueTime at 0 so the first updateQTicket takes the server issue time from the istm
     * key.
     */
    public QTicket()
    {
        lIssueTime = 0;
    }

    public QTicket(String source)
    {
        // Creation and update share one instant, and lIssueTime below comes from the local clock
        // rather than from any server value.
        lUpdate = lCreateTime = System.currentTimeMillis();

        serverStatus  = Utility.queryInt(source, "svrstts");
        myQueueNumber = Utility.queryString(source, "qno");

        // An empty id keeps its 0 default; a non-numeric transid, deptid or servid throws
        // NumberFormatException out of the constructor.
        String transId = Utility.queryString(source, "transid");
        if (!transId.isEmpty()) {
            transactionId = Integer.parseInt(transId);            
        }

        branchName = Utility.queryEncryptedString(source, "deptnm");

        String did = Utility.queryString(source, "deptid");
        if (!did.isEmpty())
        {
            deptid = Integer.parseInt(did);
        }

        String sid = Utility.queryString(source, "servid");
        if (!sid.isEmpty())
        {
            serviceId = Integer.parseInt(sid);
        }

        lIssueTime = System.currentTimeMillis();

        serviceName = Utility.queryEncryptedString(source, "servnm");
        ticketStatus = Utility.queryInt(source, "stts");

        currentNumber = Utility.queryString(source, "curno");
        numWaiting = Utility.queryInt(source, "ttlwait");
        tagId = Utility.queryString(source, "tag");

        numAway = Utility.queryInt(source, "nAw");
        numReady = Utility.queryInt(source, "nRd");

        messageComeBack = Utility.queryEncryptedString(source, "mRd");
        messageAway = Utility.queryEncryptedString(source, "mAw");
        messageReady = Utility.queryEncryptedString(source, "mGn");
        // An empty ready message logs the whole source string for diagnosis.
        if (messageReady.isEmpty())
        {
            Log.d(CLASS_NAME, "source=" + source);
        }
        callingCounter = Utility.queryEncryptedString(source, "wsttnm");

        String etm = Utility.queryString(source, "estwaittm");
        // Only a positive estimate sets lEstCallTime: estwaittm 15 gives lIssueTime + 15 × 60 ×
        // 1000 = lIssueTime + 900000 ms, while 0, negative or missing leaves it at -1.
        estWaitTime = -1;
        if (!etm.isEmpty())
        {
            estWaitTime = Integer.parseInt(etm);
            if (estWaitTime > 0)
            {
                lEstCallTime = lIssueTime + (estWaitTime * 60 * 1000);
            }
        }
    }

    /**
     * Merges a later response and returns true, or returns false with nothing changed when qno
     * differs from the current queue number or transid is empty. A changed transaction id forces
     * the service name and the three messages to be replaced.
     */
    public boolean updateQTicket(String source)
    {
        String qno = Utility.queryString(source, "qno");
        if (getMyQueueNumber().compareTo(qno) != 0)
        {
            return false;
        }
        myQueueNumber = qno;

        boolean isTransChange = false;
        int saveTransactionId = transactionId;
        String strTransId = Utility.queryString(source, "transid");
        if (strTransId.isEmpty()) {
            return false;        
        }
        // A non-numeric transid throws NumberFormatException; the previous id kept in
        // saveTransactionId is what detects a new transaction.
        transactionId = Integer.parseInt(strTransId);  
        if (saveTransactionId != transactionId) {
            isTransChange = true;
        }

        lUpdate = System.currentTimeMillis();

        String strParam = Utility.queryString(source, "svrstts");
        if (!strParam.isEmpty())
        {
            serverStatus = Integer.parseInt(strParam);
        }

        // we only update the name if the current one is empty
        if (branchName.isEmpty())
        {
            strParam = Utility.queryEncryptedString(source, "deptnm");
            if (!strParam.isEmpty())
            {
                branchName = strParam;
            }
        }

        strParam = Utility.queryString(source, "deptid");
        if (!strParam.isEmpty())
        {
            deptid = Integer.parseInt(strParam);
        }

        strParam = Utility.queryString(source, "servid");
        if (!strParam.isEmpty())
        {
            serviceId = Integer.parseInt(strParam);
        }

        strParam = Utility.queryEncryptedString(source, "servnm");
        if (!strParam.isEmpty())
        {
            if  ( (serviceName.isEmpty()) || (isTransChange) )
                {serviceName = strParam;}
        }

        // lIssueTime is 0 only after the default constructor or Reset, so the server istm value is
        // taken once and never overwrites a known issue time.
        if (lIssueTime == 0)
        {
            strParam = Utility.queryString(source, "istm");
            if (!strParam.isEmpty())
            {
                lIssueTime = Long.parseLong(strParam);
            }
        }

        strParam = Utility.queryString(source, "stts");
        if (!strParam.isEmpty())
        {
            int newStatus = Integer.parseInt(strParam);
            // A done status after feedback becomes 3: status 1 with feedback given and stts 2
            // stores 3 and sets statuschanged, which stays true until resetStatusChanged.
            if (newStatus == STATUS_DONE)
            {
                if (isfeedbackgiven)
                {
                    newStatus = 3;
                }
            }
            if (ticketStatus != newStatus)
            {
                statuschanged = true;
            }
            ticketStatus = newStatus;
        }

        // Being called again clears the feedback flag, so a later done status is stored as 2.
        if (ticketStatus == STATUS_CALLING)
        {
            isfeedbackgiven = false;
        }
        strParam = Utility.queryString(source, "curno");
        if (!strParam.isEmpty())
        {
            currentNumber = strParam;
        }

        strParam = Utility.queryString(source, "ttlwait");
        if (!strParam.isEmpty())
        {
            numWaiting = Integer.parseInt(strParam);
        }
        // The -99 mapping runs after the lookup, so it also replaces a stored -99: waiting becomes
        // 0, while the away and ready counts below become 10.
        if (numWaiting == -99)
        {
            numWaiting = 0;
        }

        strParam = Utility.queryString(source, "tag");
        if (!strParam.isEmpty())
        {
            tagId = strParam;
        }

        strParam = Utility.queryEncryptedString(source, "wsttnm");
        if (!strParam.isEmpty())
        {
            callingCounter = strParam;
        }

        strParam = Utility.queryString(source, "nAw");
        if (!strParam.isEmpty())
        {
            numAway = Integer.parseInt(strParam);
        }
        if (numAway == -99)
        {
            numAway = 10;
        }

        strParam = Utility.queryString(source, "nRd");
        if (!strParam.isEmpty())
        {
            numReady = Integer.parseInt(strParam);
        }
        if (numReady == -99)
        {
            numReady = 10;
        }

        // Messages are fetched only while empty or on a new transaction, so text already held
        // stays fixed during one transaction.
        if ( (messageComeBack.isEmpty()) || (isTransChange) )  {
            messageComeBack = Utility.queryEncryptedString(source, "mRd");
        }
        if ( (messageAway.isEmpty()) || (isTransChange) ) {
            messageAway = Utility.queryEncryptedString(source, "mAw");
        }
        if ( (messageReady.isEmpty()) || (isTransChange) ) {
            messageReady = Utility.queryEncryptedString(source, "mGn");
        }

        return true;
    }

    /**
     * Returns true only when it moved lEstCallTime later. It acts when an estimate exists, lies
     * less than 90 seconds ahead or has passed, and people are still waiting; the new time is now
     * + 30 s × (numWaiting + 1). An estimate 60 s ahead with 2 waiting becomes now + 90 s; one 120
     * s ahead passes the three-minute check, fails the 90-second one and stays.
     */
    public boolean postponeEstimatedCallTime()
    {
        if (lEstCallTime <= 0)
        {
            return false;
        }

        long now = System.currentTimeMillis();
        if (now + (3 * 60 * 1000) <= lEstCallTime)
        {
            return false;
        }

        if (numWaiting <= 0)
        {
            return false;
        }

        long newEstTime = now + (30 * 1000 * (numWaiting + 1));
        if (lEstCallTime < (now + (90 * 1000)))
        {
            lEstCallTime = newEstTime;
            return true;
        }

        return false;
    }

    /**
     * Whole seconds since lLastGetQS, truncated (2999 ms gives 2); a clock set backwards yields 0
     * instead of a negative count.
     */
    public long getTotalSecondSinceUpdate()
    {
        long now = System.currentTimeMillis();

        long lElapse = now - lLastGetQS;
        if (lElapse < 0)
        {
            return 0;
        }

        return (lElapse / 1000);
    }

    /**
     * Dumps most fields to the debug log under a header carrying arrayindex.
     */
    public void PrintTicketInfo()
    {
        Log.d(CLASS_NAME, " --------- PrintTicketInfo " + arrayindex + " ------------");
        Log.d(CLASS_NAME, "lCreateTime - " + lCreateTime);
        Log.d(CLASS_NAME, "lUpdate - " + lUpdate);
        Log.d(CLASS_NAME, "serverStatus - " + serverStatus);
        Log.d(CLASS_NAME, "ticketStatus - " + ticketStatus);
        Log.d(CLASS_NAME, "branchId - " + branchId);
        Log.d(CLASS_NAME, "branchName - " + branchName);
        Log.d(CLASS_NAME, "deptid - " + deptid);
        Log.d(CLASS_NAME, "serviceId - " + serviceId);
        Log.d(CLASS_NAME, "serviceName - " + serviceName);
        Log.d(CLASS_NAME, "myQueueNumber - " + myQueueNumber);

        Log.d(CLASS_NAME, "transactionId - " + transactionId);
        Log.d(CLASS_NAME, "tagId - " + tagId);
        Log.d(CLASS_NAME, "numWaiting - " + numWaiting);
        Log.d(CLASS_NAME, "messageAway - " + messageAway);
        Log.d(CLASS_NAME, "messageComeBack - " + messageComeBack);
        Log.d(CLASS_NAME, "messageReady - " + messageReady);
        Log.d(CLASS_NAME, "isfeedbackgiven - " + isfeedbackgiven);
        Log.d(CLASS_NAME, "statuschanged - " + statuschanged);
        Log.d(CLASS_NAME, "estWaitTime - " + estWaitTime);

        Log.d(CLASS_NAME, "serverIP - " + serverIP);
        Log.d(CLASS_NAME, "serverPortHttp - " + serverPortHttp);
        Log.d(CLASS_NAME, "serverPortHttps - " + serverPortHttps);
    }

    public long GetLastUpdate()
    {
        return lUpdate;
    }

    public void SetUpdateTime()
    {
        lUpdate = System.currentTimeMillis();
    }

    public void SetUpdateQSTime()
    {
        lLastGetQS = System.currentTimeMillis();
    }

    /**
     * Sets lUpdate to a caller-supplied epoch millisecond value, where SetUpdateTime uses now.
     */
    public void SetUpdateTimeEx(long lUpdate)
    {
        this.lUpdate = lUpdate;
    }

    /**
     * Clears identity and timing fields but keeps status, service, messages, counts and the
     * feedback flag; with the queue number empty, IsValid and IsStillWaitServ then return false.
     */
    public void Reset()
    {
        myQueueNumber = "";
        tagId = "";
        transactionId = 0;
        deptid      = 0;
        branchId    = 0;
        branchName  = "";

        estWaitTime = -1;
        lIssueTime = 0;
        lEstCallTime = -1;
    }

    /**
     * Any status outside 0 and 1 counts as completed. For 0 or 1 the ticket is completed when
     * feedback was given with no queue number, or branchId or deptid is not positive, or
     * transactionId is 0. branchId is set only through setBranchId, so a parsed ticket reads as
     * completed until that gets a positive id.
     */
    public boolean IsCompleted()
    {
        boolean ret = false;
        if (ticketStatus >= 0 && ticketStatus < 2)
        {
            if (isfeedbackgiven && myQueueNumber.isEmpty())
            {
                ret = true;
            }
            else if (branchId <= 0)
            {
                ret = true;
            }
            else if (deptid <= 0)
            {
                ret = true;
            }            
            else if (transactionId == 0)
            {
                ret = true;
            }            
        }
        else
        {
            ret = true;
        }
        return ret;
    }

    /**
     * True for statuses 0 to 3 with a non-empty queue number and nonzero branch, department and
     * transaction ids; unlike IsCompleted, negative ids pass.
     */
    public boolean IsValid()
    {
        boolean ret = false;
        if ((ticketStatus >= 0) && (ticketStatus <= 3))
        {
            if (myQueueNumber.isEmpty())
            {
                ret = false;
            }
            else if (branchId == 0)
            {
                ret = false;
            }
            else if (deptid == 0)
            {
                ret = false;
            }
            else if (transactionId == 0)
            {
                ret = false;
            }            
            else
            {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Same checks as IsValid but limited to statuses 0 and 1, waiting or calling.
     */
    public boolean IsStillWaitServ()
    {
        boolean ret = false;
        if ((ticketStatus >= 0) && (ticketStatus <= 1))
        {
            if (myQueueNumber.isEmpty())
            {
                ret = false;
            }
            else if (branchId == 0)
            {
                ret = false;
            }
            else if (deptid == 0)
            {
                ret = false;
            }
            else if (transactionId == 0)
            {
                ret = false;
            }            
            else
            {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Expired when lCreateTime lies in the future, when status is outside 0 to 3, or after more
     * than 8 whole hours: 8 h 59 min truncates to 8 and is not expired, 9 h is. Age and hour count
     * are logged on every call.
     */
    public boolean IsExpired()
    {
        long lNow = System.currentTimeMillis();
        long lDiff = (lNow - lCreateTime);
        Log.d(CLASS_NAME, "IsExpired = " + lDiff);
        if (lDiff < 0)
        {
            return true;
        }

        if ((ticketStatus >= 0) && (ticketStatus <= 3))
        {
            long nTotalHour = lDiff / (60 * 1000 * 60);
            Log.d(CLASS_NAME, "Total Hour = " + nTotalHour);
            if (nTotalHour > 8)
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Caller-assigned position, returned by getArrayindex and shown in PrintTicketInfo.
     */
    public void setArrayIndex(int arrayindex)
    {
        this.arrayindex = arrayindex;
    }

    public int getArrayindex()
    {
        return arrayindex;
    }

    public void setServerIP(String serverIP)
    {
        this.serverIP = serverIP;
    }

    public void setServerPortHttp(String serverPortHttp)
    {
        this.serverPortHttp = serverPortHttp;
    }

    public void setServerPortHttps(String serverPortHttps)
    {
        this.serverPortHttps = serverPortHttps;
    }

    public void setServerStatus(int serverStatus)
    {
        this.serverStatus = serverStatus;
    }

    public void setTicketStatus(int ticketStatus)
    {
        this.ticketStatus = ticketStatus;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }


    public void setTagId(String tagId)
    {
        this.tagId = tagId;
    }

    public void setBranchId(int branchId)
    {
        this.branchId = branchId;
    }

    public void setBranchName(String branchName)
    {
        this.branchName = branchName;
    }

    public void setDeptId(int deptid)
    {
        this.deptid = deptid;
    }

    public void setServiceId(int serviceId)
    {
        this.serviceId = serviceId;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void setMyQueueNumber(String myQueueNumber)
    {
        this.myQueueNumber = myQueueNumber;
    }

    public void setCurrentNumber(String currentNumber)
    {
        this.currentNumber = currentNumber;
    }

    public void setMessageComeBack(String messageComeBack)
    {
        this.messageComeBack = messageComeBack;
    }

    public void setMessageAway(String messageAway)
    {
        this.messageAway = messageAway;
    }

    public void setMessageReady(String messageReady)
    {
        this.messageReady = messageReady;
    }

    public void setCallingCounter(String callingCounter)
    {
        this.callingCounter = callingCounter;
    }

    public void setNumWaiting(int numWaiting)
    {
        this.numWaiting = numWaiting;
    }

    public void setNumAway(int numAway)
    {
        this.numAway = numAway;
    }

    public void setNumReady(int numReady)
    {
        this.numReady = numReady;
    }

    /**
     * Read by updateQTicket, where it turns a done status into 3, and by IsCompleted.
     */
    public void setFeedbackGiven(boolean isfeeback)
    {
        this.isfeedbackgiven = isfeeback;
    }

    public void resetStatusChanged()
    {
        statuschanged = false;
    }

    public String getServerIP()
    {
        return serverIP;
    }

    public String getServerPortHttp()
    {
        return serverPortHttp;
    }

    public String getServerPortHttps()
    {
        return serverPortHttps;
    }

    public int getServerStatus()
    {
        return serverStatus;
    }

    public int getTicketStatus()
    {
        return ticketStatus;
    }

    public int getTransactionId() {
        return transactionId;
    }


    public String getTagId()
    {
        return tagId;
    }

    public int getBranchId()
    {
        return branchId;
    }

    public String getBranchName()
    {
        return branchName;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public int getDeptId()
    {
        return deptid;
    }

    public long getlEstCallTime()
    {
        return lEstCallTime;
    }

    public int getEstWaitTime()
    {
        return estWaitTime;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * A null stored through setMyQueueNumber comes back as empty, which keeps the compareTo in
     * updateQTicket from throwing.
     */
    public String getMyQueueNumber()
    {
        return (myQueueNumber == null) ? "" : myQueueNumber;
    }

    public String getCurrentNumber()
    {
        return currentNumber;
    }

    public String getMessageComeBack()
    {
        return messageComeBack;
    }

    public String getMessageAway()
    {
        return messageAway;
    }

    public String getMessageReady()
    {
        return messageReady;
    }

    public String getCallingCounter()
    {
        return callingCounter;
    }

    public int getNumWaiting()
    {
        return numWaiting;
    }

    public int getNumAway()
    {
        return numAway;
    }

    public int getNumReady()
    {
        return numReady;
    }

    public boolean getFeedbackGiven()
    {
        return isfeedbackgiven;
    }

    public boolean getIsStatusChanged()
    {
        return statuschanged;
    }

    /**
     * Issue time as epoch milliseconds, 0 while not yet known.
     */
    public long getIssueDate()
    {
        return lIssueTime;
    }

    public void setIssueTime(long dtIssueTime)
    {
        this.lIssueTime = dtIssueTime;
    }

}
