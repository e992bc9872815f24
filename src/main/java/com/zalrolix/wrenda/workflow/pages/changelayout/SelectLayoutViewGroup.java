package com.zalrolix.wrenda.workflow.pages.changelayout;

public class SelectLayoutViewGroup extends android.widget.FrameLayout {
}
