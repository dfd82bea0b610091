package org.evvato.sync;

/**
 * Константы, генерируемые Gradle при сборке.
 *
 * <h3>APK_FILENAME_STAMP — штамп для имени файла APK</h3>
 * Формат: {@code DD_MM_HH_mm}.
 *
 * <h3>VERSION_NAME — вид {@code DD.MM.YY-HH:mm}</h3>
 *
 * <h3>BUILD_TIME — читаемое «DD.MM.YYYY HH:mm»</h3>
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.evvato.sync";
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_TIME = "20.06.2026 19:46";
  public static final String APK_FILENAME_STAMP = "20_06_19_46";
  public static final String VERSION_NAME = "20.06.26-19:46";
  public static final int VERSION_CODE = 1298146;
}
