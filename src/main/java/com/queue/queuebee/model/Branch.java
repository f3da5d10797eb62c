package com.queue.queuebee.model;

import com.queue.queuebeelib.model.QBranch;

/**
 * The app's branch row, the library's QBranch.
 */
public class Branch extends QBranch {
}
