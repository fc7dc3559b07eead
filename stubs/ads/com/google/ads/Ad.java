// Stand-in for the old AdMob SDK's Ad type (not served by any registry): only what the app uses.
package com.google.ads;

public interface Ad {
}
