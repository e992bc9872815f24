package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrendait.R;

import java.util.List;

/**
 * The options of a self-service menu entry whose target is a sub page ("SelfEditParam"); the
 * chosen option is routed on like a top-level entry.
 */
public class SelfServiceEditOptionActivity extends FBYActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_service_edit_option);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		final SelfEditParam param = getIntent().getParcelableExtra("SelfEditParam");
		if (param == null || param.getSelfServiceMenuInfo().getSub_page() == null || param.getSelfServiceMenuInfo().getSub_page().getList() == null) {
			finish();
			return;
		}
		LinearLayout options = (LinearLayout) findViewById(R.id.self_service_options);
		int padding = CommonUtils.dipToPixels(this, 16);
		List list = param.getSelfServiceMenuInfo().getSub_page().getList();
		for (Object o : list) {
			final SelfServiceMenuInfo.SubPageBean.ListItemBean item = (SelfServiceMenuInfo.SubPageBean.ListItemBean) o;
			TextView row = new TextView(this);
			row.setPadding(padding, padding, padding, padding);
			row.setText(item.getOption_title());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelfServiceMenuInfo info = new SelfServiceMenuInfo(item.getId(), item.getOption_title(), item.getTarget_screen(), null, item.getOption_type(), item.getClient_param());
					SelfEditParam chosen = new SelfEditParam(info, param.getBook(), param.getBooks(), param.getOrderId(), param.getAddressId(), param.isAlbumReady(), true);
					SelfServiceCart.INSTANCE.processRouter(SelfServiceEditOptionActivity.this, chosen);
				}
			});
			options.addView(row);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void release() {
	}
}
