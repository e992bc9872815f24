package com.zalrolix.wrenda.workflow.pages.designphotobook;

public class WDDesignPhotoBookActivity extends com.zalrolix.wrenda.FBYDrawerBaseActivity {
}
