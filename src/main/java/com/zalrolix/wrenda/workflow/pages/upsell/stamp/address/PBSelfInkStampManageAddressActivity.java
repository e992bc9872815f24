/*
 * Empty subclass of the address-management screen; the stamp review screen opens this class when
 * the user changes the address.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.address;

import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;

public class PBSelfInkStampManageAddressActivity extends ManageAddressActivity {
}
