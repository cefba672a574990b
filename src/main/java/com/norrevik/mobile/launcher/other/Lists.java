/*
 * Holds two raw static ArrayLists that any code in the process can read or change.
 */
package com.norrevik.mobile.launcher.other;

import java.util.ArrayList;

public class Lists {
    public static ArrayList nlist = new ArrayList();
    public static ArrayList slist = new ArrayList();
}
