package com.brisato.lib.controller;

/**
 * The controller service as the SDK's own pages use it.
 */
public interface IControllerInternalService extends ControllerService {
    /** With false the service leaves the system bars alone. */
    void enableManageFullScreenMode(boolean manage);

    /** L2 and R2 given as trigger axes become BUTTON_L2 and BUTTON_R2 keys. */
    void setEnableL2R2(boolean enable);

    void setEnablePush(boolean enable);

    void setEnableTouchGame(boolean enable);

    /** The answer to a push message shown for the driver app: 1 accepted, 0 declined. */
    void handlePushViewRes(int result, int pushId);
}
