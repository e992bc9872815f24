package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

public class ArrangePageLayout {
}
