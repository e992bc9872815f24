package com.zalrolix.wrenda.workflow.pages.selectphoto;

public class SelectStyleActivity extends com.zalrolix.fplib.FBYActivity {
}
