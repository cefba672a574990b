package com.norrevik.mobile.launcher.download;

/** Estado gravado depois da verificação completa da instalação. */
public final class InstalledGameState {
    /**
     * Written only by createCanonicalState, with installationComplete always set to true.
     */
    public String releaseId;
    public String filesVersion;
    public String manifestSha256;
    public long installedAt;
    public boolean installationComplete;
    public long installedSize;
    public int fileCount;
}
