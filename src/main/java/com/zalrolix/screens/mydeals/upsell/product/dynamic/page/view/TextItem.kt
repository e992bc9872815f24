/*
 * One selectable text row: its label, id, mutable selection flag and optional extra payload.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

class TextItem(val text: String, val id: String, var selected: Boolean, val extraData: Any?) {

}
