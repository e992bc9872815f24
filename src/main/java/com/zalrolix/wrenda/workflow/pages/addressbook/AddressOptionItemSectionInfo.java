/*
 * Holds an address option kind with start and end indexes; the three public fields are set by the
 * constructor.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;

public class AddressOptionItemSectionInfo {

    public SmartyStreetsAPIHelper.AddressOptionEnum optionEnum;
    public int nStart;
    public int nEnd;

    public AddressOptionItemSectionInfo(SmartyStreetsAPIHelper.AddressOptionEnum _optionEnum, int _nStart, int _nEnd) {
        optionEnum = _optionEnum;
        nStart = _nStart;
        nEnd = _nEnd;
    }
}
