package com.zalrolix.wrenda.workflow.pages.changelayout;

public class FakeCircleIndicator extends android.view.View {
}
