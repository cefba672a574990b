package com.norrevik.mobile.game.monetloader;

import java.util.ArrayList;
import java.util.List;

/** scripts.json, as Gson reads and writes it. */
public final class MonetLoaderScriptIndex {
    public int schemaVersion = 1;
    public List<MonetLoaderScriptRecord> scripts = new ArrayList<>();
}
