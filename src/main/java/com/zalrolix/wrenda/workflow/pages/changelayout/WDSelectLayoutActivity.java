package com.zalrolix.wrenda.workflow.pages.changelayout;

public class WDSelectLayoutActivity extends com.zalrolix.fplib.FBYActivity {
}
