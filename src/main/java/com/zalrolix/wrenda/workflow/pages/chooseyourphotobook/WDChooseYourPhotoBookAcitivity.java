package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

public class WDChooseYourPhotoBookAcitivity extends com.zalrolix.fplib.FBYActivity {
}
