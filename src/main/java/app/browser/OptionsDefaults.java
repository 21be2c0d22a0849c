/*
 * Interface fields are implicitly public static final, so defaultMode is a shared constant.
 */
package app.browser;

public interface OptionsDefaults {
    BrowserMode defaultMode = BrowserMode.DEFAULT;
}
