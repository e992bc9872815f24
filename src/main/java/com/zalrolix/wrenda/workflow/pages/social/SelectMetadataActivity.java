package com.zalrolix.wrenda.workflow.pages.social;

public class SelectMetadataActivity extends com.zalrolix.fplib.FBYActivity {
}
