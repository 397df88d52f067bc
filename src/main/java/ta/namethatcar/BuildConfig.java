package ta.namethatcar;

/**
 * In order to easily enable/disable the debug mode.
 * 
 */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
