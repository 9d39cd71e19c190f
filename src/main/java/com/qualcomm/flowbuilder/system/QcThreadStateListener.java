/*
 * Receives each stdout line of a QcThread, then the thread and its collected lines.
 */
package com.qualcomm.flowbuilder.system;

import java.util.List;

/**
 * Qc Thread State Listener
 *
 */
public interface QcThreadStateListener {

    public void onFinish(QcThread thread, List<String> result);

    public void onCommandInputStream(String content);
}
