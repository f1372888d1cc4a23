// Part of the NFC tag stand-in: an empty shadow that replaces Robolectric's own, so Android's
// tag code runs for real and talks to the StubTag behind the Tag.
package app.prirelin.link.stub;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {}
