package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a self-service "sub_page" menu entry; picking one goes on with that option
 * through the edit tip, as the order list does with the first option.
 */
public class SelfServiceEditOptionActivity extends FBYActivity {

    private SelfEditParam selfEditParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_selfservice_edit_option);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        selfEditParam = getIntent().getParcelableExtra("SelfEditParam");
        setTitle(selfEditParam.getSelfServiceMenuInfo().getOption_title());
        final List<SelfServiceMenuInfo.SubPageBean.ListItemBean> items = selfEditParam.getSelfServiceMenuInfo().getSub_page().getList();
        List<String> titles = new ArrayList<>();
        for (SelfServiceMenuInfo.SubPageBean.ListItemBean item : items) {
            titles.add(item.getOption_title());
        }
        ListView optionList = (ListView) findViewById(R.id.option_list);
        optionList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelfServiceMenuInfo.SubPageBean.ListItemBean itemBean = items.get(position);
                SelfServiceMenuInfo info = new SelfServiceMenuInfo(itemBean.getId(), itemBean.getOption_title(), itemBean.getTarget_screen(), null, itemBean.getOption_type(), itemBean.getClient_param());
                SelfEditParam param = new SelfEditParam(info, selfEditParam.getBook(), selfEditParam.getBooks(), selfEditParam.getOrderId(), selfEditParam.getAddressId(), selfEditParam.isAlbumReady(), true);
                SelfServiceHelper.getInstance().showEditTip(SelfServiceEditOptionActivity.this, param);
            }
        });
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
