package com.zalrolix.wrenda.workflow.pages.changelayout;

public class CustomRecyclerView extends androidx.recyclerview.widget.RecyclerView {
}
