/*
 * Derives the fixed directory layout under a game root: a modified-data folder holding backups,
 * staging, manifests, state and import, with package snapshots inside state. Every path is
 * canonicalized at construction, and each child is checked to stay inside its parent.
 * createManagedDirectories creates whichever are missing.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.io.File;
import java.io.IOException;

public final class ModifiedDataPaths {
  public final File gameRoot;
  public final File root;
  public final File backups;
  public final File staging;
  public final File manifests;
  public final File state;
  public final File imports;
  public final File snapshots;

  public ModifiedDataPaths(File gameRoot) throws IOException {
    this.gameRoot = gameRoot.getCanonicalFile();
    this.root = child(this.gameRoot, "modified-data");
    this.backups = child(root, "backups");
    this.staging = child(root, "staging");
    this.manifests = child(root, "manifests");
    this.state = child(root, "state");
    this.imports = child(root, "import");
    this.snapshots = child(state, "package-snapshots");
  }

  public void createManagedDirectories() throws IOException {
    for (File directory : new File[] {backups, staging, manifests, state, imports, snapshots}) {
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Could not create " + directory.getName());
      }
    }
  }

  /**
   * Canonicalization resolves links, so a child that points elsewhere throws; the trailing
   * separator stops a sibling such as "modified-data-x" from matching.
   */
  private static File child(File parent, String name) throws IOException {
    File candidate = new File(parent, name).getCanonicalFile();
    String parentPath = parent.getCanonicalPath() + File.separator;
    if (!candidate.getPath().startsWith(parentPath)) {
      throw new IOException("Managed path escaped root");
    }
    return candidate;
  }
}
