/*
 * How a browser view is opened; DEFAULT is the one OptionsDefaults names.
 */
package app.browser;

public enum BrowserMode {
    DEFAULT
}
