/*
 * Immutable value type recording whether a browser view shows its title, with value-based
 * equality.
 */
package app.browser;

import util.EqualityUtils;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact class and handles null before the identity check; field comparison
        // and hashing both go through EqualityUtils.
        if (o == null || !o.getClass().equals(BrowserOptions.class)) return false;
        if (this == o) return true;
        BrowserOptions other = (BrowserOptions) o;
        return EqualityUtils.deepEquals(showTitle, other.showTitle);
    }

    @Override
    public int hashCode() {
        return BrowserOptions.class.hashCode() * 31
            + EqualityUtils.deepHash(showTitle);
    }

    @Override
    public String toString() {
        return "BrowserOptions(showTitle=" + showTitle + ")";
    }
}
