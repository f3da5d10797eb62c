/*
 * Pulls values out of messages made of "&name=value" pairs: queryString finds one raw value,
 * queryInt parses it as a number, and queryEncryptedString decodes it through webDataToUnicode
 * from "_u_u"-prefixed hex.
 */
package com.queue.queuebeelib;

public class Utility {

    /**
     * An absent parameter gives "". Example: "&i=12&n=ab" with "i" gives nPos 0, stPos 3 and
     * endPos 5, so the result is "12"; the last parameter runs to the end of the message.
     */
    public static String queryString(String szMsg, String szParameter) {
        String retVal = "";
        int nPos,stPos, endPos;
        String search = "&" + szParameter + "=";

        if ((szMsg.isEmpty() == false) || (szParameter.isEmpty() == false)) {
            nPos = szMsg.indexOf(search);
            if (nPos == -1) {
                return "";
            }
            else {
                stPos = nPos + search.length();
                endPos = szMsg.indexOf("&", stPos);
                if (endPos == -1)
                    retVal = szMsg.substring(stPos);
                else
                    retVal = szMsg.substring(stPos, endPos);
            }
        }

        return retVal;
    }

    /**
     * -99 marks a missing or non-numeric value, since parseInt("") throws.
     */
    public static int queryInt(String szMsg, String szParameter) {
        int retVal = -99;
        try {
            retVal = Integer.parseInt(queryString(szMsg, szParameter));
        }
        catch (Exception ex) {}
        return retVal;
    }


    public static String queryEncryptedString(String szMsg, String szParameter) {
        return webDataToUnicode(queryString(szMsg, szParameter));
    }


    /**
     * Example: "_u_u0041" gives 0x00*256+0x41, which is 'A'. Text without the prefix gives "",
     * fewer than four leftover digits are dropped, and a non-hex digit throws
     * NumberFormatException.
     */
    public static String webDataToUnicode(String xdataA) {
        int nPos;
        String xtmp1 = "",xdata;

        if (xdataA.startsWith("_u_u")) {
            xdata = xdataA.substring(4);
        }
        else {
            return "";      //need to validate the string properly
        }

        // every 4 hex digits form one UTF-16 char: high byte then low byte
        for (nPos = 0; nPos  < (xdata.length()-3); nPos=nPos+4) {
            xtmp1 += (char) ((Integer.parseInt(xdata.substring(nPos,nPos+2),16)*256) +
                    Integer.parseInt(xdata.substring(nPos+2,nPos+4),16));
        }

        return xtmp1;
    }
}
