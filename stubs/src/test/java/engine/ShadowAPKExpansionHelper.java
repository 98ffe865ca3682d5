/*
 * Engine stand-in (not the native game engine): takes APKExpansionHelper's native callbacks and
 * answers its queries with what the run set in Engine.
 */
package engine;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.sige.APKExpansionHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, replaces APKExpansionHelper's native methods: queries return what the run set
 * in Engine, callbacks only append to Engine.calls, and validation ignores deleteOldFile.
 */
@Implements(value = APKExpansionHelper.class, isInAndroidSdk = false)
public class ShadowAPKExpansionHelper {
  @Implementation
  protected static int expansionFileVersion(boolean patch) {
    return patch ? Engine.patchVersion : Engine.mainVersion;
  }

  @Implementation
  protected static void resourceReady(ZipResourceFile zipFile) {
    Engine.readyZip = zipFile;
    Engine.record("resourceReady");
  }

  @Implementation
  protected static void downloadProgress(long totalBytes, long currentBytes) {
    Engine.record("downloadProgress", totalBytes, currentBytes);
  }

  @Implementation
  protected static void downloadStarted() {
    Engine.record("downloadStarted");
  }

  @Implementation
  protected static void downloadStopped(int state) {
    Engine.record("downloadStopped", state);
  }

  @Implementation
  protected static void showExplanation() {
    Engine.record("showExplanation");
  }

  @Implementation
  protected static boolean validateExpansionFile(String fullPath, boolean deleteOldFile, int validationMode) {
    Engine.record("validateExpansionFile", fullPath.substring(fullPath.lastIndexOf('/') + 1), validationMode);
    return Engine.expansionValid;
  }

  @Implementation
  protected static String downloadServiceClass() {
    return Engine.downloadServiceClass;
  }

  @Implementation
  protected static String activityClass() {
    return Engine.activityClass;
  }
}
