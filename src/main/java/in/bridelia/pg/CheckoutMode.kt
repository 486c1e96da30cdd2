/*
 * Lists three checkout presentations: in-app web view, custom tabs, external browser.
 */
package `in`.bridelia.pg

/**
 * Checkout mode.
 */
enum class CheckoutMode {
    IN_APP_WEBVIEW,
    CUSTOM_TABS,
    EXTERNAL_BROWSER
}
