package com.norrevik.mobile.launcher;

/** The MonetLoader settings card as the launcher drives it. */
public interface MonetLoaderUiIntegration {
    void refresh();

    void destroy();
}
