/*
 * Holds one feedback question: its text per language in _sQtn, and its answer choices keyed by
 * sequence number in insertion order, each an array per language.
 */
package com.queue.queuebeelib.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeedbackQuestion {
    public int nTheSeq =0;
    public int _nObjID, _nQType, _nBtnType;
    public Map<Integer, String[]> _sAns;
    public String[] _sQtn;
    public String _sAnswNo;

    public FeedbackQuestion(int nSeq) {
        nTheSeq = nSeq;
        _sAns = new LinkedHashMap<>();
        _sAnswNo = "";
    }

    public String GetQuestion(int nLanguageID) {
        int nx = 0;

        // A language id past the array falls back to index 0.
        if (nLanguageID < _sQtn.length)
            nx = nLanguageID;

        return _sQtn[nx];
    }

    public String GetAnswer(int nLang, int nSeq) {
        String[] sStr;

        // An unknown sequence number gives null; an out-of-range language falls back to 0.
        if (_sAns.containsKey(nSeq) == false)
            return null;

        sStr = _sAns.get(nSeq);
        if (nLang >= sStr.length)
            nLang = 0;

        return sStr[nLang];
    }

}
