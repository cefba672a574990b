/*
 * Holds one manifest entry, populated field by field by Gson and checked by
 * AmlApprovedManifest.isValid before any use.
 */
package com.norrevik.mobile.game.aml;

final class AmlApprovedMod {
    String id;
    String displayName;
    String nativeGuid;
    String nativeName;
    String filename;
    String version;
    String author;
    String abi;
    String sha256;
    int loadOrder;
    String minAmlApi;
    String maxAmlApi;
    boolean enabledByDefault;
    boolean showLoadToast;
    String description;
}
