/*
 * Holds the string keys under which settings such as the version link, auto-check flag, check
 * interval and radio group states are stored. The fields are public static but not final, so any
 * code can reassign a key at runtime.
 */
package alpha.upwapp.updateforwhatsalpha.utils_alpha;

public class PreferenceKeys {

    public static String VersionLink = "ruku.update.wasap.updateforwhatsapppro.VersionLink";
    public static String AutoCheck = "ruku.update.wasap.updateforwhatsapppro.AutoCheck";
    public static String IntervalMillis = "ruku.update.wasap.updateforwhatsapppro.IntervalMinutes";
    public static String RadioGroupState = "ruku.update.wasap.updateforwhatsapppro.radiogroupstate";
    public static String RadioGroupStateMain = "ruku.update.wasap.updateforwhatsapppro.RadioGroupStateMain";
}
