// Stand-in for the ShareSDK one-key share UI: the theme choice, which the system share sheet ignores.
package cn.sharesdk.onekeyshare;

/**
 * Look of the share panel. The stand-in has only the theme the app asks for.
 */
public enum OnekeyShareTheme {
    CLASSIC
}
