/*
 * Engine stand-in (not the native game engine): what the engine's side of the JNI callbacks saw,
 * in order, and the answers it gives to the app's queries. A run or test sets the answers.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class Engine {
  public static final List<String> calls = new ArrayList<>();

  // Answers to APKExpansionHelper's queries
  public static int mainVersion;
  public static int patchVersion;
  public static boolean expansionValid;
  public static String downloadServiceClass;
  public static String activityClass;
  /** The zip that the last resourceReady handed over. */
  public static Object readyZip;

  // Answers to the in-app purchase classes' queries
  public static final Set<String> consumables = new HashSet<>();
  public static boolean receiptsValid;

  private Engine() {}

  /** Records one callback as "name:arg1,arg2,..." */
  static synchronized void record(String name, Object... args) {
    calls.add(name + ":" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(",")));
  }

  public static synchronized List<String> calls() {
    return new ArrayList<>(calls);
  }

  public static synchronized void reset() {
    calls.clear();
    mainVersion = 0;
    patchVersion = 0;
    expansionValid = true;
    downloadServiceClass = "com.brararia.zombiefree.DownloaderService";
    activityClass = "com.brararia.zombiefree.GameActivity";
    readyZip = null;
    consumables.clear();
    receiptsValid = true;
  }
}
