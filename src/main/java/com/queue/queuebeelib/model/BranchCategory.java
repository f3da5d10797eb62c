/*
 * Holds one branch category's id, type, name and image path, set once by the constructor and only
 * read afterwards through getters.
 */
package com.queue.queuebeelib.model;

public class BranchCategory {
    private int nID;
    private int nType;
    private String xName;
    private String xImgPath;

    public BranchCategory(int nIDA, int nTypeA, String xNameA, String xImgPathA) {
        nID = nIDA;
        nType = nTypeA;
        xName = xNameA;
        xImgPath = xImgPathA;
    }

    public String GetName() { return xName; }
    public String GetImage() {return xImgPath; }
    public int GetID() {return nID; }
    public int GetType() {return nType; }
}
