package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

public class CurlPage {
}
