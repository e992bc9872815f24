package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

public class WDEditTextActivity extends com.zalrolix.fplib.FBYActivity {
}
