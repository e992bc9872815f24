package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

public class ArrangePageFragment extends com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment {
}
