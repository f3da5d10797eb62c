/*
 * Adds a ticket's queue number, issue time, transaction id and service name to the branch data
 * inherited from QBranch; each value is written through its own setter and starts at an empty or
 * zero default.
 */
package com.queue.queuebeelib.model;

import java.util.Date;

public class QRecentVisit extends QBranch
{
    private static final String CLASS_NAME = "QRecentVisit";

    public QRecentVisit()
    {
        super();
    }

    private String myQueueNumber = "";
    /**
     * Null until setIssueTime is called, so getIssueDate can return null.
     */
    private Date   dtIssueTime   = null;
    private int    transactionId = 0;
    private String servicename   = "";

    public String getServicename()
    {
        return servicename;
    }

    public String getMyQueueNumber()
    {
        return myQueueNumber;
    }

    public Date getIssueDate()
    {
        return dtIssueTime;
    }

    public void setMyQueueNumber(String myQueueNumber) { this.myQueueNumber = myQueueNumber; }

    public void setTransactionId(int transactionId) { this.transactionId = transactionId; }

    public void setServicename(String servicename)
    {
        this.servicename = servicename;
    }

    public void setIssueTime(Date dtIssueTime)
    {
        this.dtIssueTime = dtIssueTime;
    }

}
