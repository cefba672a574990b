package com.norrevik.mobile.launcher;

/** The modified-data settings card as the launcher drives it. */
public interface ModifiedDataUiIntegration {
    void refresh();

    void destroy();
}
