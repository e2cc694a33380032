/*
 * Lists the operations each registered screen provides so that UIManager jobs can update, stop,
 * hide or notify it.
 */
package com.samsung.android.knox.kpu.agent.ui;

public interface UiCallback {

    void updateProgress(String message);

    void stopProgress();

    void hide();

    void showToast(String message);
}
