/*
 * Holds fixed string identifiers for the in-app product and app bundle.
 */
package org.melvovik.drawcomic.model

object AppStoreConfig {
    const val PRO_IN_APP_PRODUCT_ID = "org.melvovik.drawcomic.inapp"
    const val APP_BUNDLE_ID = "org.melvovik.drawcomic"
}
